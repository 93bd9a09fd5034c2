/*
 * Builds the pipeline of each new push socket channel, so SendoutHandler deals only in Java
 * objects.
 */
package com.pelvovex.pn.netty;

import com.pelvovex.pn.netty.handler.SendoutHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;

/** The push channel's pipeline: Java object codec, then SendoutHandler. */
public class SendoutChannelInitializer extends ChannelInitializer<SocketChannel> {
	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		// Inbound bytes pass the decoder and reach SendoutHandler as objects, and the encoder,
		// nearer the head, serializes writes made through the handler's context.
		ch.pipeline().addLast(new ObjectEncoder(),
				new ObjectDecoder(ClassResolvers.cacheDisabled(getClass().getClassLoader())),
				new SendoutHandler());
	}
}
