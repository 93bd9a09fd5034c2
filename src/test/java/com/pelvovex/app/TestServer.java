package com.pelvovex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvovex.server.ChekooServer;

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

	private TestServer() {
	}
}
