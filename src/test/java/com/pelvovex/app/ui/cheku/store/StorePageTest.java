/*
 * Robolectric tests that drive the store detail, introduction, review list and navigation
 * activities against TestServer, which is started once for the class, with TestServer.imageLoader
 * called before each test. Each test builds its activity with setup(), polls with
 * TestServer.waitFor until the list holds the expected rows, then clicks views and checks the
 * intent that was started or the toast that was shown. Intents are built from alternating key and
 * value extras, and started intents are taken from the activity's shadow in order. The paging
 * tests move the main looper's clock forward with idleFor, so delayed list work runs without real
 * waiting. One test adds 22 reviews to the server's data and points Model.GET_STORE_REVIEW_URL
 * elsewhere for a while, so that one page request fails.
 */
package com.pelvovex.app.ui.cheku.store;

import static com.pelvovex.app.ui.cheku.store.StoreViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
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
import org.robolectric.shadows.ShadowToast;

/** The store page and the screens it opens: reviews, phone, introduction, navigation, booking. */
@RunWith(RobolectricTestRunner.class)
public class StorePageTest {

	/**
	 * Runs once for the whole class, so every test talks to the same server and its data.
	 */
	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Before
	public void setUp() {
		TestServer.imageLoader();
	}

	/**
	 * Extras are read as key, value pairs. For example, ("storeId", "1") puts storeId=1. An odd
	 * count makes the last key read past the end of the array and throws.
	 */
	private static Intent intent(Class<?> c, String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		return i;
	}

