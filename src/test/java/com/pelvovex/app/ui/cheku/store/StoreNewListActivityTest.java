/*
 * Tests StoreNewListActivity under Robolectric, opened as from the map with store 1's position and
 * catalog 364, against a shared TestServer. open() waits for the first page of 5 store groups, and
 * child() renders a group's first product row. The tests check group and child rows, pull-up
 * paging and pull-down reload, and a page asked for again after its request failed. They also book
 * (an SOO order) and order now (a ZPO order that opens its detail screen). When logged out, both
 * of those must start LoginActivity.
 */
package com.pelvovex.app.ui.cheku.store;

import static com.pelvovex.app.ui.cheku.store.StoreViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvovex.app.Model;
import com.pelvovex.app.TestServer;
import com.pelvovex.app.ui.base.LoginActivity;
import com.pelvovex.chekoo.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The store list a map button opens: stores near the point for a catalog, booking and ordering from it. */
@RunWith(RobolectricTestRunner.class)
public class StoreNewListActivityTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Before
	public void setUp() {
		TestServer.imageLoader();
	}

	/** As LocationActivity opens it: at store 1, catalog 364 (快洗, which all 8 stores offer). */
	private static StoreNewListActivity open() throws Exception {
		// Longitude and latitude go as doubles and catalogId as an int; the point is store 1's
		// own, so its distance shows as 0m.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreNewListActivity.class);
		intent.putExtra("longitude", 113.3281);
		intent.putExtra("latitude", 23.1352);
		intent.putExtra("catalogId", 364);
		final StoreNewListActivity a = Robolectric.buildActivity(StoreNewListActivity.class, intent).setup().get();
		// Five groups make the first page.
		TestServer.waitFor(() -> a.getExpandableListAdapter().getGroupCount() == 5);
		return a;
	}

	private static View child(StoreNewListActivity a, int group) {
		// Child 0 of the group, built with a null convertView, so each call renders a new view.
		return a.getExpandableListAdapter().getChildView(group, 0, true, null, a.getExpandableListView());
	}

	private static List<JsonObject> orders() {
		// Returns the server's own list, so sizes read before an action index the orders it adds.
		return TestServer.server.orders;
	}

	@Test
	public void nearestStoresAsGroupsWithProductsPullDownReloadsPullUpAddsPage() throws Exception {
		final StoreNewListActivity a = open();
		ExpandableListAdapter ad = a.getExpandableListAdapter();
		ExpandableListView list = a.getExpandableListView();
		View group = ad.getGroupView(0, true, null, list);
		assertEquals("车库天河店", ((TextView) group.findViewById(R.id.store_name)).getText().toString());
		assertEquals("0m", ((TextView) group.findViewById(R.id.store_distance)).getText().toString());
		assertEquals(1, ad.getChildrenCount(0));
		assertEquals("快速洗车", ((TextView) child(a, 0).findViewById(R.id.prod_name)).getText().toString());
		// Group 4, the last of the first page, is expanded without any tap.
		assertTrue(list.isGroupExpanded(4));

		View pull = a.findViewById(R.id.pull_refresh_expandable_list);
		// Scrolling to the last row and idling lets the selection apply before the drag; from the
		// bottom, the drag given 400 then 50 is the pull-up that asks for page 2, bringing the
		// count to 8.
		list.setSelection(list.getCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		drag(pull, 400, 50);
		TestServer.waitFor(() -> a.getExpandableListAdapter().getGroupCount() == 8);
		assertEquals("车库萝岗店", ((TextView) ad.getGroupView(7, true, null, list).findViewById(R.id.store_name)).getText().toString());

		list.setSelection(0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Back at the top, the drag given 50 then 400 pulls down and reloads page 1, replacing the
		// 8 groups with 5.
		drag(pull, 50, 400);
		TestServer.waitFor(() -> a.getExpandableListAdapter().getGroupCount() == 5);
		assertEquals(5, a.getExpandableListAdapter().getGroupCount());

		// group was rendered before both reloads, and its enter_store button still opens store 1
		// with its name.
		group.findViewById(R.id.enter_store).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(StoreDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("1", started.getStringExtra("storeId"));
		assertEquals("车库天河店", started.getStringExtra("storeName"));
	}

	@Test
	public void aFailedPullUpAsksForThatPageAgain() throws Exception {
		final StoreNewListActivity a = open();
		String url = Model.GET_STORE_LIST_URL;
		// GET_STORE_LIST_URL is a mutable static; pointing it at /none? makes the pull-up fail,
		// and the finally block restores it so later requests and tests reach the real list.
		Model.GET_STORE_LIST_URL = Model.URL_API_HOST + "/none?";
		try {
			pullUp(a);
			TestServer.waitFor(() -> a.getString(R.string.query_failed).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Model.GET_STORE_LIST_URL = url;
		}
		// With the URL back, the same pull brings 8 groups, so the failed attempt did not skip a
		// page.
		pullUp(a);
		TestServer.waitFor(() -> a.getExpandableListAdapter().getGroupCount() == 8);
	}

	private static void pullUp(StoreNewListActivity a) {
		// Same steps as the pull-up in the first test: select the last row, idle so it applies,
		// then drag.
		a.getExpandableListView().setSelection(a.getExpandableListView().getCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		drag(a.findViewById(R.id.pull_refresh_expandable_list), 400, 50);
	}

	@Test
	public void bookWithDateStoresSooOrderAndOrderNowOpensTheNewOrder() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String customerId = TestServer.login(app, "13700000051");
		// commit() writes isHasCar into the secrecy preferences synchronously, before the screen
		// opens.
		app.getSharedPreferences("secrecy", Context.MODE_PRIVATE).edit().putBoolean("isHasCar", true).commit();
		final StoreNewListActivity a = open();
		final int before = orders().size();

		// Booking from group 1's product; pickDate then picks a date in the dialog that follows.
		child(a, 1).findViewById(R.id.appoint_btn).performClick();
		pickDate();
		TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().startsWith("预约成功！您预约的日期是："));
		JsonObject soo = orders().get(before);
		assertEquals("SOO", soo.get("orderClass").getAsString());
		assertEquals(customerId, soo.get("customerId").getAsString());
		assertEquals("10002", soo.get("state").getAsString());
		// The date in the toast, after its fixed prefix, is the appointDate the server stored.
		assertEquals(ShadowToast.getTextOfLatestToast().substring("预约成功！您预约的日期是：".length()),
				soo.get("appointDate").getAsString());

		// Ordering now from group 0, store 1, asks for confirmation before anything is sent.
		child(a, 0).findViewById(R.id.confirm_btn).performClick();
		assertTrue(dialogShows("下单后需在30分钟内到店服务，确认下单?"));
		clickInDialog("确认");
		TestServer.waitFor(() -> dialogShows("您已经下单成功！"));
		JsonObject zpo = orders().get(before + 1);
		assertEquals("ZPO", zpo.get("orderClass").getAsString());
		assertEquals("1", zpo.get("storeId").getAsString());
		clickInDialog("确定");
		assertTrue(a.isFinishing());
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), started.getComponent().getClassName());
		// The detail screen receives the new order's id, product and sku as extras.
		assertEquals(zpo.get("id").getAsString(), started.getStringExtra("orderId"));
		assertEquals(zpo.get("productId").getAsString(), started.getStringExtra("prodId"));
		assertEquals(zpo.get("skuId").getAsString(), started.getStringExtra("prodSkuId"));
	}

	@Test
	public void loggedOutBookingAndOrderingOpenLogin() throws Exception {
		// This test logs no user in, so both buttons start LoginActivity and the order count stays
		// the same.
		StoreNewListActivity a = open();
		int before = orders().size();
		child(a, 0).findViewById(R.id.appoint_btn).performClick();
		pickDate();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		child(a, 0).findViewById(R.id.confirm_btn).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(before, orders().size());
	}
}
