package com.pelvovex.pn.netty.service;

import android.util.Log;

import com.puxsoft.core.dto.Response;
import com.puxsoft.core.dto.Service;
import com.puxsoft.core.enums.OperType;

import io.netty.channel.ChannelHandlerContext;

import org.json.JSONObject;

/** The live push channel, and the registration of the customer on it. */
public class MsgHandleService {
	private static final String TAG = "MsgHandleService";

	/** Set by SendoutHandler while the channel is active. */
	public static volatile ChannelHandlerContext channel;

	/**
	 * Registers the customer ({customerId}) on the push channel, so the server can send him his
	 * order notices. The channel becomes active just after the connect completes, so this waits
	 * for it a moment.
	 */
	public static void doMsgRegister(JSONObject json) {
		String customerId = json.optString("customerId");
		for (int i = 0; channel == null && i < 50; i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		ChannelHandlerContext ctx = channel;
		if (ctx == null) {
			Log.d(TAG, "no push channel, customer " + customerId + " not registered");
			return;
		}
		ctx.writeAndFlush(new Response(OperType.REGISTER, new Service(null, customerId, null, null)));
	}
}
