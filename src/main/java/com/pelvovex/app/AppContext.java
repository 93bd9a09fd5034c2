package com.pelvovex.app;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pelvovex.app.bean.PaymentBean;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.db.EbizDB;

/**
 * The application: one Volley queue, the session, the local database and the crash handler.
 */
public class AppContext extends Application {

	private static AppContext instance;
	public static String versionName;
	public static EbizDB ebizDB;

	private RequestQueue mRequestQueue;
	private final Session session = new Session();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		versionName = getPackageInfo().versionName;
		ebizDB = new EbizDB(this);
		mRequestQueue = Volley.newRequestQueue(this);
	}

	public static AppContext getInstance() {
		return instance;
	}

	public <T> void addRequest(Request<T> request, String tag) {
		request.setTag(tag);
		mRequestQueue.add(request);
	}

	public void cancelPendingRequest(Object tag) {
		mRequestQueue.cancelAll(tag);
	}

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

	public PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
