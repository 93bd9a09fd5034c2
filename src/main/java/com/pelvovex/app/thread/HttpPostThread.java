package com.pelvovex.app.thread;

import android.os.Handler;

/** POST of the JSON text as form field "param"; the result goes to the handler. */
public class HttpPostThread extends HttpThread {
	public HttpPostThread(Handler handler, String url, String json, String extra) {
		super(handler, url, "POST", json);
	}
}
