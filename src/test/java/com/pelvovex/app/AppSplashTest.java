/*
 * Drives the splash screen down its three paths. On a first launch it opens the guide, whose last
 * page records that the guide was seen and enters the map. On a later launch with a saved login it
 * restores the session, empties the menu table, registers the customer for push, opens the map and
 * finishes. Two back presses exit.
 */
package com.pelvovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.pelvovex.app.ui.base.LocationActivity;
import com.pelvovex.app.ui.cheku.common.viewpage.ViewPagerActivity;
import com.pelvovex.chekoo.R;
import com.pelvovex.pn.netty.service.MsgHandleService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppSplashTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	/**
	 * The splash may start its next screen only after background or delayed work, so this runs the
	 * main looper until a start is queued; peek leaves the intent in place for the get that takes
	 * it.
	 */
	private static Intent nextStarted() throws Exception {
		final android.app.Application app = RuntimeEnvironment.getApplication();
		TestServer.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void firstLaunchOpensGuideWhoseLastPageEntersTheMap() throws Exception {
		Robolectric.buildActivity(AppSplash.class).setup();
		Intent next = nextStarted();
		assertEquals(ViewPagerActivity.class.getName(), next.getComponent().getClassName());

		ViewPagerActivity guide = Robolectric.buildActivity(ViewPagerActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		// Jumps straight to the last guide page without scrolling, and the idle lets the page
		// change settle before the entry button is clicked.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		guide.findViewById(R.id.tvInNew).performClick();

		SharedPreferences sp = guide.getSharedPreferences("secrecy", Context.MODE_PRIVATE);
		// Entering from the guide stores firstInstall as false in the "secrecy" preferences, so
		// later launches skip the guide.
		assertFalse(sp.getBoolean("firstInstall", true));
		assertTrue(guide.isFinishing());
		assertEquals(LocationActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void laterLaunchRestoresSessionClearsMenusConnectsPushAndOpensMap() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String id = TestServer.login(app, "13900000001");
		app.getSharedPreferences("secrecy", Context.MODE_PRIVATE).edit().putBoolean("firstInstall", false).commit();
		// A leftover menu row and a cleared session give the splash work that can be seen: it must
		// restore the staff and empty the table.
		ContentValues row = new ContentValues();
		row.put("name", "x");
		AppContext.ebizDB.getWritableDatabase().insert("menu", null, row);
		AppContext.getInstance().getSession().setStaffInfo(null);
		// Closing any push channel left by an earlier test, then waiting for the field to clear,
		// makes the splash open a new connection of its own.
		if (MsgHandleService.channel != null) {
			MsgHandleService.channel.close();
			TestServer.waitFor(() -> MsgHandleService.channel == null);
		}

		final AppSplash splash = Robolectric.buildActivity(AppSplash.class).setup().get();

		// The session is already restored when setup returns, before the test waits for anything.
		assertEquals(id, AppContext.getInstance().getSession().getStaffInfo().getStaffId());
		assertEquals(0, DatabaseUtils.queryNumEntries(AppContext.ebizDB.getReadableDatabase(), "menu"));
		TestServer.waitFor(() -> TestServer.server.push.isRegistered(id));
		Intent next = nextStarted();
		assertEquals(LocationActivity.class.getName(), next.getComponent().getClassName());
		TestServer.waitFor(() -> splash.isFinishing()); // back from the map does not return here
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		AppSplash splash = Robolectric.buildActivity(AppSplash.class).setup().get();
		// The first press only shows the prompt toast. A second press within two seconds finishes
		// the splash and leaves AppManager with no current activity.
		splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出车库", ShadowToast.getTextOfLatestToast());
		assertFalse(splash.isFinishing());
		splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(splash.isFinishing());
		assertNull(AppManager.getAppManager().currentActivity());
	}
}
