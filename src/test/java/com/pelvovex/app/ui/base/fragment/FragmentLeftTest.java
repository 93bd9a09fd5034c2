/*
 * Tests the left menu of the map screen, opened through LocationActivityTest's helpers and the
 * menu button, against the shared TestServer. The logged-out case sends every account row to the
 * login screen. The logged-in case opens each customer screen, in the same order as ROWS. The rest
 * check the promotion row, which asks the server for a marketing activity and may show it in a
 * dialog. Whether a dialog appeared is read by comparing ShadowDialog's latest dialog before and
 * after the request, and TestServer.volleyReplies is used to wait until the server's reply has
 * been handled.
 */
package com.pelvovex.app.ui.base.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvovex.app.TestServer;
import com.pelvovex.app.ui.base.LocationActivity;
import com.pelvovex.app.ui.base.LocationActivityTest;
import com.pelvovex.app.ui.base.LoginActivity;
import com.pelvovex.app.ui.base.MySettingActivity;
import com.pelvovex.app.ui.cheku.store.CouponManagerActivity;
import com.pelvovex.app.ui.cheku.store.MyAccountActivity;
import com.pelvovex.app.ui.cheku.store.MyAddressManagerActivity;
import com.pelvovex.app.ui.cheku.store.MyCarManagerActivity;
import com.pelvovex.app.ui.cheku.store.MyOrderManagerActivity;
import com.pelvovex.app.ui.cheku.store.PromotionWebViewActivity;
import com.pelvovex.chekoo.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The left menu of the map screen, opened with its menu button. */
@RunWith(RobolectricTestRunner.class)
public class FragmentLeftTest {

	/**
	 * The five rows that need a logged-in customer. The activity and settings rows are tested
	 * apart because they behave differently.
	 */
	private static final int[] ROWS = { R.id.my_account_btn, R.id.my_order_btn, R.id.car_btn, R.id.my_addr_btn,
			R.id.my_coupon_btn };

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	private static LocationActivity openMenu() throws Exception {
		LocationActivity a = LocationActivityTest.open();
		LocationActivityTest.closeDialog();
		// The same button both opens and closes the menu frame.
		a.findViewById(R.id.btn_back).performClick();
		assertTrue(a.findViewById(R.id.menu_frame).isShown());
		return a;
	}

	private static String started(Activity a) {
		// Throws if the last click started nothing, which fails the test at that point.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	private static String label(Activity a) {
		return ((TextView) a.findViewById(R.id.user_account)).getText().toString();
	}

	@Test
	public void loggedOutEveryRowOpensLoginButSettings() throws Exception {
		LocationActivity a = openMenu();
		assertEquals("点击登陆", label(a));
		for (int row : ROWS) {
			a.findViewById(row).performClick();
			Intent login = shadowOf(a).getNextStartedActivity();
			assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
			// Each of these rows passes the flag "0" to the login screen.
			assertEquals("0", login.getStringExtra("flag"));
		}
		a.findViewById(R.id.my_activity_btn).performClick();
		assertEquals(LoginActivity.class.getName(), started(a));
		a.findViewById(R.id.my_about_btn).performClick();
		// Settings opens even when logged out.
		assertEquals(MySettingActivity.class.getName(), started(a));
		a.findViewById(R.id.btn_back).performClick();
		assertFalse(a.findViewById(R.id.menu_frame).isShown());
	}

