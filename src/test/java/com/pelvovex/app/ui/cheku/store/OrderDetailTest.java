/*
 * Tests the order detail screen against the shared TestServer, opening it with the extras a row of
 * my orders passes and waiting until its progress view is gone. Orders come from Orders.add under
 * a fresh login number per test, and flow steps built by step are appended to an order's flow
 * array before the screen opens. Tests check the title, the store fields, the QR image, the step
 * list and the buttons each state shows, the Intents the pay and rate buttons start, a reload on a
 * push while the screen is in front, and the no-data and no-records cases. One test points
 * Model.GET_ORDER_DETAIL_URL at a one-off route and restores it in finally.
 */
package com.pelvovex.app.ui.cheku.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvovex.app.Model;
import com.pelvovex.app.TestServer;
import com.pelvovex.app.common.BaseUIHelper;
import com.pelvovex.app.ui.base.LocationActivity;
import com.pelvovex.app.widget.listview.XListView;
import com.pelvovex.chekoo.R;
import com.pelvovex.pn.netty.service.MsgHandleService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Order detail (a row of my orders, a new order, a push notice): state, store, QR code, flow steps, actions. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest {
	/**
	 * Appended to a fixed prefix and increased in setUp, so phone - 1 inside a test is the current
	 * test's own suffix.
	 */
	private static int phone = 0;
	private Application app;
	private String me;

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestServer.imageLoader();
		me = TestServer.login(app, "1390000620" + phone++);
	}

	/** Opened as a row of my orders opens it. */
	private OrderDetailActivity open(JsonObject order) throws Exception {
		// Every order is opened with the same fixed prodId and prodSkuId; only orderId changes.
		Intent i = new Intent(app, OrderDetailActivity.class).putExtra("orderId", order.get("id").getAsString())
				.putExtra("prodId", "10001").putExtra("prodSkuId", "60001");
		final OrderDetailActivity a = Robolectric.buildActivity(OrderDetailActivity.class, i).setup().get();
		// The progress view going to GONE marks the detail load as finished, for both found and
		// unknown orders.
		TestServer.waitFor(() -> a.findViewById(R.id.progress).getVisibility() == View.GONE);
		return a;
	}

	private static String title(OrderDetailActivity a) {
		// The title lives in the action bar's custom view, not in the activity's content.
		return ((TextView) a.getSupportActionBar().getCustomView().findViewById(android.R.id.title)).getText().toString();
	}

	private static ListAdapter steps(OrderDetailActivity a) {
		return ((HeaderViewListAdapter) ((XListView) a.findViewById(R.id.nListview)).getAdapter()).getWrappedAdapter();
	}

	@Test
	public void showsTheOrderByStateWithQrCodeAndStepsAndCancelsIt() throws Exception {
		JsonObject order = Orders.add(me, "10002");
		JsonArray flow = order.getAsJsonArray("flow");
		// Three steps: one without a party, one handled by this test's own login number, and a
		// pending one. Steps with a party carry a result text.
		flow.add(step("待接车", null));
		flow.add(step("待接车", "1390000620" + (phone - 1)));
		flow.add(step("待确认", null));
		final OrderDetailActivity a = open(order);

		assertEquals("待确认", title(a));
		assertEquals("车库天河店", text(a, R.id.store_name));
		assertEquals("广州市天河区天河路101号", text(a, R.id.store_addr));
		assertEquals("快速洗车", text(a, R.id.service_type));
		assertEquals("25", text(a, R.id.service_price));
		assertNotNull(((ImageView) a.findViewById(R.id.qr_img)).getDrawable());
		assertEquals(View.VISIBLE, a.findViewById(R.id.order_cancle).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.pay_btn).getVisibility());

		ListAdapter steps = steps(a);
		assertEquals(3, steps.getCount());
		// A step without a party shows 订单 before its name and the system operator as its user. A
		// step with a party shows its result and the work info row.
		View system = steps.getView(0, null, null);
		assertEquals("订单待接车", text(system, R.id.track_content));
		assertEquals("系统管理员", text(system, R.id.operation_username));
		View done = steps.getView(1, null, null);
		assertEquals("待接车已处理", text(done, R.id.track_content));
		assertEquals(View.VISIBLE, done.findViewById(R.id.work_info_item).getVisibility());

		a.findViewById(R.id.order_cancle).performClick();
		// After cancelling, the title changes, the server state becomes 10009 and the QR code
		// layout is hidden.
		TestServer.waitFor(() -> "已取消".equals(title(a)));
		assertEquals("订单取消成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("10009", Orders.state(order));
		assertEquals(View.GONE, a.findViewById(R.id.qr_img_layout).getVisibility());
	}

	@Test
	public void payAndRateButtonsFollowTheState() throws Exception {
		OrderDetailActivity a = open(Orders.add(me, "10006"));
		assertEquals("待支付", title(a));
		assertEquals(View.GONE, a.findViewById(R.id.pingjia_btn).getVisibility());
		a.findViewById(R.id.pay_btn).performClick();
		Intent pay = shadowOf(a).getNextStartedActivity();
		assertEquals(PayMethodsActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("车库天河店", pay.getStringExtra("storeName"));
		assertEquals("快速洗车", pay.getStringExtra("prodName"));
		assertEquals("25", pay.getStringExtra("orderPrice"));
		// Only non-emptiness is checked for the flow id, not its value.
		assertTrue(pay.getStringExtra("orderFlowId").length() > 0);

		// A 10008 order shows the rate button and hides pay, the reverse of 10006.
		JsonObject served = Orders.add(me, "10008");
		OrderDetailActivity b = open(served);
		assertEquals("待评价", title(b));
		assertEquals(View.GONE, b.findViewById(R.id.pay_btn).getVisibility());
		b.findViewById(R.id.pingjia_btn).performClick();
		Intent rate = shadowOf(b).getNextStartedActivity();
		assertEquals(StoreDetailsCommentActivity.class.getName(), rate.getComponent().getClassName());
		assertEquals(served.get("id").getAsString(), rate.getStringExtra("orderId"));
		assertEquals("2026-12-20 10:00:00", rate.getStringExtra("createDate"));
	}

	@Test
	public void aPushForTheOrderInFrontReloadsIt() throws Exception {
		JsonObject order = Orders.add(me, "10001");
		// the map screen the app runs under, and the push client as the splash and login leave it
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0102030405") };
		// The map screen is set up first, after the package is given a signature, then the push
		// client is started only if no channel is open yet, since that channel is static and may
		// survive from an earlier test.
		Robolectric.buildActivity(LocationActivity.class, new Intent(app, LocationActivity.class)).setup();
		if (MsgHandleService.channel == null) {
			BaseUIHelper.startNetty();
		}
		BaseUIHelper.registerNetty(new JSONObject().put("customerId", me));
		// Waiting until the server sees the registration keeps the push from being sent before the
		// customer can receive it.
		TestServer.waitFor(() -> TestServer.server.push.isRegistered(me));
		final OrderDetailActivity a = open(order);
		assertEquals("待接车", title(a));
		// Faking a running task with the detail screen on top makes the app see that screen in
		// front when the push arrives.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, OrderDetailActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));

		// the store finishes the pending step; the server moves the order on and pushes it
		String param = "{\"orderFlowId\":\"" + order.get("id").getAsString() + "-1\"}";
		// The flow id sent is the order id with -1 appended, and the server must answer 200 before
		// the title is expected to change.
		HttpURLConnection put = (HttpURLConnection) new URL(Model.SUBMIT_WORK_ORDER_URL + "param="
				+ URLEncoder.encode(param, "UTF-8")).openConnection();
		put.setRequestMethod("PUT");
		assertEquals(200, put.getResponseCode());
		TestServer.waitFor(() -> "待确认".equals(title(a)));
		// it went to the order in front, not to a notification
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100));
	}

	@Test
	public void unknownOrderShowsTheNoDataLayout() throws Exception {
		// An id no order has must bring up the no-data layout and hide the step list layout.
		JsonObject missing = new JsonObject();
		missing.addProperty("id", "999999999");
		OrderDetailActivity a = open(missing);
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_data_layout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.nListview_layout).getVisibility());
	}

	@Test
	public void anOrderWithoutFlowRecordsShowsItsState() throws Exception {
		// The route always answers with a successful order in state 10002 and no flow records, so
		// the title comes from the state alone and the step list is empty.
		TestServer.server.api("/test/orderWithoutRecords", req -> JsonParser.parseString(
				"{\"is_successful\":1,\"serviceOrderRuning\":{\"orderState\":\"10002\",\"optionState\":\"N\"}}"));
		String url = Model.GET_ORDER_DETAIL_URL;
		Model.GET_ORDER_DETAIL_URL = Model.URL_API_HOST + "/test/orderWithoutRecords?";
		try {
			OrderDetailActivity a = open(Orders.add(me, "10002"));
			assertEquals("待确认", title(a));
			assertEquals(0, steps(a).getCount());
		} finally {
			Model.GET_ORDER_DETAIL_URL = url;
		}
	}

	/**
	 * Every step gets the same fixed time; party and a result of the name plus 已处理 are added only
	 * when a party is given.
	 */
	private static JsonObject step(String name, String party) {
		JsonObject f = new JsonObject();
		f.addProperty("name", name);
		f.addProperty("time", "2026-12-20 10:00:00");
		if (party != null) {
			f.addProperty("party", party);
			f.addProperty("result", name + "已处理");
		}
		return f;
	}

	private static String text(OrderDetailActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
