/*
 * Drives the car wash, beauty and maintenance list screens under Robolectric against a TestServer
 * started once for the class, so every test shares its data. Helpers open a screen with setup(),
 * hand TestServer.waitFor a check on the nav RadioGroup's tab count, find the ListView on the
 * ViewPager's current page, and read rows after the list's header views. The tests check titles,
 * tab names and the first page of each screen. They then page on through the last adapter item,
 * pull down to reload and open a store. Finally they retry a failed page and leave a screen while
 * a reply is still pending.
 */
package com.pelvovex.app.ui.cheku.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.pelvovex.app.TestServer;
import com.pelvovex.app.ui.BaseFragmentActivity;
import com.pelvovex.chekoo.R;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The car wash, beauty and maintenance lists as the home tab's cells open them. */
@RunWith(RobolectricTestRunner.class)
public class ServiceListsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * setup() takes the activity through create, start and resume, so its views exist on return;
	 * the explicit Intent names the same class that is being built.
	 */
	private static <T extends BaseFragmentActivity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	/**
	 * Tab buttons are the group's direct children; the count check goes to TestServer.waitFor
	 * before the group is returned, so callers index tabs only after that call.
	 */
	private static RadioGroup tabs(BaseFragmentActivity a, final int n) throws Exception {
		final RadioGroup group = (RadioGroup) a.findViewById(R.id.radiogroup_nav);
		TestServer.waitFor(() -> group.getChildCount() == n);
		return group;
	}

	/** The list of the page now shown. */
	private static ListView shownList(BaseFragmentActivity a) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		// instantiateItem for the current position yields the Fragment behind the page on screen,
		// whose view holds the xListView; after a tab switch getCurrentItem changes, and so does
		// the list returned.
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		return (ListView) page.getView().findViewById(R.id.xListView);
	}

	private static int rowCount(ListView list) {
		// The adapter count includes header and footer views, e.g. one header, one footer and 5
		// stores give 7 - 1 - 1 = 5.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String storeAt(ListView list, int i) {
		// The position is offset by the header count so i = 0 is the first store; a null
		// convertView makes the adapter build a fresh row.
		View row = list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
		return ((TextView) row.findViewById(R.id.store_name)).getText().toString();
	}

	@Test
	public void eachListTurnsTheSubCatalogsOfItsServiceIntoTabsAndListsAllStoresFirst() throws Exception {
		Class<?>[] screens = { CarWashListActivity.class, CarBeautyListActivity.class, CarMaintenanceListActivity.class };
		String[] titles = { "洗车", "汽车美容", "汽车保养" };
		String[][] names = { { "全部", "快洗", "精洗", "上门洗", "标准洗车" }, { "全部", "漆面护理", "内饰护理", "车身美容" },
				{ "全部", "定期保养", "深度保养", "其他" } };
		// The three arrays are indexed in parallel by s, so their orders must match.
		for (int s = 0; s < screens.length; s++) {
			@SuppressWarnings("unchecked")
			BaseFragmentActivity a = open((Class<BaseFragmentActivity>) screens[s]);
			assertEquals(titles[s], ((TextView) a.getSupportActionBar().getCustomView()
					.findViewById(android.R.id.title)).getText());
			RadioGroup group = tabs(a, names[s].length);
			for (int i = 0; i < names[s].length; i++) {
				assertEquals(names[s][i], ((TextView) group.getChildAt(i)).getText());
			}
			assertEquals(0, group.getCheckedRadioButtonId());
			final ListView list = shownList(a);
			// Five rows is the first page here, and row 0 is the same store on all three screens.
			TestServer.waitFor(() -> rowCount(list) == 5);
			assertEquals("车库荔湾店", storeAt(list, 0));
		}
	}

	@Test
	public void aTabListsTheStoresOfItsCatalogPagesUpAndDownAndARowOpensTheStore() throws Exception {
		CarWashListActivity a = open(CarWashListActivity.class);
		RadioGroup group = tabs(a, 5);
		// Tab index 3 is 上门洗; idling the main looper lets the click's pager switch run before
		// getCurrentItem is read.
		group.getChildAt(3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
		// 上门洗: seven of the eight stores offer it, five a page
		final ListView list = shownList(a);
		TestServer.waitFor(() -> rowCount(list) == 5);

		// The last adapter position lies past the store rows, in the footer; clicking it asks for
		// the next page, and idleFor(2s) advances the looper clock so work posted with a delay
		// also runs.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// page 2 is added below page 1
		TestServer.waitFor(() -> rowCount(list) == 7);
		assertEquals("车库荔湾店", storeAt(list, 0));
		assertEquals("车库黄埔店", storeAt(list, 6));

		// A synthetic drag on the list: down at y=10, move to y=400 after 50 ms, up at 100 ms, all
		// at x=100, a 390 px pull from the top.
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The reload replaces both pages with page 1, so the count falls from 7 back to 5.
		TestServer.waitFor(() -> rowCount(list) == 5);
		assertEquals("车库荔湾店", storeAt(list, 0));

		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		// The tap goes to near_store_layout inside the row, not to the row itself; the started
		// Intent is read from the shadow without launching anything.
		row.findViewById(R.id.near_store_layout).performClick();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(StoreDetailActivity.class.getName(), store.getComponent().getClassName());
		// Row 0, 车库荔湾店, is store 3, and its id travels as the string "3".
		assertEquals("3", store.getStringExtra("storeId"));
		assertTrue(store.hasExtra("storeName"));
	}

	/** Waits until a reply the server held back reaches the main looper, then lets it run. */
	static void lateReply() throws Exception {
		// Polls at most 500 times, 10 ms apart (about 5 s), while the main looper stays idle;
		// idle() then runs whatever arrived, or nothing if no reply came in time.
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 500 && main.isIdle(); i++) Thread.sleep(10);
		main.idle();
	}

	@Test
	public void aFailedPageIsAskedForAgainAndAFailureAfterLeavingIsDropped() throws Exception {
		// Counts match the tab names checked in the first test (5, 4, 4); the controller is kept
		// so the test can pause, stop and destroy the screen itself.
		Class<?>[] screens = { CarWashListActivity.class, CarBeautyListActivity.class, CarMaintenanceListActivity.class };
		int[] tabCount = { 5, 4, 4 };
		for (int s = 0; s < screens.length; s++) {
			@SuppressWarnings("unchecked")
			ActivityController<BaseFragmentActivity> c = Robolectric.buildActivity((Class<BaseFragmentActivity>) screens[s],
					new Intent(RuntimeEnvironment.getApplication(), screens[s])).setup();
			tabs(c.get(), tabCount[s]);
			final ListView list = shownList(c.get());
			TestServer.waitFor(() -> rowCount(list) == 5);
			// remove hands back the stores element so it can be put back, and while it is missing
			// the store requests fail; the finally block restores it even if an assertion throws,
			// so later screens and tests see stores again.
			JsonElement stores = TestServer.server.data.remove("stores");
			try {
				// Clearing the toast record makes a count of 1 mean exactly this page request's
				// failure.
				ShadowToast.reset();
				list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				TestServer.waitFor(() -> ShadowToast.shownToastCount() == 1);
				// Gson's JsonObject.add replaces a member of the same name, so the second add in
				// finally leaves the same data.
				TestServer.server.data.add("stores", stores);
				// page 2 again, not page 3
				list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				TestServer.waitFor(() -> rowCount(list) > 5);

				// Code synchronized on TestServer.server cannot run until this block ends, which
				// is after destroy; the pull's reload finds stores removed, lateReply runs
				// whatever reaches the main looper, and with no assertion after it the test passes
				// as long as handling that late reply throws nothing.
				synchronized (TestServer.server) {
					TestServer.server.data.remove("stores");
					long t = SystemClock.uptimeMillis();
					list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
					list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
					list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
					c.pause().stop().destroy();
					shadowOf(Looper.getMainLooper()).idle();
				}
				lateReply();
			} finally {
				TestServer.server.data.add("stores", stores);
			}
		}
	}
}
