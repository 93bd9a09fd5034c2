package com.pelvovex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelvovex.app.bean.base.StaffInfo;
import com.pelvovex.server.ChekooServer;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the server replacement once, in-process on free loopback ports, and points the app's
 * settings at it. Call start() from @BeforeClass, before Model is first read.
 */
public final class TestServer {
	public static ChekooServer server;

	public interface Condition {
		boolean met() throws Exception;
	}

	public static synchronized ChekooServer start() throws Exception {
		if (server == null) {
			server = new ChekooServer(0, 0);
			System.setProperty("chekoo.host", "127.0.0.1:" + server.httpPort());
			System.setProperty("chekoo.netty.host", "127.0.0.1");
			System.setProperty("chekoo.netty.port", String.valueOf(server.push.port()));
		}
		return server;
	}

	/** Runs the main looper until the condition holds (network replies arrive on other threads). */
	public static void waitFor(Condition c) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.met()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	/**
	 * The URLs of the app's Volley requests, each added once its reply has been handed to the app.
	 * Call before the screen asks; wait on it to see that a reply came and left nothing behind.
	 */
	public static java.util.List<String> volleyReplies() throws Exception {
		java.lang.reflect.Field f = AppContext.class.getDeclaredField("mRequestQueue");
		f.setAccessible(true);
		final java.util.List<String> urls = new java.util.concurrent.CopyOnWriteArrayList<String>();
		((com.android.volley.RequestQueue) f.get(AppContext.getInstance()))
				.addRequestFinishedListener((com.android.volley.RequestQueue.RequestFinishedListener<Object>) r -> urls.add(r.getUrl()));
		return urls;
	}

	/**
	 * A customer who has logged in: known to the server, saved in "secrecy" as LoginActivity
	 * saves him, and in the session. Returns his id.
	 */
	public static String login(Context context, String phone) {
		String id;
		synchronized (server) {
			id = String.valueOf(1001 + server.customers.size());
			JsonObject c = new JsonObject();
			c.addProperty("id", id);
			c.addProperty("phone", phone);
			c.addProperty("userName", phone);
			c.add("cars", new JsonArray());
			c.add("addresses", new JsonArray());
			server.customers.put(id, c);
		}
		context.getSharedPreferences("secrecy", Context.MODE_PRIVATE).edit().putString("account", phone)
				.putString("accountId", id).putString("phoneNumber", phone).putBoolean("autoLogin", true).commit();
		StaffInfo staff = new StaffInfo();
		staff.setStaffName(phone);
		staff.setStaffId(id);
		AppContext.getInstance().getSession().setStaffInfo(staff);
		return id;
	}

	/** Universal Image Loader, as the splash sets it up (tests open screens without the splash). */
	public static void imageLoader() {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
		}
	}

	private TestServer() {
	}
}
