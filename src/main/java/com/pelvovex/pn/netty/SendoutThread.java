/*
 * Keeps trying to open a Netty TCP connection to the push server until MsgHandleService.channel is
 * set. Each attempt in connect builds a fresh event loop group and bootstrap. On success it
 * registers the logged-in staff id, then blocks until the connection closes. SendoutHandler sets
 * that shared channel when a connection becomes active and clears it on close, which keeps the
 * retry loop going.
 */
package com.pelvovex.pn.netty;

import android.util.Log;

import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.common.BaseUIHelper;
import com.pelvovex.pn.netty.service.MsgHandleService;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class SendoutThread extends Thread {

	private static final String TAG = "SendoutHandler";

	public SendoutThread() {
	}

	@Override
	public void run() {
		while (MsgHandleService.channel == null) {
			try {
				String addr = "203.0.113.10:22080";
				if (addr == null) {
					Log.d(TAG, " 读取服务配置数据出问题，请检查................");
				}

				connect(Model.NETTY_HOST, Model.NETTY_PORT);
				// After a connection ends or fails, the thread waits 20 seconds before checking
				// the channel again. An exception skips this wait, so the next attempt starts at
				// once.
				sleep(20 * 1000);

				Log.d(TAG, "客户端初始化成功...............");
			} catch (Exception e) {
				Log.d(TAG, "客户端启动失败,请检查............." + e.getMessage(), e);
			}

		}
	}

	public void connect(String inetHost, int inetPort) throws Exception {
		EventLoopGroup group = new NioEventLoopGroup();
		try {
			Bootstrap b = new Bootstrap();
			b.group(group);
			b.channel(NioSocketChannel.class);
			b.option(ChannelOption.TCP_NODELAY, true);
			b.option(ChannelOption.ALLOW_HALF_CLOSURE, true);
			b.handler(new SendoutChannelInitializer());

			// 连接服务端
			ChannelFuture f = b.connect(inetHost, inetPort);
			// await blocks until the connect attempt finishes either way, so isSuccess below
			// reflects its final outcome.
			f.await();

			if (f.isSuccess()) {
				String userId = AppContext.getInstance().getSession().getStaffInfo().getStaffId();
				// Registration is sent only for a non-empty staff id; otherwise the connection
				// stays open unregistered until it closes.
				if(userId != null && !userId.equals("")){
					JSONObject params = new JSONObject();
					try {
						params.put("customerId", userId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					BaseUIHelper.registerNetty(params);
				}
				// Wait until the connection is closed.
				f.channel().closeFuture().sync();
			}
		} finally {
			// Shutting down the group in finally releases each attempt's event loop threads,
			// whether the attempt connected, failed or threw.
			group.shutdownGracefully();
		}
	}
}