	/**
	 * Searches root's subtree by id. A missing id gives a NullPointerException on getText, and a
	 * view that is not a TextView gives a ClassCastException.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so successive calls yield started
	 * activities in order, then null.
	 */
	private static Intent next(android.app.Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void headerCatalogsAndEveryRowOpensItsScreen() throws Exception {
		final StoreDetailActivity a = Robolectric.buildActivity(StoreDetailActivity.class,
				intent(StoreDetailActivity.class, "storeId", "1", "storeName", "车库天河店")).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.store_service_list);
		// The store data arrives asynchronously, so the adapter is set only after the response is
		// handled.
		TestServer.waitFor(() -> list.getAdapter() != null);
		assertEquals("广州市天河区天河路101号", text(a.getWindow().getDecorView(), R.id.ShopItemAddress));
		// These ids are searched within the list's own views, not in the activity layout.
		assertEquals("(2)", text(list, R.id.evaluation_num));
		assertEquals("08:30-20:00", text(list, R.id.begin_time));
		ListAdapter groups = list.getAdapter();
		// One header row plus ten service groups, so position 0 is the header and position 1 is
		// the first group.
		assertEquals(1 + 10, groups.getCount());
		View group = groups.getView(1, null, list);
		assertEquals("快洗", text(group, R.id.child_item_title));

		a.findViewById(R.id.evaluation_layout).performClick();
		Intent i = next(a);
		assertEquals(StoreEvaluationListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("1", i.getStringExtra("storeId"));

		a.findViewById(R.id.call_phone_layout).performClick();
		// The phone click opens a dialog that lists the number, and tapping the number starts the
		// dial intent.
		clickInDialog("020-38880001");
		i = next(a);
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:020-38880001", i.getDataString());

		a.findViewById(R.id.store_info_layout).performClick();
		assertEquals(StoreIntroductionActivity.class.getName(), next(a).getComponent().getClassName());

		a.findViewById(R.id.loction_layout).performClick();
		i = next(a);
		assertEquals(StoreNavigationActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("23.1352", i.getStringExtra("Latitude"));
		assertEquals("113.3281", i.getStringExtra("Longitude"));

		((ViewGroup) group.findViewById(R.id.parent_lv)).getChildAt(0).performClick();
		i = next(a);
		assertEquals(StoreAppointActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("10001", i.getStringExtra("prodId"));
		assertEquals("60001", i.getStringExtra("prodSkuId"));
		assertEquals("25", i.getStringExtra("salePrice"));
		assertEquals("SERV", i.getStringExtra("prodTypeCode"));
		assertEquals("车库天河店", i.getStringExtra("storeName"));
	}

	@Test
	public void introductionListsTheStoreAttributes() throws Exception {
		final StoreIntroductionActivity a = Robolectric.buildActivity(StoreIntroductionActivity.class,
				intent(StoreIntroductionActivity.class, "storeId", "2")).setup().get();
		final XListView list = (XListView) a.findViewById(R.id.xlistview);
		// header + 4 entries + footer
		TestServer.waitFor(() -> list.getAdapter().getCount() == 6);
		assertEquals("车库越秀店提供洗车、美容、保养等服务。", text(list.getAdapter().getView(1, null, list), R.id.store_intro));
	}

	@Test
	public void introductionRefreshesBeforeAnyEntryArrived() throws Exception {
		final StoreIntroductionActivity a = Robolectric.buildActivity(StoreIntroductionActivity.class,
				intent(StoreIntroductionActivity.class, "storeId", "99")).setup().get();
		// Waits until the latest dialog is no longer showing, so the first request has finished
		// before the pull.
		TestServer.waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		// A downward drag of 380 pixels from the top of the list, which is a pull to refresh.
		drag(a.findViewById(R.id.xlistview), 20, 400);
		// Three seconds of looper time let the refresh and any delayed completion run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		// Only the header and footer rows remain, so no entry was added by the refresh.
		assertEquals(2, ((XListView) a.findViewById(R.id.xlistview)).getAdapter().getCount());
	}

	@Test
	public void reviewsArePagedWithTheirScores() throws Exception {
		final StoreEvaluationListActivity a = Robolectric.buildActivity(StoreEvaluationListActivity.class,
				intent(StoreEvaluationListActivity.class, "storeId", "1")).setup().get();
		final XListView list = (XListView) a.findViewById(R.id.evaluation_list);
		// Header, the two reviews counted as "(2)" for store 1, and the footer.
		TestServer.waitFor(() -> list.getAdapter().getCount() == 4);
		View newest = list.getAdapter().getView(1, null, list);
		assertEquals("等得有点久", text(newest, R.id.evalu_desc));
		assertEquals("138****0002", text(newest, R.id.user_account));
		// Compares the resource the star drawable was created from, so a score of four must map to
		// star4.
		assertEquals(R.drawable.star4, shadowOf(((android.widget.ImageView) newest.findViewById(R.id.stars)).getDrawable())
				.getCreatedFromResId());
	}

	/** Clicks the list's footer (load more) and lets its two seconds pass. */
	private static void loadMore(XListView list) {
		// The last adapter position is the footer, and clicking the view returned for it starts
		// loading the next page.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
	}

	@Test
	public void reviewsLoadMoreAfterAFailedPageAndAfterARefresh() throws Exception {
		// Holds the server's lock so its threads do not read the review list while it is being
		// filled.
		synchronized (TestServer.server) {
			for (int k = 0; k < 22; k++) {
				JsonObject r = new JsonObject();
				r.addProperty("storeId", "990");
				r.addProperty("customer", "13800000001");
				r.addProperty("score", "4");
				r.addProperty("productId", "10001");
				r.addProperty("text", "评价" + k);
				TestServer.server.data("reviews").add(r);
			}
		}
		final StoreEvaluationListActivity a = Robolectric.buildActivity(StoreEvaluationListActivity.class,
				intent(StoreEvaluationListActivity.class, "storeId", "990")).setup().get();
		final XListView list = (XListView) a.findViewById(R.id.evaluation_list);
		// Header and footer plus the first page of 20 of the 22 reviews.
		TestServer.waitFor(() -> list.getAdapter().getCount() == 2 + 20);
		// Kept so the test can check later that pages are appended to this same adapter rather
		// than a new one.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		String url = Model.GET_STORE_REVIEW_URL;
		// Points reviews at a path the server does not answer, so the next page fails. The finally
		// block restores the URL even if waitFor throws.
		Model.GET_STORE_REVIEW_URL = Model.URL_API_HOST + "/none?";
		try {
			loadMore(list);
			TestServer.waitFor(() -> a.getString(R.string.query_failed).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Model.GET_STORE_REVIEW_URL = url;
		}
		// the failed page is asked for again and added to the same adapter
		loadMore(list);
		// All 22 reviews: the retried second page brings the remaining two.
		TestServer.waitFor(() -> list.getAdapter().getCount() == 2 + 22);
		assertSame(rows, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter());

		// that short page ended load-more; a refresh starts it again
		a.onRefresh();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		TestServer.waitFor(() -> list.getAdapter().getCount() == 2 + 20);
		loadMore(list);
		TestServer.waitFor(() -> list.getAdapter().getCount() == 2 + 22);
	}

	/**
	 * Gives the package the same placeholder signature that ShowApp sets for the map SDK, before
	 * the activity is built.
	 */
	private static StoreNavigationActivity navigation() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0102030405") };
		return Robolectric.buildActivity(StoreNavigationActivity.class, intent(StoreNavigationActivity.class,
				"storeName", "车库天河店", "storeAddr", "广州市天河区天河路101号", "Longitude", "113.3281",
				"Latitude", "23.1352", "ComScore", "4.5", "storeImgUrl", "")).setup().get();
	}

	@Test
	public void navigationShowsTheStoreAndHandsTheRouteToAMapApp() throws Exception {
		StoreNavigationActivity a = navigation();
		View window = a.getWindow().getDecorView();
		// Searches the whole window for a text view showing exactly the store name.
		assertNotNull(withText(window, "车库天河店"));
		window.findViewById(R.id.navigation_layout).performClick();
		Intent i = next(a);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The geo URI carries latitude first, then longitude, both as passed in the extras.
		assertEquals("geo:23.1352,113.3281", i.getDataString());
	}

	@Test
	public void navigationWithoutAMapAppSaysSo() throws Exception {
		StoreNavigationActivity a = navigation();
		// With activity checking on, Robolectric throws ActivityNotFoundException for an intent
		// that no activity resolves, so the geo intent fails and the activity shows its toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		a.getWindow().getDecorView().findViewById(R.id.navigation_layout).performClick();
		assertEquals("请确认手机是否已安装地图软件！", ShadowToast.getTextOfLatestToast());
	}
}
