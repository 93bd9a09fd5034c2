/*
 * Runs one HTTP request on a pool thread and reports the outcome to the caller's Handler as a
 * single Message. The constructor turns an API path into a full URL and keeps the method and
 * optional form body. run() opens the connection, sends the body if one is set, and maps the
 * response code. That code becomes the message's what, with the body text as obj only on 200. The
 * caller's handleMessage is the only place the result arrives.
 */
package com.pelvovex.app.thread;

import android.os.Handler;
import android.os.Message;

import com.pelvovex.app.Model;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One HTTP call whose outcome goes to the handler: what 200 with the body, 404, or 100 for a
 * time-out or any other failure.
 */
abstract class HttpThread implements Runnable {
	private final Handler handler;
	private final String url;
	private final String method;
	private final String body;

	HttpThread(Handler handler, String url, String method, String body) {
		this.handler = handler;
		// Any URL starting with "http" (including "https") is used as given; anything else is
		// appended to Model.URL_API_HOST, so "/series" becomes that host followed by "/series".
		this.url = url.startsWith("http") ? url : Model.URL_API_HOST + url;
		this.method = method;
		this.body = body;
	}

	@Override
	public void run() {
		// The message is obtained from the handler so it already targets it; every path below ends
		// in exactly one sendMessage.
		Message msg = handler.obtainMessage();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod(method);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				// The body is sent form-encoded as one field, so {"a":1} goes out as
				// param=%7B%22a%22%3A1%7D.
				out.write(("param=" + URLEncoder.encode(body, "UTF-8")).getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			if (code == 200) {
				msg.what = 200;
				msg.obj = read(conn.getInputStream());
			} else {
				// Only 404 keeps its own code; every other non-200 status is folded into 100, the
				// same value a time-out or exception gives.
				msg.what = code == 404 ? 404 : 100;
			}
			conn.disconnect();
		} catch (Exception e) {
			msg.what = 100;
		}
		handler.sendMessage(msg);
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// A blocking read returns at least one byte or -1 at end of stream, so the loop stops only
		// at the end of the body.
		for (int n; (n = in.read(b)) > 0;) {
			bo.write(b, 0, n);
		}
		in.close();
		return bo.toString("UTF-8");
	}
}
