/*
 * Stateless static helpers shared by the screens: the push client, server queries, dialogs,
 * toasts, cache clearing and preference writes. The two server queries build a URL from a base
 * constant plus "param=" and URL-encoded JSON. They add a StringRequest to AppContext's single
 * queue under a fixed tag, so a screen can cancel them with cancelPendingRequest. Volley delivers
 * their callbacks on the main thread, where the toasts and dialogs are shown. The crash dialog
 * ends the process through exitApp whichever button is pressed.
 */
package com.pelvovex.app.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.AppManager;
import com.pelvovex.app.Model;
import com.pelvovex.app.ui.base.LoginActivity;
import com.pelvovex.app.ui.base.MainActivity;
import com.pelvovex.chekoo.R;
import com.pelvovex.pn.netty.SendoutThread;
import com.pelvovex.pn.netty.service.MsgHandleService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

/** Static helpers the screens share. */
public class BaseUIHelper {

	/** Starts the push client, which connects and keeps reconnecting. */
	public static void startNetty() {
		// Each call starts a new SendoutThread, so calling it twice starts two.
		new SendoutThread().start();
	}

	/** Registers the customer ({customerId}) with the push server. */
	public static void registerNetty(final JSONObject json) {
		// Runs off the calling thread; the caller is not told whether registration succeeded.
		new Thread() {
			@Override
			public void run() {
				MsgHandleService.doMsgRegister(json);
			}
		}.start();
	}

