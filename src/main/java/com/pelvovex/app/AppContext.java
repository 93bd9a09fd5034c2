/*
 * Sets up process-wide services when the application starts: a static instance, the version name,
 * one EbizDB helper and one Volley RequestQueue. onCreate fills these in a fixed order, so
 * getInstance() and ebizDB read null until it has run. The same start registers a once-a-minute
 * receiver that adds the app's network bytes to today's row in EbizDB. Once the month's sum passes
 * a quota kept in preferences, that receiver opens FlowOverUsedActivity. The class also holds the
 * shared Session and the pending PaymentBean, and can store one location fix on request.
 */
package com.pelvovex.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.TrafficStats;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pelvovex.app.bean.PaymentBean;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.common.AppHelper;
import com.pelvovex.app.db.EbizDB;
import com.pelvovex.app.ui.base.FlowOverUsedActivity;
import com.pelvovex.app.util.DateUtils;


/**
 * The application: one Volley queue, the session, the local database and the crash handler.
 */
public class AppContext extends Application {

	private static AppContext instance;
	public static String versionName;
	/**
	 * Shared by the whole process; checkFlowCount writes the daily traffic rows through it.
	 */
	public static EbizDB ebizDB;

	private RequestQueue mRequestQueue;
	private final Session session = new Session();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Installed before the remaining setup, so an exception thrown later in onCreate also
		// reaches this handler.
		Thread.setDefaultUncaughtExceptionHandler(AppException.getAppExceptionHandler());
		// getPackageInfo turns a missing package into an IllegalStateException, which would then
		// go to the handler installed above.
		versionName = getPackageInfo().versionName;
		// Must exist before initCheckFlowCountReceiver, because its first checkFlowCount call
		// writes to the database straight away.
		ebizDB = new EbizDB(this);
		// The one queue behind addRequest and cancelPendingRequest; a request added before
		// onCreate would fail on a null queue.
		mRequestQueue = Volley.newRequestQueue(this);
		initCheckFlowCountReceiver();
	}

	public static AppContext getInstance() {
		return instance;
	}

	/**
	 * The tag groups requests for cancelPendingRequest; BaseUIHelper tags its calls "isHasCar" and
	 * "checkVersion".
	 */
	public <T> void addRequest(Request<T> request, String tag) {
		request.setTag(tag);
		mRequestQueue.add(request);
	}

	public void cancelPendingRequest(Object tag) {
		mRequestQueue.cancelAll(tag);
	}

	/**
	 * The Session reference is final, so callers change its contents and never replace the object.
	 */
	public Session getSession() {
		return session;
	}

	/** The order of a WeChat payment under way, read back when WeChat answers. */
	private PaymentBean paymentBean;

	public PaymentBean getPaymentBean() {
		return paymentBean;
	}

	public void setPaymentBean(PaymentBean paymentBean) {
		this.paymentBean = paymentBean;
	}

	/** Locates the device once and keeps the fix under "uploadlocation" for the screens that read it. */
	public void openLocationTask() {
		final LocationManagerProxy proxy = LocationManagerProxy.getInstance(this);
		// Uses provider "lbs", with at most one update per 5000 ms and 10 m. The listener removes
		// itself after the first AMap fix, so each call stores one fix.
		proxy.requestLocationUpdates("lbs", 5000, 10, new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation location) {
				getSharedPreferences("uploadlocation", MODE_PRIVATE).edit()
						.putString("Location_longitude", String.valueOf(location.getLongitude()))
						.putString("Location_latitude", String.valueOf(location.getLatitude())).commit();
				proxy.removeUpdates(this);
			}

			@Override
			public void onLocationChanged(Location location) {
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		});
	}

	public PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Created and registered once; later calls of initCheckFlowCountReceiver reuse it.
	 */
	private BroadcastReceiver flowCountReceiver;
	/**
	 * Keeps the over-quota screen from opening again on every tick; only
	 * initCheckFlowCountReceiver clears it.
	 */
	private boolean flowOverUsedShown;

	/**
	 * 流量统计：每分钟把本应用新用的流量记到当天，当月用量超出设置的流量(FlowCountActivity)时打开提示界面
	 */
	public void initCheckFlowCountReceiver() {
		if (flowCountReceiver == null) {
			flowCountReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					checkFlowCount();
				}
			};
			// ACTION_TIME_TICK arrives every minute and is delivered only to receivers registered
			// in code like this one.
			registerReceiver(flowCountReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		}
		flowOverUsedShown = false;
		// Runs the check at once instead of waiting up to a minute for the first tick.
		checkFlowCount();
	}

	/**
	 * Adds the bytes used since the last check to today's row, then compares the month's sum with
	 * the quota. Example: a stored FlowCountLast of 5,000,000 and a total of 5,300,000 add
	 * 300,000. After a reboot, a total of 200,000 is below the stored value, so all 200,000 are
	 * added. On the first run FlowCountLast is 0, so the whole total since boot is counted.
	 */
	private void checkFlowCount() {
		SharedPreferences settings = getSharedPreferences("FlowCountInfos", MODE_PRIVATE);
		int uid = AppHelper.getUid(this);
		long rx = TrafficStats.getUidRxBytes(uid);
		long tx = TrafficStats.getUidTxBytes(uid);
		// When either counter is unsupported nothing is added, but the quota check below still
		// runs on the rows already stored.
		if (rx != TrafficStats.UNSUPPORTED && tx != TrafficStats.UNSUPPORTED) {
			// the counters run from boot: a smaller total means a reboot
			long total = rx + tx;
			long last = settings.getLong("FlowCountLast", 0);
			ebizDB.addAppFlowCount(DateUtils.getCurrentDateStr("yyyyMMdd"), total >= last ? total - last : total);
			settings.edit().putLong("FlowCountLast", total).commit();
		}
		String flowMonth = settings.getString("FlowCountMonth", "");
		// The quota is a whole number of megabytes followed by M, such as "500M"; the empty
		// default or any other text ends the check.
		if (!flowMonth.matches("\\d+M")) {
			return;
		}
		// "500M" gives 500 × 1024 × 1024 = 524,288,000 bytes.
		long quota = Long.parseLong(flowMonth.substring(0, flowMonth.length() - 1)) * 1024 * 1024;
		Long used = ebizDB.getAppFlowMonthCount(DateUtils.getCurrentMonthFirstDay("yyyyMMdd"),
				DateUtils.getCurrentMonthLastDay("yyyyMMdd"));
		if (used != null && used > quota && !flowOverUsedShown) {
			flowOverUsedShown = true;
			Intent intent = new Intent(this, FlowOverUsedActivity.class);
			// Needed because the activity is started from the Application context, not from an
			// activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
}
