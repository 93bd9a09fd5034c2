package com.pelvovex.app.thread;

import android.os.Handler;

/** GET of the url (a path of the API or a full URL); the result goes to the handler. */
public class HttpGetThread extends HttpThread {
	public HttpGetThread(Handler handler, String url) {
		super(handler, url, "GET", null);
	}
}
