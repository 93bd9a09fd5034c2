/*
 * Opens the four-tab main screen under Robolectric against the shared test server and checks each
 * tab's fragment, its lists and the intents its taps start. The looper helpers idle, pullDown and
 * loadMore run queued main-thread work, and pullDown and loadMore also advance the clock by the
 * lists' 2 s delay. rows and row count only data rows, by skipping the header and footer views.
 * addOrder stores its order in the order field and adds it to TestServer.server.orders, and
 * dropOrder removes it after each test; both hold the lock on the server object. Tests that need a
 * customer log one in through TestServer.login, each with its own phone number.
 */
package com.pelvovex.app.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvovex.app.TestServer;
import com.pelvovex.app.ui.cheku.store.CarBeautyListActivity;
import com.pelvovex.app.ui.cheku.store.CarMaintenanceListActivity;
import com.pelvovex.app.ui.cheku.store.CarWashListActivity;
import com.pelvovex.app.ui.cheku.store.PayMethodsActivity;
import com.pelvovex.app.ui.cheku.store.PeccancyQryActivity;
import com.pelvovex.app.ui.cheku.store.PromotionWebViewActivity;
import com.pelvovex.app.ui.cheku.store.StoreDetailActivity;
import com.pelvovex.app.ui.cheku.store.StoreDetailsCommentActivity;
import com.pelvovex.app.widget.ExpandTabView;
import com.pelvovex.app.widget.listview.XListView;
import com.pelvovex.chekoo.R;

import java.time.Duration;

import org.junit.After;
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

