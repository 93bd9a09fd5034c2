package com.pelvovex.app.thread;

import android.os.Handler;

/** PUT of the url (its query carries the data); the result goes to the handler. */
public class HttpPutThread extends HttpThread {
	public HttpPutThread(Handler handler, String url) {
		super(handler, url, "PUT", null);
	}
}
