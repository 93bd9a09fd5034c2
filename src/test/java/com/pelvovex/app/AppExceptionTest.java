/*
 * Checks AppException in both roles the app gives it. As the default handler for uncaught
 * exceptions, it writes the trace to a log file and shows a report dialog; confirming that dialog
 * ends the process and offers a prefilled mail. As a carrier of one error type, its makeToast
 * shows a fitting message. The in-process server is started once for the class.
 */
package com.pelvovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;

import com.pelvovex.app.ui.base.AboutActivity;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AppExceptionTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Starting the server also sets the host properties the app reads, so it must run before
		// any activity is built.
		TestServer.start();
	}

	@Test
	public void uncaughtExceptionIsLoggedAndReported() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity front = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// By this point AppException is installed as the default uncaught-exception handler, and
		// the assertion checks that before the handler is used.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof AppException);

		// Calling the handler directly, instead of throwing, keeps the test thread alive while the
		// crash path runs.
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		String log = new String(Files.readAllBytes(new File(BaseConstants.BaseFolder.LOGS_FOLDER, AppException.ERROR_LOG)
				.toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("java.lang.IllegalStateException: boom"));

		// The report dialog appears later on the main looper, so the test waits for it while
		// running that looper.
		TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("应用程序错误", shadowOf(report).getTitle().toString());
		report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
		// The positive button starts a chooser whose EXTRA_INTENT holds the send intent that
		// carries the report.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Version: 1.0(1)\n"));
		assertTrue(text, text.contains("Exception: boom\n"));
		assertTrue(front.isFinishing());
	}

	@Test
	public void eachErrorTypeShowsItsDialog() {
		Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Each row pairs an exception from a factory with the message its dialog must show.
		// ConnectException and SocketException are IOException subclasses, so these rows check
		// that io and network tell them apart from a plain IOException, and that io with a cause
		// outside IO falls through to the runtime-error text.
		Object[][] cases = {
				{ AppException.http(404), "网络异常，错误码：404" },
				{ AppException.network(new IOException()), "网络异常，请稍后重试" },
				{ AppException.network(new SocketException()), "网络异常，读取数据超时" },
				{ AppException.io(new ConnectException()), "网络连接失败，请检查网络设置" },
				{ AppException.io(new IOException()), "文件读写异常" },
				{ AppException.json(new JSONException("bad")), "数据解析异常" },
				{ AppException.io(new IllegalArgumentException()), "应用程序运行时异常" } };
		for (Object[] c : cases) {
			((AppException) c[0]).makeToast(activity);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("提示", shadowOf(dialog).getTitle().toString());
			assertEquals(c[1], shadowOf(dialog).getMessage().toString());
			dialog.dismiss();
		}
	}
}
