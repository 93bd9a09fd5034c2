/*
 * Netty handler for the push connection that publishes its context through
 * MsgHandleService.channel while active and clears it on close. Heartbeat pings are answered with
 * a pong and pongs are ignored. Response messages whose operation is T2C go to
 * LocationActivity.pushData, and anything else is only logged.
 */
package com.pelvovex.pn.netty.handler;

import android.util.Log;

import com.pelvovex.app.ui.base.LocationActivity;
import com.pelvovex.pn.netty.service.MsgHandleService;
import com.puxsoft.core.dto.HeartbeatPingMsg;
import com.puxsoft.core.dto.HeartbeatPongMsg;
import com.puxsoft.core.dto.Response;
import com.puxsoft.core.enums.OperType;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

public class SendoutHandler extends ChannelHandlerAdapter {
	private static final String TAG = "SendoutHandler";

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		MsgHandleService.channel = ctx;
		Log.d(TAG, "通道建立: " + ctx);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// Clearing the field lets SendoutThread's loop, which repeats while it is null, start a
		// new connection after its wait.
		MsgHandleService.channel = null;
		Log.d(TAG, "客户端与服务端通道-关闭：" + ctx.channel().localAddress()
				+ "channelInactive");
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg)
			throws Exception {
		Log.d(TAG, ctx.channel().id() + ":======================= " + msg);
		if(msg instanceof HeartbeatPongMsg){
			// heartbeat reply, nothing to do
		}else{
			if(msg instanceof HeartbeatPingMsg){
				HeartbeatPongMsg hMsg = new HeartbeatPongMsg();
				hMsg.setOper(OperType.PONG);
				hMsg.setMsg("0");
				
				// writeAndFlush sends the pong immediately instead of relying on the flush in
				// channelReadComplete.
				ctx.channel().writeAndFlush(hMsg);
			}
			if(msg instanceof Response){
				Response response = (Response)msg;
				switch (response.getOper()) {
				case T2C:
					// The whole message object is forwarded unchanged, not just the Response view
					// of it.
					LocationActivity.pushData(msg);
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		ctx.flush();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		// Close the connection when an exception is raised.
		ctx.close();
		// Closing the context closes the channel, which leads to channelInactive clearing the
		// shared channel.
		Log.d(TAG, "异常关闭:" + cause.getMessage(), cause);
	}

}
