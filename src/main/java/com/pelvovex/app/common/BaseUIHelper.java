package com.pelvovex.app.common;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.pn.netty.SendoutThread;
import com.pelvovex.pn.netty.service.MsgHandleService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

/** Static helpers the screens share. */
public class BaseUIHelper {

	/** Starts the push client, which connects and keeps reconnecting. */
	public static void startNetty() {
		new SendoutThread().start();
	}

	/** Registers the customer ({customerId}) with the push server. */
	public static void registerNetty(final JSONObject json) {
		new Thread() {
			@Override
			public void run() {
				MsgHandleService.doMsgRegister(json);
			}
		}.start();
	}

	/** Asks the server for the customer's cars and keeps in "secrecy" whether he has one. */
	public static void isHasCar(final Context context, String customerId) {
		String url;
		try {
			JSONObject json = new JSONObject().put("customerId", customerId);
			url = Model.GET_CAR_INFO_URL + "param=" + URLEncoder.encode(json.toString(), "utf-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		AppContext.getInstance().addRequest(new StringRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					boolean hasCar = new JSONArray(response).length() > 0;
					context.getSharedPreferences("secrecy", Context.MODE_PRIVATE).edit()
							.putBoolean("isHasCar", hasCar).commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}), "isHasCar");
	}
}
