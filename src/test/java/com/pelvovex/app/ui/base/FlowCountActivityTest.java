/*
 * Tests the traffic screen and the receiver that feeds it. Daily byte counts go into the app's
 * flow table, keyed by a yyyyMMdd day. The screen sums this month's rows and today's row, takes a
 * monthly quota in megabytes from a dialog, shows what is left and opens the over-use screen once
 * the quota is exceeded. A shadow of TrafficStats supplies the app's own counters.
 */
package com.pelvovex.app.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvovex.app.AppContext;
import com.pelvovex.app.TestServer;
import com.pelvovex.chekoo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlowCountActivityTest.UidTraffic.class)
public class FlowCountActivityTest {
	private static final long MB = 1024 * 1024;

	/** The app's own traffic counters, which Robolectric does not keep. */
	@Implements(TrafficStats.class)
	public static class UidTraffic {
		static long bytes = TrafficStats.UNSUPPORTED;

		@Implementation
		protected static long getUidRxBytes(int uid) {
			return bytes;
		}

		@Implementation
		protected static long getUidTxBytes(int uid) {
			return bytes == TrafficStats.UNSUPPORTED ? bytes : 0;
		}
	}

	private final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@After
	public void noCounters() {
		// Resets the static count so that no test inherits another test's traffic.
		UidTraffic.bytes = TrafficStats.UNSUPPORTED;
	}

	@Test
	public void showsUseFromTheTableAndTheQuotaLeftAndOpensTheOverUseScreen() {
		Calendar cal = Calendar.getInstance();
		String today = format.format(cal.getTime());
		// Picks another day of this month that is never today: the 2nd when today is the 1st,
		// otherwise the 1st.
		cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
		String otherDay = format.format(cal.getTime());
		// Stepping back a month from day 1 or 2 never overflows. The 50 MB logged there must stay
		// out of this month's 5 MB (3 + 2).
		cal.add(Calendar.MONTH, -1);
		AppContext.ebizDB.addAppFlowCount(today, 3 * MB);
		AppContext.ebizDB.addAppFlowCount(otherDay, 2 * MB);
		AppContext.ebizDB.addAppFlowCount(format.format(cal.getTime()), 50 * MB);

		Activity activity = Robolectric.buildActivity(FlowCountActivity.class).setup().get();
		assertEquals("5M", text(activity, R.id.textViewFlowCountMonthUsed));
		assertEquals("3M", text(activity, R.id.textViewFlowCountDayUsed));
		assertEquals("请设置当月流量", text(activity, R.id.textViewFlowCountMonthTotal));

		setQuota(activity, "20");
		assertEquals("20M", text(activity, R.id.textViewFlowCountMonthTotal));
		// A 20 MB quota minus 5 MB used leaves 15, which starts nothing.
		assertEquals("15M", text(activity, R.id.textViewFlowCountMonthLeft));
		assertNull(shadowOf(activity).getNextStartedActivity());

		setQuota(activity, "4");
		// With a 4 MB quota against 5 MB used the remainder is -1, and the over-use screen is
		// started.
		assertEquals("-1M", text(activity, R.id.textViewFlowCountMonthLeft));
		Intent overUse = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FlowOverUsedActivity.class.getName(), overUse.getComponent().getClassName());

		// the quota stays for the next visit
		activity = Robolectric.buildActivity(FlowCountActivity.class).setup().get();
		assertEquals("4M", text(activity, R.id.textViewFlowCountMonthTotal));
	}

	@Test
	public void anEmptyQuotaIsNotTakenAndTheScreenStillOpens() {
		Activity activity = Robolectric.buildActivity(FlowCountActivity.class).setup().get();
		activity.findViewById(R.id.buttonFlowSettings).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// An empty entry is refused: the dialog stays open and nothing is stored, as the prompt on
		// a fresh screen shows.
		dialog.findViewById(R.id.positiveButton).performClick();
		assertTrue(dialog.isShowing());
		activity = Robolectric.buildActivity(FlowCountActivity.class).setup().get();
		assertEquals("请设置当月流量", text(activity, R.id.textViewFlowCountMonthTotal));
	}

	@Test
	public void networkButtonOpensTheWirelessSettings() {
		Activity activity = Robolectric.buildActivity(FlowCountActivity.class).setup().get();
		// With no traffic recorded for today, the day figure reads 0K.
		assertEquals("0K", text(activity, R.id.textViewFlowCountDayUsed));
		activity.findViewById(R.id.buttonSetInternet).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void receiverAddsTheAppsNewTrafficToToday() {
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		String today = format.format(Calendar.getInstance().getTime());
		UidTraffic.bytes = 1000;
		// Registering the receiver takes the first reading at once, so today's row already holds
		// 1000.
		app.initCheckFlowCountReceiver();
		assertEquals(1000L, (long) AppContext.ebizDB.getAppFlowCount(today));

		UidTraffic.bytes = 3000;
		// TIME_TICK reaches the registered receiver once the main looper runs. Only the 2000 new
		// bytes are added, so 1000 + 2000 = 3000.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3000L, (long) AppContext.ebizDB.getAppFlowCount(today));

		// counters start again after a reboot
		UidTraffic.bytes = 500;
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		// 500 is below the last reading of 3000, so all 500 bytes count as new: 3000 + 500 = 3500.
		assertEquals(3500L, (long) AppContext.ebizDB.getAppFlowCount(today));
	}

	/**
	 * Sets the quota through the dialog, checking its title, and requires the dialog to close,
	 * which an accepted value does.
	 */
	private static void setQuota(Activity activity, String mb) {
		activity.findViewById(R.id.buttonFlowSettings).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("请输入本月流量", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		((EditText) dialog.findViewById(R.id.editTextMonthFlow)).setText(mb);
		dialog.findViewById(R.id.positiveButton).performClick();
		assertFalse(dialog.isShowing());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
