/*
 * Tests the orders screen, whose ViewPager holds one fragment list per tab, against the shared
 * TestServer. A static counter gives each test its own login number, so the orders added through
 * Orders.add belong only to that test's customer. The helpers reach a tab's XListView and its
 * wrapped adapter behind the header and footer, so row counts include only orders; loadMore clicks
 * the footer to ask for the next page. Tests cover tab contents and paging, the logged-out empty
 * state, row actions with the Intents they start, and reloads after a failed page, a result and
 * leaving the screen.
 */
package com.pelvovex.app.ui.cheku.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvovex.app.TestServer;
import com.pelvovex.app.widget.listview.XListView;
import com.pelvovex.chekoo.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** My orders (map screen's orders button, left menu → 我的订单): tabs by state, paging, row actions. */
@RunWith(RobolectricTestRunner.class)
public class MyOrderManagerTest {
	/**
	 * Appended to a fixed prefix and increased once per test: the first test gets prefix + "0",
	 * the next prefix + "1".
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
		me = TestServer.login(app, "1390000610" + phone++);
	}

	private MyOrderManagerActivity open() {
		return Robolectric.buildActivity(MyOrderManagerActivity.class, new Intent(app, MyOrderManagerActivity.class))
				.setup().get();
	}

	/** The page of tab i, once it exists. */
	static View page(MyOrderManagerActivity a, int tab) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		// The adapter hands back the tab's fragment, but its view exists only after the tab has
		// been shown, so callers click the tab and idle the looper first.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, tab)).getView();
	}

	static XListView list(MyOrderManagerActivity a, int tab) {
		return (XListView) page(a, tab).findViewById(R.id.xListView);
	}

	static ListAdapter rows(XListView lv) {
		// Unwrapping skips the XListView's header and footer, so getCount counts orders only.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	private View row(XListView lv, int i) {
		// Builds a new row view each call, so clicks on it run that row's handlers for the current
		// data.
		return rows(lv).getView(i, null, lv);
	}

	@Test
	public void tabsListTheCustomersOrdersByStateAndPullUpAddsThePage() throws Exception {
		// Nine orders are added. The unfinished tab expects seven of them, five on page one and
		// two more after the pull, and the unrated tab expects one, the 10007 order.
		for (String state : new String[] { "10001", "10002", "10004", "10006", "10001", "10002", "10006", "10007", "10009" }) {
			Orders.add(me, state);
		}
		MyOrderManagerActivity a = open();
		RadioGroup tabs = (RadioGroup) a.findViewById(R.id.radiogroup_nav);
		assertEquals("未完成", ((RadioButton) tabs.getChildAt(0)).getText().toString());
		assertEquals("未评价", ((RadioButton) tabs.getChildAt(1)).getText().toString());
		assertEquals("全部", ((RadioButton) tabs.getChildAt(2)).getText().toString());

		final XListView unfinished = list(a, 0);
		TestServer.waitFor(() -> rows(unfinished).getCount() == 5);
		// pull up: the footer loads page 2
		ListAdapter all = unfinished.getAdapter();
		// The last position of the full adapter is the footer; clicking it starts the next page
		// load.
		all.getView(all.getCount() - 1, null, unfinished).performClick();
		// Idling two seconds of looper time lets the delayed load run.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		TestServer.waitFor(() -> rows(unfinished).getCount() == 7);

		tabs.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final XListView unrated = list(a, 1);
		TestServer.waitFor(() -> rows(unrated).getCount() == 1);
		View r = row(unrated, 0);
		assertEquals("快速洗车", text(r, R.id.service_type));
		assertEquals(View.VISIBLE, r.findViewById(R.id.service_comment).getVisibility());
	}

	@Test
	public void loggedOutShowsTheEmptyLayout() throws Exception {
		// Clearing secrecy logs the customer out, so the tab shows its empty layout with no rows.
		app.getSharedPreferences("secrecy", Context.MODE_PRIVATE).edit().clear().commit();
		final MyOrderManagerActivity a = open();
		TestServer.waitFor(() -> page(a, 0).findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
		assertEquals(0, rows(list(a, 0)).getCount());
	}

	@Test
	public void cancelFromARowMovesTheOrderToCancelledAndRefreshesTheList() throws Exception {
		JsonObject order = Orders.add(me, "10002");
		MyOrderManagerActivity a = open();
		final XListView lv = list(a, 0);
		TestServer.waitFor(() -> rows(lv).getCount() == 1);
		View r = row(lv, 0);
		assertEquals(View.VISIBLE, r.findViewById(R.id.order_cancle).getVisibility());
		r.findViewById(R.id.order_cancle).performClick();
		TestServer.waitFor(() -> "订单取消成功！".equals(ShadowToast.getTextOfLatestToast()));
		// Cancelling moves the server's order to 10009, and the refreshed unfinished tab drops it,
		// leaving the empty layout.
		assertEquals("10009", Orders.state(order));
		TestServer.waitFor(() -> page(a, 0).findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
		assertEquals(0, rows(list(a, 0)).getCount());
	}

	@Test
	public void rowButtonsOpenPayCommentAndDetailWithTheOrdersData() throws Exception {
		JsonObject toPay = Orders.add(me, "10006");
		JsonObject toRate = Orders.add(me, "10007");
		MyOrderManagerActivity a = open();
		((RadioGroup) a.findViewById(R.id.radiogroup_nav)).getChildAt(2).performClick();
		// Idling after the tab click lets the pager create that tab's fragment before its list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		final XListView lv = list(a, 2);
		TestServer.waitFor(() -> rows(lv).getCount() == 2);

		// The order added last is expected in row 0, so row 1 is the 10006 order to pay and row 0
		// the 10007 order to rate.
		row(lv, 1).findViewById(R.id.service_pay).performClick();
		Intent pay = shadowOf(a).getNextStartedActivity();
		assertEquals(PayMethodsActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("车库天河店", pay.getStringExtra("storeName"));
		assertEquals("快速洗车", pay.getStringExtra("prodName"));
		assertEquals("2026-12-20 10:00:00", pay.getStringExtra("createDate"));
		assertEquals("25", pay.getStringExtra("orderPrice"));
		assertEquals(toPay.get("id").getAsString(), pay.getStringExtra("orderId"));

		View rate = row(lv, 0);
		rate.findViewById(R.id.service_comment).performClick();
		Intent comment = shadowOf(a).getNextStartedActivity();
		assertEquals(StoreDetailsCommentActivity.class.getName(), comment.getComponent().getClassName());
		assertEquals(toRate.get("id").getAsString(), comment.getStringExtra("orderId"));
		assertEquals("广州市天河区天河路101号", comment.getStringExtra("storeAddr"));

		// Tapping the row body, not a button, opens the detail screen with the order's id.
		rate.findViewById(R.id.order_list_layout).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(toRate.get("id").getAsString(), detail.getStringExtra("orderId"));
		assertTrue(text(rate, R.id.order_create_time_tv).startsWith("下单时间"));
	}

	private static void loadMore(XListView lv) {
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
	}

	@Test
	public void aFailedPageIsAskedForAgainAResultReloadsOnceAndAFailureAfterLeavingIsDropped() throws Exception {
		// Six orders fill page one with five and leave one for page two.
		for (int i = 0; i < 6; i++) Orders.add(me, "10002");
		ActivityController<MyOrderManagerActivity> c = Robolectric.buildActivity(MyOrderManagerActivity.class,
				new Intent(app, MyOrderManagerActivity.class)).setup();
		final XListView lv = list(c.get(), 0);
		TestServer.waitFor(() -> rows(lv).getCount() == 5);
		final List<String> replies = TestServer.volleyReplies();
		// Without stores the page-two request fails. The test waits for that single reply,
		// restores stores, and pulls again, and the missing row then arrives.
		JsonElement stores = TestServer.server.data.remove("stores");
		try {
			loadMore(lv);
			TestServer.waitFor(() -> replies.size() == 1);
			TestServer.server.data.add("stores", stores);
			loadMore(lv);
			TestServer.waitFor(() -> rows(lv).getCount() == 6);

			// a result for the list, then the resume after it: page 1 shown once
			ViewPager pager = (ViewPager) c.get().findViewById(R.id.viewpager);
			// The result and the resume are issued while the test holds the server's monitor. The
			// wait then expects two replies containing 10006 and five rows, so page one is shown
			// once and not twice.
			Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
			replies.clear();
			synchronized (TestServer.server) {
				f.onActivityResult(1000, Activity.RESULT_OK, null);
				c.pause().resume();
			}
			TestServer.waitFor(() -> replies.stream().filter(u -> u.contains("10006")).count() == 2);
			assertEquals(5, rows(lv).getCount());

			replies.clear();
			// The page is requested and the screen destroyed while the server's monitor is held.
			// The wait only needs that one failed reply to come back after the screen is gone.
			synchronized (TestServer.server) {
				TestServer.server.data.remove("stores");
				loadMore(lv);
				c.pause().stop().destroy();
			}
			TestServer.waitFor(() -> replies.size() == 1);
		} finally {
			// Stores are put back even if an assertion fails, since the server is shared by every
			// test class.
			TestServer.server.data.add("stores", stores);
		}
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
