/*
 * Runs OrderFragmentAdapter's five pages inside a bare SherlockFragmentActivity against
 * TestServer, with orders put straight into the server's state by Orders.add. Each test first
 * seeds orders, then calls mount, because the lists load when their fragments are created. The
 * helpers reach each page's fragment through the tag FragmentPagerAdapter gives it and count the
 * rows in its XListView. Conditions that depend on server replies are polled with
 * TestServer.waitFor. Every setUp logs in a new customer, so one test's orders never reach another
 * test's lists.
 */
package com.pelvovex.app.ui.cheku.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvovex.app.Model;
import com.pelvovex.app.TestServer;
import com.pelvovex.app.adapter.cheku.OrderFragmentAdapter;
import com.pelvovex.app.widget.LJWebView;
import com.pelvovex.app.widget.listview.XListView;
import com.pelvovex.chekoo.R;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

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

/** The pages of OrderFragmentAdapter: the order-flow page, all orders, and the lists by state. */
@RunWith(RobolectricTestRunner.class)
public class OrderListsTest {
	/**
	 * Static so the count keeps rising across the class's tests, giving each setUp a different
	 * number to log in with.
	 */
	private static int phone = 0;
	private Application app;
	private String me;
	private ActivityController<SherlockFragmentActivity> controller;
	private SherlockFragmentActivity host;
	private ViewPager pager;

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The id login returns is the customerId that Orders.add stamps on each seeded order.
		me = TestServer.login(app, "1390000640" + phone++);
	}

	/**
	 * setup() creates, starts and resumes the activity. The pager needs R.id.viewpager because
	 * fragment() builds its tags from that id. Idling the main looper lets the adapter attach its
	 * first fragments and create their views.
	 */
	private void mount() {
		controller = Robolectric.buildActivity(SherlockFragmentActivity.class).setup();
		host = controller.get();
		pager = new ViewPager(host);
		pager.setId(R.id.viewpager);
		host.setContentView(pager);
		pager.setAdapter(new OrderFragmentAdapter(host.getSupportFragmentManager(), host));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns null for a page the pager has not created yet. With the default offscreen limit of
	 * one, only pages 0 and 1 exist while item 0 is shown.
	 */
	private Fragment fragment(int position) {
		return host.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
	}

	private View page(int position) {
		return fragment(position).getView();
	}

	/** Pulls down (refresh) or up (more) on the lists of pages 1 to 4, and lets their delay pass. */
	private void pull(boolean more) {
		// Page 0 is the web flow page, so only pages 1 to 4 are cast to the list listener.
		// Advancing the looper clock by five seconds runs any delayed posts the lists make.
		for (int i = 1; i <= 4; i++) {
			XListView.IXListViewListener l = (XListView.IXListViewListener) fragment(i);
			if (more) l.onLoadMore(); else l.onRefresh();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	/**
	 * For example, rowsAre(10, 6) holds only when page 1 has 10 rows and pages 2, 3 and 4 have 6
	 * each.
	 */
	private boolean rowsAre(int all, int each) {
		return rows(page(1)).getCount() == all && rows(page(2)).getCount() == each
				&& rows(page(3)).getCount() == each && rows(page(4)).getCount() == each;
	}

	/**
	 * XListView wraps its adapter in a HeaderViewListAdapter, so the wrapped adapter is the one
	 * whose count leaves out header and footer rows.
	 */
	private static ListAdapter rows(View page) {
		XListView lv = (XListView) page.findViewById(R.id.xListView);
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void allOrdersListConfirmsServiceAndTheFlowMovesOn() throws Exception {
		// Row 1 is expected to be this order, with the later-added order of state 10006 at row 0.
		JsonObject order = Orders.add(me, "10002");
		Orders.add(me, "10006");
		mount();
		TestServer.waitFor(() -> rows(page(1)).getCount() == 2);
		// Builds a new row view from the adapter instead of reading one the ListView has laid out.
		View row = rows(page(1)).getView(1, null, null);
		assertEquals("快速洗车", ((TextView) row.findViewById(R.id.service_type)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.confirm_service).getVisibility());

		// Confirming the service goes to the server, which the next check expects to move the
		// stored order to state 10003.
		row.findViewById(R.id.confirm_service).performClick();
		TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& "订单操作成功！".equals(text(ShadowDialog.getLatestDialog(), R.id.txt_msg)));
		assertEquals("10003", Orders.state(order));
		// After the dialog's negative button closes it, page 1 is expected to show the same two
		// rows, with the confirm button gone from row 1.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_neg).performClick();
		TestServer.waitFor(() -> rows(page(1)).getCount() == 2
				&& View.GONE == rows(page(1)).getView(1, null, null).findViewById(R.id.confirm_service).getVisibility());
	}

	@Test
	public void flowPageAndTheListsByStateLoadForTheCustomer() throws Exception {
		// Four orders in three states. Pages 2 and 3 are each expected to list one and page 4 two,
		// so each list by state shows only its own state's orders.
		Orders.add(me, "10002");
		Orders.add(me, "10004");
		Orders.add(me, "10001");
		Orders.add(me, "10001");
		mount();
		// LJWebView holds the real WebView as its first child.
		WebView web = (WebView) ((LJWebView) page(0).findViewById(R.id.web)).getChildAt(0);
		assertEquals(Model.WORK_FLOW_VIEW_URL, shadowOf(web).getLastLoadedUrl());
		assertTrue(Model.WORK_FLOW_VIEW_URL.startsWith("http://127.0.0.1:"));
		// The page is fetched from the local server directly to check its HTML, which the shadow
		// WebView does not render. The "\\A" delimiter reads the whole body as one token.
		try (InputStream in = new URL(Model.WORK_FLOW_VIEW_URL).openStream()) {
			String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			assertTrue(html.contains("待接车") && html.contains("已取消"));
		}

		// At item 2 the pager creates page 3, and at item 4 it creates page 4, so each list is
		// only counted after its page exists.
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		TestServer.waitFor(() -> rows(page(2)).getCount() == 1 && rows(page(3)).getCount() == 1);
		pager.setCurrentItem(4);
		shadowOf(Looper.getMainLooper()).idle();
		TestServer.waitFor(() -> rows(page(4)).getCount() == 2);
	}

	@Test
	public void listsRecoverFromFailedPagesReloadOnceAndDropWorkAfterLeaving() throws Exception {
		// Six orders in each of three states, with the later 10008 order making 19 in all.
		for (String state : new String[] { "10002", "10004", "10001" }) {
			for (int i = 0; i < 6; i++) Orders.add(me, state);
		}
		// newest: an order whose steps are all done, listed without a flow record
		JsonObject done = Orders.add(me, "10008"), step = new JsonObject();
		step.addProperty("party", "王师傅");
		done.getAsJsonArray("flow").add(step);
		// While "stores" is missing from the server data, every list request fails. Each of the
		// four lists shows one toast, which is why the wait below counts four.
		JsonElement stores = TestServer.server.data.remove("stores");
		try {
			// The toast count is reset before mount so that only this test's failures are counted.
			ShadowToast.reset();
			mount();
			// A limit of four keeps all five pages created, so all four lists load together.
			pager.setOffscreenPageLimit(4);
			TestServer.waitFor(() -> ShadowToast.shownToastCount() == 4);
			TestServer.server.data.add("stores", stores);
			// A refresh after the data comes back fills the first page of five rows on each list.
			pull(false);
			TestServer.waitFor(() -> rowsAre(5, 5));

			TestServer.server.data.remove("stores");
			// Loading more fails again, raising the toast count from 4 to 8. The rows already
			// shown stay.
			pull(true);
			TestServer.waitFor(() -> ShadowToast.shownToastCount() == 8);
			TestServer.server.data.add("stores", stores);
			pull(true);
			// The second load-more brings the page that failed, not the one after it: the
			// all-orders list reaches 10 and each state list 6, its whole set.
			TestServer.waitFor(() -> rowsAre(10, 6));
			// With the newest order first, rows 0 to 4 are the 10008 order and four 10001 orders,
			// so row 5, which opens the second page, is still a 10001 order.
			assertEquals("10001", ((java.util.Map<?, ?>) rows(page(1)).getItem(5)).get("orderStatus"));

			// a result for all orders, then the resume after it: page 1 shown once
			synchronized (TestServer.server) {
				// The activity result and the resume are both triggered while holding the server's
				// monitor. The waits then expect page 1 to reload to a single first page of 5
				// rows.
				fragment(1).onActivityResult(1000, Activity.RESULT_OK, null);
				controller.pause().resume();
			}
			TestServer.waitFor(() -> rows(page(1)).getCount() == 5);
			ServiceListsTest.lateReply();
			// Checked again after lateReply, so that a reply arriving later has not added rows.
			assertEquals(5, rows(page(1)).getCount());

			synchronized (TestServer.server) {
				// With the data removed, loads and refreshes are started on all four lists, and
				// the activity is destroyed before their replies are handled.
				TestServer.server.data.remove("stores");
				pull(true);
				for (int i = 1; i <= 4; i++) ((XListView.IXListViewListener) fragment(i)).onRefresh();
				controller.pause().stop().destroy();
				shadowOf(Looper.getMainLooper()).idle();
			}
			// The sleep and the five idle seconds let replies and delayed posts arrive after
			// destroy. The test only requires that none of them throws.
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		} finally {
			// The server is shared, so "stores" is put back even when an assertion fails.
			TestServer.server.data.add("stores", stores);
		}
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}
}
