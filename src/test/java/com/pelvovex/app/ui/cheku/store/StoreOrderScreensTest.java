/*
 * Tests OrderConfirmActivity under Robolectric, with ConfirmStoreOrderActivity, StoreListActivity
 * and StoreMoreActivity opened without extras, against a shared TestServer. They check the confirm
 * screen's store header and catalog rows. For ConfirmStoreOrderActivity they cover ordering and
 * booking, a refused order and an order whose URL is swapped out. The store list's first page is
 * checked with and without a location the app holds. StoreMoreActivity's image must switch, and
 * its timer thread must end after destroy.
 */
package com.pelvovex.app.ui.cheku.store;

import static com.pelvovex.app.ui.cheku.store.StoreViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.TestServer;
import com.pelvovex.app.widget.listview.XListView;
import com.pelvovex.chekoo.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

/** The order confirm screen of the map's info window, and the registered store screens nothing opens. */
@RunWith(RobolectricTestRunner.class)
public class StoreOrderScreensTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Before
	public void setUp() {
		TestServer.imageLoader();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void orderConfirmShowsTheStoreAndTheCatalogsProducts() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderConfirmActivity.class);
		// Store 2 with the map point and catalog 22; the header then shows 车库越秀店 at 6.3km from
		// that point.
		i.putExtra("storeId", "2");
		i.putExtra("longitude", 113.3281);
		i.putExtra("latitude", 23.1352);
		i.putExtra("catalogId", 22);
		final OrderConfirmActivity a = Robolectric.buildActivity(OrderConfirmActivity.class, i).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.service_list);
		TestServer.waitFor(() -> list.getAdapter() != null);
		// text(list, …) searches the whole list view, so it finds store_name in the header row.
		assertEquals("车库越秀店", text(list, R.id.store_name));
		assertEquals("6.3km", text(list, R.id.store_distance));
		// the header and 美容's three catalogs
		assertEquals(4, list.getAdapter().getCount());
		// Position 1 is the first catalog row after the header.
		assertEquals("漆面护理", text(list.getAdapter().getView(1, null, list), R.id.child_item_title));

		a.findViewById(R.id.enter_store).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(StoreDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("2", started.getStringExtra("storeId"));
		assertEquals("车库越秀店", started.getStringExtra("storeName"));
	}

	@Test
	public void confirmStoreOrderOrdersAndBooks() throws Exception {
		TestServer.login(RuntimeEnvironment.getApplication(), "13700000055");
		final ConfirmStoreOrderActivity a = Robolectric.buildActivity(ConfirmStoreOrderActivity.class).setup().get();
		// Built with no Intent extras; the wait holds until the latest dialog is no longer showing
		// before confirm_btn is tapped.
		TestServer.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		final int before = TestServer.server.orders.size();
		a.findViewById(R.id.confirm_btn).performClick();
		// The confirm button asks first; 确认 in that dialog sends the order.
		clickInDialog("确认");
		TestServer.waitFor(() -> dialogShows("您已经下单成功！"));
		JsonObject o = TestServer.server.orders.get(before);
		assertEquals("ZPO", o.get("orderClass").getAsString());
		// storeId 2 arrives though no extras were passed, so the screen supplies it itself.
		assertEquals("2", o.get("storeId").getAsString());
		clickInDialog("确定");
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(o.get("id").getAsString(), started.getStringExtra("orderId"));

		// A second screen books instead: appoint_btn, then pickDate, a success toast, and the
		// screen finishes.
		ConfirmStoreOrderActivity b = Robolectric.buildActivity(ConfirmStoreOrderActivity.class).setup().get();
		b.findViewById(R.id.appoint_btn).performClick();
		pickDate();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("预约成功！您预约的日期是："));
		assertTrue(b.isFinishing());
	}

	@Test
	public void confirmStoreOrderRefusedShowsTheFailure() throws Exception {
		// No login here; confirm_btn1, not confirm_btn, is tapped, and the failure shows as a
		// dialog with no order added.
		final ConfirmStoreOrderActivity a = Robolectric.buildActivity(ConfirmStoreOrderActivity.class).setup().get();
		final int before = TestServer.server.orders.size();
		a.findViewById(R.id.confirm_btn1).performClick();
		clickInDialog("确认");
		TestServer.waitFor(() -> dialogShows("下单失败！"));
		assertEquals(before, TestServer.server.orders.size());
	}

	@Test
	public void confirmStoreOrderThatCannotBeSentSaysSo() throws Exception {
		final ConfirmStoreOrderActivity a = Robolectric.buildActivity(ConfirmStoreOrderActivity.class).setup().get();
		String url = Model.SUBMIT_ORDER_URL;
		// SUBMIT_ORDER_URL is swapped for /none so the send cannot succeed; this failure comes as
		// a toast rather than a dialog, and finally restores the URL for later tests.
		Model.SUBMIT_ORDER_URL = Model.URL_API_HOST + "/none";
		try {
			a.findViewById(R.id.confirm_btn).performClick();
			clickInDialog("确认");
			TestServer.waitFor(() -> "下单失败！".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Model.SUBMIT_ORDER_URL = url;
		}
	}

	@Test
	public void storeListShowsTheNearestStoresWithTheirFirstProduct() throws Exception {
		final StoreListActivity a = Robolectric.buildActivity(StoreListActivity.class).setup().get();
		final XListView list = (XListView) a.findViewById(R.id.storeListView);
		// 2 + 5 counts five stores plus two items that are not stores; position 1 is the first
		// store, so one of those two comes before it.
		TestServer.waitFor(() -> list.getAdapter().getCount() == 2 + 5);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("车库黄埔店", text(row, R.id.store_name));
		assertEquals("标准洗车:", text(row, R.id.service_type));
		assertEquals("旗舰店", text(row, R.id.store_type));
		// Position 3 is the third store, a 加盟店, where the first is a 旗舰店.
		View franchise = list.getAdapter().getView(3, null, list);
		assertEquals("车库海珠店", text(franchise, R.id.store_name));
		assertEquals("加盟店", text(franchise, R.id.store_type));
		row.findViewById(R.id.enter_store).performClick();
		// The first store, 车库黄埔店, travels as storeId 7.
		assertEquals("7", shadowOf(a).getNextStartedActivity().getStringExtra("storeId"));
	}

	@Test
	public void storeListStartsFromTheFixTheAppKept() throws Exception {
		// The chekoo.location property is set around openLocationTask so the app keeps a fix at
		// store 1's point (latitude, longitude); it is cleared in finally so other tests get none,
		// and idling runs the task's main-looper work before the list opens.
		System.setProperty("chekoo.location", "23.1352,113.3281");
		try {
			AppContext.getInstance().openLocationTask();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.clearProperty("chekoo.location");
		}
		final StoreListActivity a = Robolectric.buildActivity(StoreListActivity.class).setup().get();
		final XListView list = (XListView) a.findViewById(R.id.storeListView);
		TestServer.waitFor(() -> list.getAdapter().getCount() == 2 + 5);
		// From that point 车库天河店 leads the list, where 车库黄埔店 led without the fix.
		assertEquals("车库天河店", text(list.getAdapter().getView(1, null, list), R.id.store_name));
	}

	@Test
	public void storeMoreAlternatesItsTwoImagesUntilItCloses() throws Exception {
		// Threads alive before the screen opens, so that after destroy only threads it started are
		// checked.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<StoreMoreActivity> c = Robolectric.buildActivity(StoreMoreActivity.class).setup();
		StoreMoreActivity a = c.get();
		final ImageView image = (ImageView) a.findViewById(R.id.more_image);
		// The image must first come from img_support_0 and then from img_support_1, both while the
		// test waits.
		TestServer.waitFor(() -> image.getDrawable() != null
				&& shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.img_support_0);
		TestServer.waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.img_support_1);
		c.destroy();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// java.util.Timer names its thread Timer-N by default; each new one gets 2 s to end
			// and must not be alive after.
			if (t.getName().startsWith("Timer-") && !before.contains(t)) {
				t.join(2000);
				assertFalse(t.getName(), t.isAlive());
			}
		}
	}
}
