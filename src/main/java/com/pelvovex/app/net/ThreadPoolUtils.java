package com.pelvovex.app.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The pool that runs the app's HTTP threads. */
public class ThreadPoolUtils {
	private static final ExecutorService pool = Executors.newFixedThreadPool(4);

	public static void execute(Runnable runnable) {
		pool.execute(runnable);
	}
}