	/** Asks the server for the customer's cars and keeps in "secrecy" whether he has one. */
	public static void isHasCar(final Context context, String customerId) {
		String url;
		try {
			JSONObject json = new JSONObject().put("customerId", customerId);
			// For customerId "42" the JSON {"customerId":"42"} is appended as
			// %7B%22customerId%22%3A%2242%22%7D. Any failure while building the URL is rethrown
			// unchecked.
			url = Model.GET_CAR_INFO_URL + "param=" + URLEncoder.encode(json.toString(), "utf-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		AppContext.getInstance().addRequest(new StringRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					// A non-empty JSON array means true and "[]" means false; a reply that is not
					// an array lands in the catch and leaves the stored flag unchanged.
					boolean hasCar = new JSONArray(response).length() > 0;
					context.getSharedPreferences("secrecy", Context.MODE_PRIVATE).edit()
							.putBoolean("isHasCar", hasCar).commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			// Network errors are ignored, so "isHasCar" keeps whatever value it had before.
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}), "isHasCar");
	}

	/** 提示信息 */
	public static void toastMessage(Context context, int msg) {
		// msg is a string resource id, not the text itself.
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** 用浏览器打开网址 */
	public static void openBrowser(Context context, String url) {
		try {
			// The catch covers a URL that no installed app can open, which would otherwise end in
			// an uncaught exception.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "无法浏览此网页", Toast.LENGTH_SHORT).show();
		}
	}

	/** 打开系统的无线和网络设置 */
	public static void showInternetSettings(Context context) {
		// Has no catch, so a device without a handler for this settings screen throws here.
		context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}

	/** 清除缓存：缓存目录、网页缓存(CommonWebViewActivity的webcache)和图片缓存 */
	public static void clearAppCache(Context context) {
		clearDir(context.getCacheDir());
		// getExternalCacheDir may return null when external storage is unavailable; clearDir
		// treats a null dir as nothing to clear.
		clearDir(context.getExternalCacheDir());
		clearDir(new File(context.getFilesDir(), "webcache"));
		// The ImageLoader caches are touched only after it has been initialised.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
		}
		// Shown whether or not every delete succeeded, since the results are not checked.
		Toast.makeText(context, "缓存清除成功", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Deletes everything inside dir, depth first, but keeps dir itself. For a plain file listFiles
	 * returns null, so the call returns at once and the caller's delete removes the file. A
	 * directory is emptied first, because delete does not remove a non-empty directory.
	 */
	private static void clearDir(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			clearDir(file);
			file.delete();
		}
	}

	/** 检查更新：服务器上的版本比当前版本新时提示下载，否则提示已是最新版本 */
	public static void showCheckVersion(final Context context, String username) {
		String url;
		try {
			PackageInfo info = AppContext.getInstance().getPackageInfo();
			// Sends the installed versionCode and versionName with the user name, so the server
			// decides whether a newer version exists.
			JSONObject json = new JSONObject().put("versionCode", info.versionCode)
					.put("versionName", info.versionName).put("userName", username);
			url = Model.GET_VERSION_URL + "param=" + URLEncoder.encode(json.toString(), "utf-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		AppContext.getInstance().addRequest(new StringRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					// Only the value "1" counts as a new version (optString also turns a numeric 1
					// into "1"); a missing or other value shows the up-to-date toast.
					if ("1".equals(json.optString("hasNewVersion"))) {
						final String downloadUrl = json.optString("downloadUrl");
						new android.app.AlertDialog.Builder(context)
								.setTitle("发现新版本：" + json.optString("versionName"))
								.setMessage(json.optString("updateLog"))
								.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The download link is opened in a browser; nothing is
										// downloaded by the app itself.
										openBrowser(context, downloadUrl);
									}
								}).setNegativeButton("以后再说", null).show();
					} else {
						Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Every Volley error, not only a timeout, shows the timeout message.
				toastMessage(context, R.string.exception_timeout);
			}
		}), "checkVersion");
	}

	/** 崩溃后提示出错，可把错误报告发出去，然后退出应用 */
	public static void sendAppCrashReport(final Context context, final String crashReport) {
		// Not cancelable, so Back cannot dismiss it and both buttons end the app. Showing a dialog
		// needs an Activity context, not the Application.
		new android.app.AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("应用程序错误").setMessage("很抱歉，应用程序出现错误，即将退出。\n请提交错误报告，我们会尽快修复这个问题！")
				.setCancelable(false)
				.setPositiveButton("提交报告", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("message/rfc822");
						intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " - 错误报告");
						intent.putExtra(Intent.EXTRA_TEXT, crashReport);
						context.startActivity(Intent.createChooser(intent, "发送错误报告"));
						// Runs straight after the chooser has been started; the chosen app gets
						// the report through the intent.
						exitApp(context);
					}
				}).setNegativeButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitApp(context);
					}
				}).show();
	}

	private static void exitApp(Context context) {
		// Finishes the tracked activities first, then kills the process.
		AppManager.getAppManager().exit(context);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/** Whether the activity of that class is at the top of the app's task (in front). */
	public static boolean isForeground(Context context, String className) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for one task only, the most recent.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		// An empty task list or a null top activity gives false. className must be the fully
		// qualified name, as getClassName returns it.
		return !tasks.isEmpty() && tasks.get(0).topActivity != null
				&& className.equals(tasks.get(0).topActivity.getClassName());
	}

	/** Opens the login screen with the given extras (e.g. flag "0"). */
	public static void showLogin(Context context, Bundle bundle) {
		Intent intent = new Intent(context, LoginActivity.class);
		// Unlike showMain, the bundle is passed on without a null check.
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/** Opens the four-tab main screen, with the given extras if any. */
	public static void showMain(Activity activity, Bundle data) {
		Intent intent = new Intent(activity, MainActivity.class);
		// With null data the main screen starts without extras.
		if (data != null) {
			intent.putExtras(data);
		}
		activity.startActivity(intent);
	}

	/** Saves a String under key in the preferences file. */
	public static void setPreference(Context context, String file, String key, String value) {
		// commit writes synchronously; its success result is ignored here.
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** Saves a boolean under key in the preferences file. */
	public static void setPreference(Context context, String file, String key, boolean value) {
		// A key saved here as a boolean replaces a String saved earlier under the same key, and
		// the reverse.
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}
}