	@Test
	public void loggedInTheRowsOpenTheCustomersScreensAndHisActivity() throws Exception {
		TestServer.login(RuntimeEnvironment.getApplication(), "13800000051");
		final LocationActivity a = openMenu();
		assertEquals("13800000051", label(a));
		// Paired by index with ROWS, so the two arrays must keep the same order.
		Class<?>[] screens = { MyAccountActivity.class, MyOrderManagerActivity.class, MyCarManagerActivity.class,
				MyAddressManagerActivity.class, CouponManagerActivity.class };
		for (int i = 0; i < ROWS.length; i++) {
			a.findViewById(ROWS[i]).performClick();
			assertEquals(screens[i].getName(), started(a));
		}
		// The latest dialog is kept so the wait below can tell when a new one appears.
		final Dialog first = ShadowDialog.getLatestDialog();
		a.findViewById(R.id.my_activity_btn).performClick();
		// The dialog comes only after the server's reply, so the test polls for it; the menu is
		// also closed by then.
		TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != first);
		assertFalse(a.findViewById(R.id.menu_frame).isShown());
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// Tapping the activity image opens the promotion page named by the server and dismisses
		// the dialog.
		d.findViewById(R.id.activity_img).performClick();
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(PromotionWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("新用户洗车礼包", page.getStringExtra("promotionName"));
		assertFalse(d.isShowing());
	}

	@Test
	public void loggingInFromTheMenuShowsTheAccountAndAsksForHisActivity() throws Exception {
		final LocationActivity a = openMenu();
		a.findViewById(R.id.sign_btn).performClick();
		// The sign-in row starts login for a result, so the reply can be fed back below.
		ShadowActivity.IntentForResult forResult = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), forResult.intent.getComponent().getClassName());

		// what a successful login leaves: the account saved, the result, the loginIn broadcast
		Application app = RuntimeEnvironment.getApplication();
		// TestServer.login saves the account and returns the customer id, which the order below is
		// tied to.
		String id = TestServer.login(app, "13800000052");
		JsonObject order = new JsonObject();
		order.addProperty("id", "map-52");
		order.addProperty("customerId", id);
		// The lock on the server keeps this change from overlapping its own access to the orders.
		synchronized (TestServer.server) {
			TestServer.server.orders.add(order);
		}
		try {
			// the result comes back to the menu itself
			shadowOf(a).receiveResult(forResult.intent, Activity.RESULT_OK,
					new Intent().putExtra("username", "13800000052"));
			assertEquals("13800000052", label(a));
			app.sendBroadcast(new Intent(FragmentLeft.ACTION_NAME_UPDATE).putExtra("tag", "loginIn"));
			// The broadcast is delivered on the main looper, which must run before the label is
			// read again.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("13800000052", label(a));

			// the drawer asks for the activity of this customer, who has ordered: none is offered
			Dialog closed = ShadowDialog.getLatestDialog();
			// Replies are recorded from here on, so the wait below sees only this click's request.
			java.util.List<String> replies = TestServer.volleyReplies();
			a.findViewById(R.id.my_activity_btn).performClick();
			TestServer.waitFor(() -> !a.findViewById(R.id.menu_frame).isShown()
					&& replies.toString().contains("findPageHomeMarketing"));
			// A customer who has ordered gets no dialog, so the latest one is still the earlier
			// one.
			assertSame(closed, ShadowDialog.getLatestDialog());
		} finally {
			synchronized (TestServer.server) {
				// The order is removed so later tests see a customer without orders.
				TestServer.server.orders.remove(order);
			}
		}
	}

	@Test
	public void aMenuTakenOffTheScreenHearsNoLoginAndDropsItsLateReply() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestServer.login(app, "13800000053");
		LocationActivity a = openMenu();
		FragmentManager fm = a.getSupportFragmentManager();
		java.util.List<String> replies = TestServer.volleyReplies();
		Dialog before = ShadowDialog.getLatestDialog();
		a.findViewById(R.id.my_activity_btn).performClick();
		// The menu fragment is removed after the request goes out but before its reply arrives.
		fm.beginTransaction().remove(fm.findFragmentById(R.id.menu_frame)).commit();
		fm.executePendingTransactions();
		app.sendBroadcast(new Intent(FragmentLeft.ACTION_NAME_UPDATE).putExtra("tag", "loginIn"));
		TestServer.waitFor(() -> replies.toString().contains("findPageHomeMarketing"));
		// Once the reply has been handled, no dialog has appeared for the detached menu.
		assertSame(before, ShadowDialog.getLatestDialog());
	}
}
