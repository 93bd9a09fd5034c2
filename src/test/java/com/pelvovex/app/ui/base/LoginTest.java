/*
 * Drives the login screen under Robolectric against a test server that is started once for the
 * class, and reads each verification code back from the server's console output. A replacement
 * System.out copies every println into LOG, and codes() scans LOG for the six-digit code sent to a
 * given phone. requestCode counts the existing codes before tapping, so it returns only the new
 * one. The server and its customer records are shared by every test, so the tests that request
 * codes each use a different phone number. tearDown destroys the activity so that its countdown
 * stops.
 */
package com.pelvovex.app.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.AppSplash;
import com.pelvovex.app.Model;
import com.pelvovex.app.TestServer;
import com.pelvovex.app.util.CryptUtils;
import com.pelvovex.chekoo.R;
import com.pelvovex.server.ChekooServer;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sending a code, logging in with it, and the car flag refreshed at a later launch. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/** What the server logged (its "SMS"). */
	private static final StringBuffer LOG = new StringBuffer();
	/**
	 * The real System.out, kept so that restoreOut can put it back once the class is done.
	 */
	private static PrintStream out;
	/**
	 * Shared by every test; the assertions read its customers map and push stub directly.
	 */
	private static ChekooServer server;
	/**
	 * Set by open() and destroyed in tearDown; it stays null in any test that never opens the
	 * screen.
	 */
	private ActivityController<LoginActivity> controller;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestServer.start();
		out = System.out;
		// Only println(String) is overridden, so only text printed through that overload lands in
		// LOG, and it still reaches the real stream.
		System.setOut(new PrintStream(out, true) {
			@Override
			public void println(String x) {
				// StringBuffer's synchronized methods stop an append from another thread from
				// interleaving with a read made by the test.
				LOG.append(x).append('\n');
				super.println(x);
			}
		});
	}

	@AfterClass
	public static void restoreOut() {
		System.setOut(out);
	}

	@After
	public void tearDown() {
		if (controller != null) controller.destroy(); // stops the countdown
	}

	/** LoginActivity as BaseUIHelper.showLogin opens it. */
	private LoginActivity open() {
		Bundle bundle = new Bundle();
		bundle.putString("flag", "0");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtras(bundle);
		// setup() runs the activity through create, start, resume and visible, so its views can be
		// found and clicked at once.
		controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
		return controller.get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Asks for a code on the screen and returns the one the server sent by "SMS". */
	private static String requestCode(final Activity a, final String phone) throws Exception {
		// Counts the codes already logged for this phone, so the wait ends only when a new one
		// appears at index sent; if one code was sent earlier, sent is 1 and the method returns
		// codes(phone).get(1).
		final int sent = codes(phone).size();
		type(a, R.id.user_account, phone);
		a.findViewById(R.id.send_verification_code).performClick();
		TestServer.waitFor(() -> codes(phone).size() > sent);
		return codes(phone).get(sent);
	}

	private static List<String> codes(String phone) {
		// Allows any non-digits between the colon and the code and captures exactly six digits;
		// the phone goes into the regex unquoted, which works only because it holds nothing but
		// digits.
		Matcher m = Pattern.compile("SMS to " + phone + ": \\D*(\\d{6})").matcher(LOG);
		List<String> codes = new ArrayList<String>();
		while (m.find()) codes.add(m.group(1));
		return codes;
	}

	/**
	 * The private preferences file in which the app stores the logged-in account.
	 */
	private static SharedPreferences secrecy() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("secrecy", Context.MODE_PRIVATE);
	}

	@Test
	public void validPhoneGetsACodeAndTheCountdown() throws Exception {
		LoginActivity a = open();
		TextView send = (TextView) a.findViewById(R.id.send_verification_code);
		String code = requestCode(a, "13800001111");
		TestServer.waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(code.matches("\\d{6}"));
		// After a successful request, the send button is disabled and shows the 60-second
		// countdown in the gray font color.
		assertFalse(send.isEnabled());
		assertEquals("60秒后重新获取", send.getText().toString());
		assertEquals(a.getResources().getColor(R.color.font_gray), send.getCurrentTextColor());
	}

	@Test
	public void malformedPhoneGetsNoCode() throws Exception {
		LoginActivity a = open();
		type(a, R.id.user_account, "1234567");
		a.findViewById(R.id.send_verification_code).performClick();
		TestServer.waitFor(() -> "验证码发送失败".equals(ShadowToast.getTextOfLatestToast()));
		// The absence of an SMS line for the malformed number shows that the server sent no code.
		assertFalse(LOG.toString().contains("SMS to 1234567"));
	}

	@Test
	public void codeLogsInRegistersForPushAndReturnsTheName() throws Exception {
		Robolectric.buildActivity(AppSplash.class).setup(); // the app's start connects the push client
		final LoginActivity a = open();
		String code = requestCode(a, "13800002222");
		type(a, R.id.verification_code, code);
		a.findViewById(R.id.login_btn).performClick();
		TestServer.waitFor(() -> a.isFinishing());

		// The server's customer is looked up by the id the app stored, so this also checks that
		// the two ids agree.
		final String id = secrecy().getString("accountId", null);
		JsonObject customer = server.customers.get(id);
		assertEquals("13800002222", customer.get("phone").getAsString());
		assertTrue(Integer.parseInt(id) >= 1001);
		assertEquals("13800002222", secrecy().getString("account", null));
		assertEquals("13800002222", secrecy().getString("phoneNumber", null));
		// kept as the local database keeps it (the server sends none here)
		assertEquals(CryptUtils.encryptString(""), secrecy().getString("password", null));
		// Reading with a default of true means this passes only if login wrote false for a
		// customer who has no car.
		assertFalse(secrecy().getBoolean("isHasCar", true));
		assertEquals(id, AppContext.getInstance().getSession().getStaffInfo().getStaffId());
		assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("13800002222", shadowOf(a).getResultIntent().getStringExtra("username"));
		// Scans every broadcast sent so far for the login-status action carrying the tag loginIn.
		boolean loginIn = false;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			loginIn |= "com.notifications.intent.action.updateLoginStatus".equals(i.getAction())
					&& "loginIn".equals(i.getStringExtra("tag"));
		}
		assertTrue(loginIn);

		// Waits for push registration, which may finish after the activity does; pongs are counted
		// before the ping, so only a reply to this ping ends the wait.
		TestServer.waitFor(() -> server.push.isRegistered(id));
		final int pongs = server.push.pongs.get();
		assertTrue(server.push.ping(id));
		TestServer.waitFor(() -> server.push.pongs.get() > pongs);
	}

	@Test
	public void wrongCodeSavesNothing() throws Exception {
		final LoginActivity a = open();
		String code = requestCode(a, "13800003333");
		// Enters any six digits except the real code: 000000, or 111111 if the server happened to
		// send 000000.
		type(a, R.id.verification_code, code.equals("000000") ? "111111" : "000000");
		a.findViewById(R.id.login_btn).performClick();
		TestServer.waitFor(() -> "登陆失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
		// Nothing is stored locally, and the loop below checks that the server holds no customer
		// with this phone.
		assertNull(secrecy().getString("accountId", null));
		for (JsonObject c : server.customers.values()) {
			assertNotEquals("13800003333", c.get("phone").getAsString());
		}
	}

	@Test
	public void screenChecksPhoneAndCodeBeforeAsking() {
		LoginActivity a = open();
		// Each row holds a phone, a code and the expected dialog text: an empty phone, a number
		// the screen rejects, and then a valid phone with an empty code.
		String[][] cases = { { "", "", "请先输入手机号码" }, { "12800001111", "", "请输入正确的手机号码" },
				{ "13800001111", "", "请输入正确的验证码" } };
		for (String[] c : cases) {
			type(a, R.id.user_account, c[0]);
			type(a, R.id.verification_code, c[1]);
			a.findViewById(R.id.login_btn).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals(c[2], ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString());
			// Closing each dialog with its negative button means the next case reads a fresh
			// dialog.
			dialog.findViewById(R.id.btn_neg).performClick();
			assertFalse(dialog.isShowing());
		}
		assertFalse(a.isFinishing());
	}

	@Test
	public void returningCustomerKeepsHisIdAndCar() throws Exception {
		LoginActivity a = open();
		type(a, R.id.verification_code, requestCode(a, "13800004444"));
		a.findViewById(R.id.login_btn).performClick();
		TestServer.waitFor(() -> a.isFinishing());
		String id = secrecy().getString("accountId", null);
		addCar(id);
		// The first screen is destroyed here because open() overwrites controller, and tearDown
		// would otherwise only destroy the second screen.
		controller.destroy();

		final LoginActivity b = open();
		type(b, R.id.verification_code, requestCode(b, "13800004444"));
		b.findViewById(R.id.login_btn).performClick();
		TestServer.waitFor(() -> b.isFinishing());
		// The second login gets the same customer id, and it sees the car added in between.
		assertEquals(id, secrecy().getString("accountId", null));
		assertTrue(secrecy().getBoolean("isHasCar", false));
	}

	@Test
	public void laterLaunchRefreshesTheCarFlag() throws Exception {
		// Logs in without the screen and returns the customer id.
		String id = TestServer.login(RuntimeEnvironment.getApplication(), "13800005555");
		// Preset to true, so the first splash launch has to overwrite it with false for a customer
		// who has no car yet.
		secrecy().edit().putBoolean("isHasCar", true).commit();
		Robolectric.buildActivity(AppSplash.class).setup();
		TestServer.waitFor(() -> !secrecy().getBoolean("isHasCar", true));

		addCar(id);
		Robolectric.buildActivity(AppSplash.class).setup();
		TestServer.waitFor(() -> secrecy().getBoolean("isHasCar", false));
	}

	/** Adds a car through the API, as the add-car screen does. */
	private static void addCar(String customerId) throws Exception {
		JsonObject car = new JsonObject();
		car.addProperty("customerId", customerId);
		// Uses the first car model in the server's data.
		car.addProperty("carModelId", server.data("carModels").get(0).getAsJsonObject().get("id").getAsString());
		car.addProperty("carPlateNum", "粤A12345");
		car.addProperty("carYear", "2014");
		HttpURLConnection c = (HttpURLConnection) new URL(Model.ADD_CAR_INFO_URL).openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			// The body is a single form field named param, holding the URL-encoded JSON.
			os.write(("param=" + URLEncoder.encode(car.toString(), "utf-8")).getBytes("utf-8"));
		}
		// getResponseCode sends the request and waits for the reply.
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}
}
