/*
 * Stand-in for the app's push server (netty 5, object codec as SendoutChannelInitializer): keeps
 * each registered customer's channel, answers pings and sends T2C order notices.
 */
package com.pelvovex.server;

import com.puxsoft.core.dto.HeartbeatPingMsg;
import com.puxsoft.core.dto.HeartbeatPongMsg;
import com.puxsoft.core.dto.Response;
import com.puxsoft.core.dto.Service;
import com.puxsoft.core.enums.OperType;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PushServer {
	private final EventLoopGroup group = new NioEventLoopGroup(2);
	private final Channel server;
	private final Map<String, Channel> customers = new ConcurrentHashMap<String, Channel>();
	/** Pongs received from the app. */
	public final AtomicInteger pongs = new AtomicInteger();

	public PushServer(int port) throws InterruptedException {
		ServerBootstrap b = new ServerBootstrap();
		b.group(group).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) {
				ch.pipeline().addLast(new ObjectEncoder(),
						new ObjectDecoder(ClassResolvers.cacheDisabled(PushServer.class.getClassLoader())),
						new ChannelHandlerAdapter() {
							@Override
							public void channelRead(ChannelHandlerContext ctx, Object msg) {
								if (msg instanceof HeartbeatPingMsg) {
									HeartbeatPongMsg pong = new HeartbeatPongMsg();
									pong.setOper(OperType.PONG);
									pong.setMsg("0");
									ctx.writeAndFlush(pong);
								} else if (msg instanceof HeartbeatPongMsg) {
									pongs.incrementAndGet();
								} else if (msg instanceof Response && ((Response) msg).getOper() == OperType.REGISTER) {
									String customer = ((Response) msg).getService().getCustomer();
									customers.put(customer, ctx.channel());
									ChekooServer.log("push: customer " + customer + " registered");
								}
							}
						});
			}
		});
		server = b.bind(new InetSocketAddress("127.0.0.1", port)).sync().channel();
	}

	public int port() {
		return ((InetSocketAddress) server.localAddress()).getPort();
	}

	public boolean isRegistered(String customerId) {
		Channel c = customers.get(customerId);
		return c != null && c.isActive();
	}

	/** Sends a heartbeat ping to the customer's app; its pong is counted in pongs. */
	public boolean ping(String customerId) {
		Channel c = customers.get(customerId);
		if (c == null || !c.isActive()) return false;
		c.writeAndFlush(new HeartbeatPingMsg());
		return true;
	}

	/** Tells the customer's app that one of his orders changed state (a T2C response). */
	public boolean sendOrderState(String customerId, String orderId, String orderClass, String msg) {
		Channel c = customers.get(customerId);
		if (c == null || !c.isActive()) return false;
		c.writeAndFlush(new Response(OperType.T2C, new Service(orderId, customerId, orderClass, msg)));
		ChekooServer.log("push: T2C order " + orderId + " to " + customerId + ": " + msg);
		return true;
	}

	public void stop() {
		server.close();
		group.shutdownGracefully();
	}
}