/** The four-tab main screen as BaseUIHelper.showMain opens it: tabs, home, nearby, orders, promotions. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
	/**
	 * The order the current test added, or null; removing it after each test keeps it out of the
	 * lists that later tests load.
	 */
	private JsonObject order;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/** The splash sets up the image loader before the app opens this screen. */
	@Before
	public void imageLoaderAsTheSplashLeavesIt() {
		TestServer.imageLoader();
	}

	@After
	public void dropOrder() {
		if (order != null) {
			// Takes the same lock on the server object that addOrder and the load-failure test use
			// around server data.
			synchronized (TestServer.server) {
				TestServer.server.orders.remove(order);
			}
		}
	}

	private static MainActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static void idle() {
		// Runs every task already due on the main looper, such as fragment transactions and posted
		// handler messages.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Selects a tab as a tap on its indicator does (Robolectric's TabHost keeps no TabWidget). */
	private static void selectTab(MainActivity a, int index) {
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		idle();
	}

	private static boolean shown(MainActivity a, String tag) {
		Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
		// A fragment counts as shown only if it is added, attached and has a view that is actually
		// shown.
		return f != null && f.isAdded() && !f.isDetached() && f.getView() != null && f.getView().isShown();
	}

	/** Waits until the list holds n rows besides its headers and footers. */
	private static ListView rows(final View root, int listId, final int n) throws Exception {
		final ListView list = (ListView) root.findViewById(listId);
		// Polls until the adapter exists and its count, minus header and footer views, equals n;
		// with 1 header, 1 footer and 8 stores the count is 10, and 10 - 1 - 1 = 8.
		TestServer.waitFor(() -> list.getAdapter() != null
				&& list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == n);
		return list;
	}

	private static View row(ListView list, int i) {
		// Offsets by the header count, so i indexes data rows only.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	/** Drags the list down from its top and lets go, then waits out the list's 2 s delay. */
	private static void pullDown(ListView list) {
		long t = SystemClock.uptimeMillis();
		// Presses near the top at y=10, moves 390 pixels down within 50 ms, and releases at the
		// same point.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
		// Advances the main looper's clock by 2 seconds, so the list's delayed reload runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Taps the list's "load more" footer, then waits out the 2 s delay. */
	private static void loadMore(ListView list) {
		lastFooter(list).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** The list's i-th header (0 is the list's own pull-down header) or, counted from the end, footer. */
	private static View header(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private static View lastFooter(ListView list) {
		// The last adapter position, which is the last footer when the list has footers.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private static boolean visible(View root, int id) {
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A running order of the customer at store 1 (快速洗车), with a system step and one done by a worker. */
	private JsonObject addOrder(String customerId, String state) {
		order = new JsonObject();
		// The id is 990 followed by the customer id, so each logged-in customer gets a different
		// order id.
		order.addProperty("id", "990" + customerId);
		order.addProperty("customerId", customerId);
		order.addProperty("storeId", "1");
		order.addProperty("productId", "10001");
		order.addProperty("skuId", "60001");
		order.addProperty("productName", "快速洗车");
		order.addProperty("price", "25");
		order.addProperty("state", state);
		order.addProperty("createdDate", "2026-12-16 09:30:00");
		// The first step has only a name and a time, while the second has a party and a result;
		// the orders tab shows them as rows 0 and 1.
		JsonArray flow = new JsonArray();
		JsonObject step = new JsonObject();
		step.addProperty("name", "待接车");
		step.addProperty("time", "2026-12-16 09:30:00");
		flow.add(step);
		step = new JsonObject();
		step.addProperty("name", "接车");
		step.addProperty("party", "王师傅");
		step.addProperty("result", "车辆已接收");
		flow.add(step);
		order.add("flow", flow);
		synchronized (TestServer.server) {
			TestServer.server.orders.add(order);
		}
		return order;
	}

	@Test
	public void tabsSwitchFragmentsLoggedOutOrdersOpensLoginAndBackGoesHomeThenExits() {
		MainActivity a = open();
		TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
		// Child 1 of each indicator is its label; child 2 of the orders indicator starts out
		// hidden.
		assertEquals("主页", ((TextView) a.tabIndicator1.getChildAt(1)).getText());
		assertEquals("订单", ((TextView) a.tabIndicator3.getChildAt(1)).getText());
		assertEquals(View.GONE, a.tabIndicator3.getChildAt(2).getVisibility());
		assertTrue(shown(a, "home"));

		selectTab(a, 1);
		assertTrue(shown(a, "wall"));
		assertFalse(shown(a, "home"));
		selectTab(a, 3);
		assertTrue(shown(a, "me"));

		// A click on the orders indicator while logged out starts the login screen with flag 0,
		// and tab 3 stays current.
		a.tabIndicator3.performClick();
		idle();
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("0", login.getStringExtra("flag"));
		assertEquals(3, tabs.getCurrentTab());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// From another tab, the first back press returns to tab 0 and does not finish the
		// activity.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		idle();
		assertEquals(0, tabs.getCurrentTab());
		assertTrue(shown(a, "home"));
		assertFalse(a.isFinishing());

		// On home, the first back press only shows the exit toast, and a second press right after
		// it finishes the activity.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出车库", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(a.isFinishing());
	}

	@Test
	public void homeListsNearbyStoresNearestFirstRefreshesAndOpensAStore() throws Exception {
		MainActivity a = open();
		// Eight stores are listed, with the nearest first.
		ListView list = rows(a.getWindow().getDecorView(), R.id.list_shouye, 8);
		View first = row(list, 0);
		assertEquals("车库荔湾店", text(first, R.id.store_name));
		assertEquals("1.9km", text(first, R.id.store_distance));
		assertEquals("25", text(first, R.id.sale_price));
		assertEquals("0单", text(first, R.id.store_revieve_num));

		// an order at the store shows after a pull to refresh
		String customer = TestServer.login(a, "13900000091");
		// The order is moved to store 3, the first row's store, so after the pull that row's order
		// count changes from 0 to 1.
		addOrder(customer, "10006").addProperty("storeId", "3");
		pullDown(list);
		TestServer.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount()
				- list.getFooterViewsCount() == 8 && "1单".equals(text(row(list, 0), R.id.store_revieve_num)));

		row(list, 0).findViewById(R.id.store_layout).performClick();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(StoreDetailActivity.class.getName(), store.getComponent().getClassName());
		// The first row is store 3, so its id and name go into the store screen's intent.
		assertEquals("3", store.getStringExtra("storeId"));
		assertEquals("车库荔湾店", store.getStringExtra("storeName"));
	}

	@Test
	public void homeCellsOpenTheirScreensMenuTogglesAndShareNeedsWeChat() {
		MainActivity a = open();
		// Header 1 holds the service cells.
		View head = header((ListView) a.findViewById(R.id.list_shouye), 1);
		int[] cells = { R.id.wash_layout, R.id.maintenance_layout, R.id.baoyang_layout, R.id.weizhangQry_layout,
				R.id.more_layout };
		Class<?>[] screens = { CarWashListActivity.class, CarBeautyListActivity.class,
				CarMaintenanceListActivity.class, PeccancyQryActivity.class, LocationActivity.class };
		// Each cell, in order, must start the screen at the same index in screens.
		for (int i = 0; i < cells.length; i++) {
			head.findViewById(cells[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}

		View menu = a.findViewById(R.id.menu_frame);
		assertFalse(menu.isShown());
		// The button toggles the menu frame: one tap shows it and the next hides it.
		a.findViewById(R.id.login_btn).performClick();
		assertTrue(menu.isShown());
		a.findViewById(R.id.login_btn).performClick();
		assertFalse(menu.isShown());

		a.findViewById(R.id.share_weixin).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		// Reset so that a later null result means no dialog was shown after the package was
		// installed.
		ShadowDialog.reset();
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		weChat.applicationInfo = new ApplicationInfo();
		weChat.applicationInfo.packageName = "com.tencent.mm";
		// With a package of that name installed through the shadow package manager, the same tap
		// opens no dialog.
		shadowOf(a.getPackageManager()).installPackage(weChat);
		a.findViewById(R.id.share_weixin).performClick();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void nearbyTabPagesStoresFiltersOpenAndCloseAndARowOpensTheStore() throws Exception {
		MainActivity a = open();
		selectTab(a, 1);
		View root = a.getSupportFragmentManager().findFragmentByTag("wall").getView();
		// The first page has five stores; one load more brings the list to eight.
		ListView list = rows(root, R.id.xListView, 5);
		assertEquals("车库荔湾店", text(row(list, 0), R.id.store_name));
		loadMore(list);
		list = rows(root, R.id.xListView, 8);
		assertEquals("车库萝岗店", text(row(list, 7), R.id.store_name));

		ExpandTabView filter = (ExpandTabView) root.findViewById(R.id.expandtab_view);
		assertEquals("服务类型", filter.getTitle(0));
		// Child 0 of the filter holds the tab buttons, and child 1 is the popup they open and
		// close.
		View tab = ((android.view.ViewGroup) filter.getChildAt(0)).getChildAt(0);
		View popup = filter.getChildAt(1);
		tab.performClick();
		assertTrue(popup.isShown());
		tab.performClick();
		assertFalse(popup.isShown());
		tab.performClick();
		ListView choices = (ListView) ((android.view.ViewGroup) popup).getChildAt(0);
		// Picking choice 1 closes the popup and puts its text into both the filter title and a
		// toast.
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		assertFalse(popup.isShown());
		assertEquals("洗车", filter.getTitle(0));
		assertEquals("洗车", ShadowToast.getTextOfLatestToast());

		row(list, 0).findViewById(R.id.near_store_layout).performClick();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(StoreDetailActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("3", store.getStringExtra("storeId"));
	}

	@Test
	public void ordersTabShowsTheRunningOrderWithItsStepsAndOpensPayThenComment() throws Exception {
		// The login happens before the screen opens, so the orders fragment's first load already
		// belongs to this customer.
		String customer = TestServer.login(RuntimeEnvironment.getApplication(), "13900000092");
		addOrder(customer, "10006");
		MainActivity a = open();
		selectTab(a, 2);
		assertTrue(shown(a, "message"));
		View root = a.getSupportFragmentManager().findFragmentByTag("message").getView();
		// Two rows, one for each step in the order's flow.
		final ListView list = rows(root, R.id.nListview, 2);
		final View head = header(list, 1), foot = lastFooter(list);
		assertEquals("车库天河店", text(head, R.id.store_name));
		assertEquals("快速洗车", text(head, R.id.service_type));
		assertEquals("待接车", text(root, R.id.order_state_tv));
		assertEquals("订单待接车", text(row(list, 0), R.id.track_content));
		assertEquals("王师傅", text(row(list, 1), R.id.operation_username));
		assertEquals("车辆已接收", text(row(list, 1), R.id.track_content));
		assertFalse(visible(foot, R.id.pingjia_btn));

		foot.findViewById(R.id.pay_btn).performClick();
		Intent pay = shadowOf(a).getNextStartedActivity();
		assertEquals(PayMethodsActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("车库天河店", pay.getStringExtra("storeName"));
		assertEquals("快速洗车", pay.getStringExtra("prodName"));
		assertEquals("25", pay.getStringExtra("orderPrice"));
		assertEquals(order.get("id").getAsString(), pay.getStringExtra("orderId"));
		// The flow id is the order id followed by -1.
		assertEquals(order.get("id").getAsString() + "-1", pay.getStringExtra("orderFlowId"));

		// Changes the state on the object added to the server's orders, then pulls to refresh; the
		// footer switches from the pay button to the comment button, and the same two rows stay.
		order.addProperty("state", "10007");
		pullDown(list);
		TestServer.waitFor(() -> visible(foot, R.id.pingjia_btn));
		assertFalse(visible(foot, R.id.pay_btn));
		assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		foot.findViewById(R.id.pingjia_btn).performClick();
		Intent comment = shadowOf(a).getNextStartedActivity();
		assertEquals(StoreDetailsCommentActivity.class.getName(), comment.getComponent().getClassName());
		assertEquals("广州市天河区天河路101号", comment.getStringExtra("storeAddr"));
		assertEquals("快速洗车", comment.getStringExtra("prodName"));
		assertEquals("2026-12-16 09:30:00", comment.getStringExtra("createDate"));
		assertEquals("60001", comment.getStringExtra("prodSkuId"));
	}

	@Test
	public void ordersTabWithoutARunningOrderShowsTheEmptyStateAndReloadsOnTap() throws Exception {
		String customer = TestServer.login(RuntimeEnvironment.getApplication(), "13900000093");
		addOrder(customer, "10008");
		MainActivity a = open();
		selectTab(a, 2);
		View root = a.getSupportFragmentManager().findFragmentByTag("message").getView();
		// With an order in this state the tab shows its empty layout instead of the list.
		TestServer.waitFor(() -> root.findViewById(R.id.no_data_layout).isShown());
		assertEquals("订单", text(root, R.id.order_state_tv));
		assertFalse(root.findViewById(R.id.nListview_layout).isShown());

		// After the state changes, a tap on the empty image reloads the tab; the list shows this
		// order, and its pay button stays hidden.
		order.addProperty("state", "10004");
		root.findViewById(R.id.no_data_image).performClick();
		TestServer.waitFor(() -> root.findViewById(R.id.nListview_layout).isShown());
		ListView list = (ListView) root.findViewById(R.id.nListview);
		assertEquals("车库天河店", text(header(list, 1), R.id.store_name));
		assertFalse(visible(lastFooter(list), R.id.pay_btn));
	}

	@Test
	public void promotionsTabPagesPromotionsAndARowOpensItsPage() throws Exception {
		MainActivity a = open();
		selectTab(a, 3);
		View root = a.getSupportFragmentManager().findFragmentByTag("me").getView();
		ListView list = rows(root, R.id.xListView, 5);
		View first = row(list, 0);
		assertEquals("39元精洗套餐", text(first, R.id.sales_service_name));
		assertEquals("¥60", text(first, R.id.market_price));
		assertEquals("1.9km", text(first, R.id.store_distance));
		loadMore(list);
		// The second page adds one row, for six in total.
		list = rows(root, R.id.xListView, 6);
		// the second page was short: no more pages to load
		assertFalse(visible(lastFooter(list), R.id.xlistview_footer_hint_textview));

		row(list, 0).findViewById(R.id.near_store_layout).performClick();
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(PromotionWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("39元精洗套餐", page.getStringExtra("promotionName"));
		assertTrue(page.getStringExtra("promotionHref").endsWith("?promotionId=4"));
		assertNotNull(page.getStringExtra("promotionDesc"));
	}

	@Test
	public void homeSearchesAroundTheSavedLocation() throws Exception {
		// The saved location is passed as a system property and cleared in finally, so other tests
		// search around their usual position.
		System.setProperty("chekoo.location", "23.1781,113.6301");
		try {
			ListView list = rows(open().getWindow().getDecorView(), R.id.list_shouye, 8);
			pullDown(list); // the first request went before the device's first fix was kept
			// A store at 0 m, listed first, shows that the search ran around the saved point.
			TestServer.waitFor(() -> list.getAdapter().getCount() > 3 && "0m".equals(text(row(list, 0), R.id.store_distance)));
			assertEquals("车库黄埔店", text(row(list, 0), R.id.store_name));
		} finally {
			System.clearProperty("chekoo.location");
		}
	}

	@Test
	public void nearbyAndPromotionsKeepTheirPlaceOnLoadMoreAndLoadAFailedPageAgain() throws Exception {
		MainActivity a = open();
		JsonObject unplaced = new JsonObject(); // a store without coordinates: the server fails the lists
		for (int tab : new int[] { 1, 3 }) {
			selectTab(a, tab);
			View root = a.getSupportFragmentManager().findFragmentByTag(tab == 1 ? "wall" : "me").getView();
			ListView list = rows(root, R.id.xListView, 5);
			// Scrolls toward row 4 so that the first visible position is past 0 before more rows
			// are loaded.
			list.setSelection(4);
			idle();
			int top = list.getFirstVisiblePosition();
			// Resetting the toasts means a count of 1 can only be the failure toast from this
			// load.
			ShadowToast.reset();
			synchronized (TestServer.server) {
				TestServer.server.data("stores").add(unplaced);
			}
			try {
				loadMore(list);
				TestServer.waitFor(() -> ShadowToast.shownToastCount() == 1);
			} finally {
				synchronized (TestServer.server) {
					TestServer.server.data("stores").remove(unplaced);
				}
			}
			// The second tap loads the same page again, now with success: 8 rows on the nearby
			// tab, 6 on the promotions tab.
			loadMore(list);
			rows(root, R.id.xListView, tab == 1 ? 8 : 6);
			assertTrue(top > 0);
			// Loading more, whether it failed or succeeded, leaves the first visible row where it
			// was.
			assertEquals(top, list.getFirstVisiblePosition());
		}
	}

	@Test
	public void refreshesAndRepliesThatComeAfterTheScreenLeftAreDropped() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		String[] tags = { "home", "wall", "message", "me" };
		Handler[] hands = new Handler[4];
		for (int i = 0; i < 4; i++) {
			selectTab(c.get(), i);
			Fragment f = c.get().getSupportFragmentManager().findFragmentByTag(tags[i]);
			// Reads each fragment's private hand field by reflection, so replies can be delivered
			// after the screen is gone.
			java.lang.reflect.Field hand = f.getClass().getDeclaredField("hand");
			hand.setAccessible(true);
			hands[i] = (Handler) hand.get(f);
			((XListView.IXListViewListener) f).onRefresh(); // pulled, and left within the 2 s
		}
		// The activity is destroyed before the 2 s refresh delay runs out.
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		for (Handler h : hands) { // not found, then timed out
			h.sendEmptyMessage(404);
			h.sendEmptyMessage(100);
		}
		idle();
		// No toast shows that every fragment dropped both its delayed refresh and the late
		// replies.
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
