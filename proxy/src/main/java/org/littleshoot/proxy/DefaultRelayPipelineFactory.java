package org.littleshoot.proxy;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.handler.codec.http.HttpClientCodec;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timeout;
import org.jboss.netty.util.Timer;
import org.jboss.netty.util.TimerTask;

/**
 * Pipeline factory of a connection from the proxy to a server, or to a chained proxy.
 */
public class DefaultRelayPipelineFactory implements ChannelPipelineFactory {

	/**
	 * Makes daemon threads, so that the proxy does not keep the JVM alive.
	 */
	public static final ThreadFactory DAEMON_THREADS = runnable -> {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		return thread;
	};

	/**
	 * Timer of the connections to servers. Stopping it stops its thread; the next timeout starts a
	 * new one, so a proxy that is started again still relays.
	 */
	public static final Timer TIMER = new Timer() {

		private HashedWheelTimer timer;

		@Override
		public synchronized Timeout newTimeout(TimerTask task, long delay, TimeUnit unit) {
			if (timer == null)
				timer = new HashedWheelTimer(DAEMON_THREADS);
			return timer.newTimeout(task, delay, unit);
		}

		@Override
		public synchronized Set<Timeout> stop() {
			Set<Timeout> unexpired = timer == null ? Collections.<Timeout> emptySet() : timer.stop();
			timer = null;
			return unexpired;
		}
	};

	private final String hostAndPort;

	private final Channel browserToProxyChannel;

	private final RelayListener relayListener;

	private final ChannelDownstreamHandler requestFilter;

	private final ChannelUpstreamHandler responseFilter;

	private final ChannelGroup channelGroup;

	/**
	 * Constructs the instance.
	 * 
	 * @param hostAndPort the server as <tt>host:port</tt>
	 * @param browserToProxyChannel the client channel that responses are relayed to
	 * @param relayListener the listener of the relay's events
	 * @param requestFilter handler of the requests sent to the server, or <code>null</code>
	 * @param responseFilter handler of the responses read from the server, or <code>null</code>
	 * @param channelGroup the group that the server channel joins
	 */
	public DefaultRelayPipelineFactory(String hostAndPort, Channel browserToProxyChannel, RelayListener relayListener,
			ChannelDownstreamHandler requestFilter, ChannelUpstreamHandler responseFilter, ChannelGroup channelGroup) {
		this.hostAndPort = hostAndPort;
		this.browserToProxyChannel = browserToProxyChannel;
		this.relayListener = relayListener;
		this.requestFilter = requestFilter;
		this.responseFilter = responseFilter;
		this.channelGroup = channelGroup;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ChannelPipeline getPipeline() {
		// The codec knows which requests were HEAD, whose responses have no body.
		ChannelPipeline pipeline = Channels.pipeline();
		pipeline.addLast("codec", new HttpClientCodec());
		if (requestFilter != null)
			pipeline.addLast("requestFilter", requestFilter);
		if (responseFilter != null)
			pipeline.addLast("responseFilter", responseFilter);
		pipeline.addLast("handler", new HttpRelayingHandler(hostAndPort, browserToProxyChannel, relayListener, channelGroup));
		return pipeline;
	}

}
