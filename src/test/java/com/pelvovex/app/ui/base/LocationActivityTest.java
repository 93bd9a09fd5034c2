/*
 * Exercises the map home screen against the in-process server. Static helpers open the screen the
 * way the splash does and wait for the answer to the first store query. They also read the info
 * window, tap views through touch events, pick categories on the seek bar and handle the promotion
 * dialog that opening may bring. Each test then checks what the screen shows or which screen a tap
 * starts, including the push path from a server notice to the order detail.
 */
package com.pelvovex.app.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.LatLng;
import com.google.gson.JsonObject;
import com.pelvovex.app.TestServer;
import com.pelvovex.app.common.BaseUIHelper;
import com.pelvovex.app.ui.cheku.store.MyOrderManagerActivity;
import com.pelvovex.app.ui.cheku.store.OrderDetailActivity;
import com.pelvovex.app.ui.cheku.store.OrderConfirmActivity;
import com.pelvovex.app.ui.cheku.store.PromotionWebViewActivity;
import com.pelvovex.app.ui.cheku.store.StoreNewListActivity;
import com.pelvovex.chekoo.R;
import com.pelvovex.pn.netty.service.MsgHandleService;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The map home screen as the splash opens it; the fix comes from the location stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/** Opens the map as the splash does and waits until the stores near the fix are on it. */
	public static LocationActivity open() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Every path that builds LocationActivity here first gives the package a signature.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0102030405") };
		// Builds the screen with an explicit intent to itself, as the splash starts it, and runs
		// it through setup.
		LocationActivity a = Robolectric.buildActivity(LocationActivity.class,
				new Intent(app, LocationActivity.class)).setup().get();
		waitForInfo(a);
		return a;
	}

	/** Waits until the centre marker's info window tells the answer of the last query. */
	static String waitForInfo(final LocationActivity a) throws Exception {
		TestServer.waitFor(() -> {
			String t = text(a, R.id.title);
			// The title starts with the distance prefix once a nearest store is known, or reads
			// the no-store text. Either one ends the wait.
			return t.startsWith("离 ") || t.equals("附近无门店");
		});
		return text(a, R.id.title);
	}

	static String text(LocationActivity a, int id) {
		View v = a.findViewById(id);
		// Gives an empty string while the info window view does not exist yet, so waits can poll
		// before it appears.
		return v == null ? "" : ((TextView) v).getText().toString();
	}

	static void tap(View v, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a tap. Idling the main looper for
		// a second of its time then lets any delayed work from the tap run.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Taps the info window where it stands on the map. */
	static void tapInfoWindow(LocationActivity a) {
		// The info window's root is the parent of its title view and sits inside the map view, so
		// its left, top and size give its centre in map coordinates.
		View window = (View) a.findViewById(R.id.title).getParent();
		View map = (View) window.getParent();
		tap(map, window.getLeft() + window.getWidth() / 2f, window.getTop() + window.getHeight() / 2f);
	}

	/** Picks a category on the seek bar (0 维修 .. 4 美容). */
	static void pick(LocationActivity a, int position) {
		View bar = a.findViewById(R.id.psb_hor);
		// The bar is split into five equal slots, and the tap lands in the middle of the slot at
		// position: for 2 that is 5/10 of the width, and for 0 it is 1/10.
		tap(bar, bar.getWidth() * (2 * position + 1) / 10f, bar.getHeight() / 2f);
	}

	static LatLng cameraTarget(LocationActivity a) {
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
				.getCameraPosition().target;
	}

	/** The promotion dialog, once the reply has come. */
	public static Dialog promotion() throws Exception {
		TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		return ShadowDialog.getLatestDialog();
	}

	public static void closeDialog() throws Exception {
		Dialog d = promotion();
		d.findViewById(R.id.close_activity).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void openCentresOnTheFixAndShowsTheNearestStoreOfQuickWash() throws Exception {
		LocationActivity a = open();
		LatLng target = cameraTarget(a);
		assertEquals(23.112829, target.latitude, 1e-4);
		assertEquals(113.232233, target.longitude, 1e-4);
		assertEquals(View.GONE, a.findViewById(R.id.layout_loading).getVisibility());
		// stores offering 364 within reach of the fix, nearest first, then the centre marker
		String names = "";
		for (int i = 0; i < a.lastMarkerList.size() - 1; i++) {
			names += a.lastMarkerList.get(i).getTitle() + ";";
		}
		assertEquals("车库荔湾店;车库越秀店;车库白云店;车库海珠店;车库天河店;", names);
		assertEquals("离 车库荔湾店", text(a, R.id.title));
		assertEquals("1.9km", text(a, R.id.store_distance_tv));
		ImageView stars = (ImageView) a.findViewById(R.id.stars);
		assertEquals(View.VISIBLE, stars.getVisibility());
		// getCreatedFromResId shows which star image the rating selected.
		assertEquals(R.drawable.star4, shadowOf(stars.getDrawable()).getCreatedFromResId());
		// Opening defaults to catalog 364, which is named in the label, and the xclayout
		// sub-buttons stay hidden.
		assertEquals("洗车", text(a, R.id.mark_listenter_text));
		assertEquals(View.GONE, a.findViewById(R.id.xclayout).getVisibility());
	}

	@Test
	public void aCategoryAndItsSubButtonQueryThatCatalog() throws Exception {
		final LocationActivity a = open();
		// closeDialog waits for the promotion dialog that opening brings, then closes it before
		// the map is used.
		closeDialog();
		pick(a, 0);
		assertEquals("维修", text(a, R.id.mark_listenter_text));
		// moreView turns opaque red and xcView opaque black.
		assertEquals(0xffff0000, ((TextView) a.findViewById(R.id.moreView)).getCurrentTextColor());
		assertEquals(0xff000000, ((TextView) a.findViewById(R.id.xcView)).getCurrentTextColor());
		assertEquals(View.VISIBLE, a.findViewById(R.id.more_tips_layout).getVisibility());
		// more_a_btn replaces the category in the label and hides the tips row.
		a.findViewById(R.id.more_a_btn).performClick();
		assertEquals("机修", text(a, R.id.mark_listenter_text));
		assertEquals(View.GONE, a.findViewById(R.id.more_tips_layout).getVisibility());
		// no store repairs cars: nothing near, and the info window leads nowhere
		TestServer.waitFor(() -> text(a, R.id.title).equals("附近无门店"));
		assertEquals(View.GONE, a.findViewById(R.id.stars).getVisibility());
		tapInfoWindow(a);
		assertNull(shadowOf(a).getNextStartedActivity());

		pick(a, 2);
		// Slot 2 shows xclayout, and xc_b_btn switches the query to catalog 363, which the store
		// tap then passes on.
		assertEquals(View.VISIBLE, a.findViewById(R.id.xclayout).getVisibility());
		a.findViewById(R.id.xc_b_btn).performClick();
		assertEquals("精洗", text(a, R.id.mark_listenter_text));
		TestServer.waitFor(() -> text(a, R.id.title).equals("离 车库荔湾店"));
		tapInfoWindow(a);
		assertEquals(363, shadowOf(a).getNextStartedActivity().getIntExtra("catalogId", 0));
	}

	@Test
	public void infoWindowStoreListAndOrdersStartTheirScreens() throws Exception {
		LocationActivity a = open();
		closeDialog();
		// On the default catalog the info window leads to ordering at the nearest store, with the
		// catalog and the current position as extras.
		tapInfoWindow(a);
		Intent order = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderConfirmActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("3", order.getStringExtra("storeId"));
		assertEquals(364, order.getIntExtra("catalogId", 0));
		assertEquals(23.112829, order.getDoubleExtra("latitude", 0), 1e-4);
		assertEquals(113.232233, order.getDoubleExtra("longitude", 0), 1e-4);

		a.findViewById(R.id.storeList).performClick();
		Intent list = shadowOf(a).getNextStartedActivity();
		assertEquals(StoreNewListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(364, list.getIntExtra("catalogId", 0));
		assertEquals(23.112829, list.getDoubleExtra("latitude", 0), 1e-4);
		assertEquals(113.232233, list.getDoubleExtra("longitude", 0), 1e-4);

		a.findViewById(R.id.order_btn).performClick();
		assertEquals(MyOrderManagerActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void storeListBeforeTheFirstFixOpensNothing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0102030405") };
		// Only create runs, so the screen has no position yet and the store-list button must start
		// nothing.
		LocationActivity a = Robolectric.buildActivity(LocationActivity.class).create().get();
		a.findViewById(R.id.storeList).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void locateButtonTakesANewFixAndQueriesAgain() throws Exception {
		final LocationActivity a = open();
		closeDialog();
		// The next position is taken from the chekoo.location property, and the finally clears it
		// so later tests get the usual position.
		System.setProperty("chekoo.location", "23.1781,113.6301");
		try {
			a.findViewById(R.id.loc_btn).performClick();
			TestServer.waitFor(() -> text(a, R.id.title).equals("离 车库黄埔店"));
		} finally {
			System.clearProperty("chekoo.location");
		}
		assertEquals(23.1781, cameraTarget(a).latitude, 1e-4);
		assertEquals(113.6301, cameraTarget(a).longitude, 1e-4);
		// The new position is at the nearest store itself, so its distance rounds to 0m.
		assertEquals("0m", text(a, R.id.store_distance_tv));
	}

	@Test
	public void promotionOfALoggedInCustomerOpensItsPage() throws Exception {
		// Logging in first makes the promotion tap open the promotion page, carrying the
		// customer's id and phone, instead of the login screen.
		String id = TestServer.login(RuntimeEnvironment.getApplication(), "13800000041");
		LocationActivity a = open();
		Dialog d = promotion();
		assertTrue(d.isShowing());
		d.findViewById(R.id.activity_img).performClick();
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(PromotionWebViewActivity.class.getName(), page.getComponent().getClassName());
		// Each extra comes either from the promotion the server returns or from the logged-in
		// customer.
		assertEquals("新用户洗车礼包", page.getStringExtra("promotionName"));
		assertTrue(page.getStringExtra("promotionHref").endsWith("/chekoo/marketing/promotion.html"));
		assertEquals(id, page.getStringExtra("customerId"));
		assertEquals("13800000041", page.getStringExtra("phoneNumber"));
		assertEquals("1", page.getStringExtra("marketingId"));
		assertEquals("1", page.getStringExtra("isPackage"));
		assertEquals("75", page.getStringExtra("giftValue"));
		assertEquals("9.9", page.getStringExtra("giftDisCharge"));
		assertEquals("2036-03-31", page.getStringExtra("validDate"));
		// Starting the page also closes the dialog, unlike the logged-out case below.
		assertFalse(d.isShowing());
	}

	@Test
	public void promotionTappedLoggedOutOpensLogin() throws Exception {
		LocationActivity a = open();
		Dialog d = promotion();
		d.findViewById(R.id.activity_img).performClick();
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// When logged out, the tap sends the customer to log in with flag 0 and leaves the dialog
		// up.
		assertEquals("0", login.getStringExtra("flag"));
		assertTrue(d.isShowing());
	}

	@Test
	public void newCustomerPromotionIsNotOfferedOnceTheCustomerHasAnOrder() throws Exception {
		String id = TestServer.login(RuntimeEnvironment.getApplication(), "13800000042");
		JsonObject order = new JsonObject();
		order.addProperty("id", "map-42");
		order.addProperty("customerId", id);
		// The server's lists are shared with its own threads, so changes are made while holding
		// its lock. The finally removes the order so later tests see a customer without one.
		synchronized (TestServer.server) {
			TestServer.server.orders.add(order);
		}
		try {
			// The listener is added before the screen asks, so the finished marketing request is
			// seen. Waiting for it keeps assertNull from passing merely because the reply had not
			// come yet.
			java.util.List<String> replies = TestServer.volleyReplies();
			open();
			TestServer.waitFor(() -> replies.toString().contains("findPageHomeMarketing"));
			assertNull(ShadowDialog.getLatestDialog());
		} finally {
			synchronized (TestServer.server) {
				TestServer.server.orders.remove(order);
			}
		}
	}

	/** The push client registered for the customer, as the splash and login leave it. */
	static void registerPush(String customerId) throws Exception {
		// The push channel is a static field, so a connection already up is reused and only the
		// registration is repeated.
		if (MsgHandleService.channel == null) {
			BaseUIHelper.startNetty();
		}
		BaseUIHelper.registerNetty(new JSONObject().put("customerId", customerId));
		// Registration counts as done when the server reports the customer registered, not when
		// the call returns.
		TestServer.waitFor(() -> TestServer.server.push.isRegistered(customerId));
	}

	@Test
	public void pushWhileTheMapIsInFrontNotifiesAndOpensTheOrder() throws Exception {
		String id = TestServer.login(RuntimeEnvironment.getApplication(), "13800000043");
		LocationActivity a = open();
		registerPush(id);
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(TestServer.server.push.sendOrderState(id, "5001", "洗车", "门店已接单"));
		// The notice arrives off the main thread, so the test waits for notification 100 to be
		// posted.
		TestServer.waitFor(() -> shadowOf(nm).getNotification(100) != null);
		Notification n = shadowOf(nm).getNotification(100);
		assertEquals(id, shadowOf(n).getContentTitle().toString());
		// The text joins the service and the state the server sent with a colon, and the title is
		// the customer id.
		assertEquals("洗车:门店已接单", shadowOf(n).getContentText().toString());
		// Sending the content intent and then idling starts the order detail for the pushed order
		// id.
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("5001", detail.getStringExtra("orderId"));
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		LocationActivity a = open();
		closeDialog();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The first back press only shows the prompt. The second, made within two seconds,
		// finishes the map screen.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(a.isFinishing());
	}
}
