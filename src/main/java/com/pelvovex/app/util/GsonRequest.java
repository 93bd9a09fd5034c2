/*
 * Runs an HTTP GET through Volley and turns the JSON body into an instance of the given class with
 * Gson. On success the listener gets the object; any parsing failure goes to the error listener.
 */
package com.pelvovex.app.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

/** A GET whose JSON reply Gson turns into a T. */
public class GsonRequest<T> extends Request<T> {
	private final Gson gson = new Gson();
	private final Class<T> clazz;
	private final Response.Listener<T> listener;

	public GsonRequest(String url, Class<T> clazz, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.clazz = clazz;
		this.listener = listener;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// The body is decoded as UTF-8 whatever charset the response headers name.
			String json = new String(response.data, "UTF-8");
			// The cache headers of the response set how long Volley may reuse this parsed result.
			return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// Any failure, whether in decoding or in Gson, becomes a ParseError, so the error
			// listener is called instead of the success listener.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		listener.onResponse(response);
	}
}
