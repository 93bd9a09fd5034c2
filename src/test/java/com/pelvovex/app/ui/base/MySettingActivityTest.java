/*
 * Drives the settings screen and the screens its rows start, against the shared TestServer that
 * every test class starts once before its tests. Each test builds an activity, clicks a row, and
 * then checks one of three things: the started intent, the toast or dialog it leaves, or the data
 * the server kept. Network replies arrive asynchronously, so checks that follow a request poll
 * through TestServer.waitFor, not assert at once. Tests that add server data remove it in a
 * finally block, since that data outlives the test.
 */
package com.pelvovex.app.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvovex.app.Model;
import com.pelvovex.app.TestServer;
import com.pelvovex.chekoo.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from the left menu, and the screens and helpers behind its rows. */
@RunWith(RobolectricTestRunner.class)
public class MySettingActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Fails unless the captured intent targets cls, then builds that activity from the same intent
	 * so its extras reach the new screen.
	 */
	private static Activity open(Class<? extends Activity> cls, Intent started) {
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	private static Activity settings() {
		// Built with no intent, as the left menu's settings row starts it.
		return Robolectric.buildActivity(MySettingActivity.class).setup().get();
	}

	@Test
	public void feedbackIsPostedThankedAndClosed() throws Exception {
		// The logged-in account is what the stored feedback must carry as its creator.
		TestServer.login(app(), "13800001111");
		Activity settings = settings();
		settings.findViewById(R.id.feedback_layout).performClick();
		// The feedback screen is reached through the settings row, not built directly, so the
		// row's wiring is tested too.
		Activity feedback = open(FeedbackActivity.class, shadowOf(settings).getNextStartedActivity());
		((EditText) feedback.findViewById(R.id.feedback_type_et)).setText("建议");
		((EditText) feedback.findViewById(R.id.feedback_content_et)).setText("希望增加夜间洗车");
		feedback.findViewById(R.id.feedback_confirm_btn).performClick();
		TestServer.waitFor(() -> "感谢您的宝贵建议！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(feedback.isFinishing());
		// The newest entry is taken as this test's post, since other tests may have left feedback
		// in the shared server data.
		JsonArray stored = TestServer.server.data("feedbacks");
		JsonObject last = stored.get(stored.size() - 1).getAsJsonObject();
		assertEquals("希望增加夜间洗车", last.get("content").getAsString());
		assertEquals("建议", last.get("contentType").getAsString());
		assertEquals("13800001111", last.get("createBy").getAsString());
	}

	@Test
	public void emptyFeedbackGetsTheScreensMessage() {
		// The count taken first lets the test prove that an empty submit sent nothing to the
		// server.
		int before = TestServer.server.data("feedbacks").size();
		Activity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		feedback.findViewById(R.id.feedback_confirm_btn).performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		assertEquals(before, TestServer.server.data("feedbacks").size());
	}

	@Test
	public void aboutShowsTheVersionName() {
		Activity settings = settings();
		settings.findViewById(R.id.about_layout).performClick();
		Activity about = open(AboutActivity.class, shadowOf(settings).getNextStartedActivity());
		assertEquals("当前版本：1.0", ((TextView) about.findViewById(R.id.app_name_ver_info_tv)).getText().toString());
	}

	@Test
	public void clearCacheEmptiesTheCaches() throws Exception {
		// One file goes in a nested folder under the cache dir and one under the files dir, so the
		// check covers both roots and the removal of a now-empty folder.
		File cached = new File(app().getCacheDir(), "img/a.png");
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		File web = new File(app().getFilesDir(), "webcache/page.db");
		web.getParentFile().mkdirs();
		web.createNewFile();
		settings().findViewById(R.id.clear_cache_layout).performClick();
		assertFalse(cached.exists());
		// The folder must be gone too, not only the file inside it.
		assertFalse(cached.getParentFile().exists());
		assertFalse(web.exists());
		assertEquals("缓存清除成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkVersionPromptsOnlyWhenTheServerHasANewerOne() throws Exception {
		Activity settings = settings();
		settings.findViewById(R.id.update_version_layout).performClick();
		// With the server's versions as they stand, the click gives only the up-to-date toast and
		// no dialog.
		TestServer.waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		JsonObject release = new JsonObject();
		// Version code 2 is what makes this entry newer, and its name 1.1 feeds both the dialog
		// title and the download file name.
		release.addProperty("code", 2);
		release.addProperty("name", "1.1");
		release.addProperty("note", "新增流量统计");
		JsonArray versions = TestServer.server.data("appVersions");
		versions.add(release);
		try {
			settings.findViewById(R.id.update_version_layout).performClick();
			TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("发现新版本：1.1", shadowOf(prompt).getTitle().toString());
			assertEquals("新增流量统计", shadowOf(prompt).getMessage().toString());
			prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The positive button's work is posted, so the main looper must run before the browser
			// intent exists.
			shadowOf(Looper.getMainLooper()).idle();
			Intent browser = shadowOf(settings).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertTrue(browser.getDataString().endsWith("/chekoo/download/chekoo-1.1.apk"));
		} finally {
			// The release is removed even if a check fails, so later tests see the server's
			// original version list.
			versions.remove(release);
		}
	}

	@Test
	public void shareGoesToWeChatMomentsAndItsPageIsServed() throws Exception {
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		// Installing a package under that name lets the share path go ahead; in this environment
		// it ends in the failure toast.
		shadowOf(app().getPackageManager()).installPackage(weChat);
		settings().findViewById(R.id.share_layout).performClick();
		TestServer.waitFor(() -> "分享失败".equals(ShadowToast.getTextOfLatestToast()));

		InputStream in = new URL(Model.WX_SHARE_URL).openStream();
		// The \A delimiter makes Scanner return the whole stream as one token, so the full page is
		// searched.
		String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		assertTrue(page.contains("注册即赠送微清"));
	}

	@Test
	public void logOutClearsTheAccountAndTheLeftMenuShowsIt() {
		TestServer.login(app(), "13800002222");
		// The app's own package is given a one-entry signature array before the home screen is
		// built.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
				new Signature[] { new Signature("0102030405") };
		Activity home = Robolectric.buildActivity(LocationActivity.class).setup().get();
		TextView account = (TextView) home.findViewById(R.id.user_account);
		assertEquals("13800002222", account.getText().toString());

		home.findViewById(R.id.my_about_btn).performClick();
		// Settings is opened from the home screen's menu, so the logout can be seen on that same
		// menu afterwards.
		Activity settings = open(MySettingActivity.class, shadowOf(home).getNextStartedActivity());
		settings.findViewById(R.id.exit_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		SharedPreferences secrecy = app().getSharedPreferences("secrecy", Context.MODE_PRIVATE);
		// Empty strings, not null, are expected: with a null default, a removed key would read
		// back as null, so the keys must have been overwritten.
		assertEquals("", secrecy.getString("account", null));
		assertEquals("", secrecy.getString("accountId", null));
		// The default true means false can only come from a stored false.
		assertFalse(secrecy.getBoolean("isHasCar", true));
		assertTrue(settings.isFinishing());
		// The same TextView read before logout now shows the login prompt, so the menu updated in
		// place.
		assertEquals("点击登陆", account.getText().toString());
	}
}
