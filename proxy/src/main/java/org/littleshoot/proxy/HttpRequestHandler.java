/*
 * Handles the requests of one client connection and reuses one server connection per host:port.
 * messageReceived chooses the target, either the chained proxy or the request's own host. It then
 * looks up or creates a RequestChannelFuture in hostsToFutures and writes the request once that
 * connect succeeds; if the connect fails it answers 502. The relay pipeline built for each
 * connection calls back through RelayListener: onChannelAvailable passes on the connect,
 * onRelayHttpResponse counts answers and closes non-keep-alive connections, and
 * onRelayChannelClose forgets the connection. If a server closes while its counter of unanswered
 * requests is above zero, the client connection is closed too.
 */
package org.littleshoot.proxy;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the requests of one client connection: each goes to its server, or to the chained proxy,
 * over one connection per <tt>host:port</tt>, and the relay sends the responses back.
 */
public class HttpRequestHandler extends SimpleChannelUpstreamHandler implements RelayListener {

	private static final Logger LOG = LoggerFactory.getLogger(HttpRequestHandler.class);

	private final ChannelGroup channelGroup;

	private final ClientSocketChannelFactory clientSocketChannelFactory;

	private final ChainProxyManager chainProxyManager;

	private final RelayPipelineFactoryFactory relayPipelineFactoryFactory;

	/**
	 * One future per target host:port, shared by every request to that target; removed when the
	 * connect fails or its channel closes.
	 */
	private final ConcurrentMap<String, RequestChannelFuture> hostsToFutures = new ConcurrentHashMap<String, RequestChannelFuture>();

	/**
	 * Per host:port, the requests written and not yet answered: increased on each write, decreased
	 * for each relayed response.
	 */
	private final ConcurrentMap<String, AtomicInteger> unansweredRequests = new ConcurrentHashMap<String, AtomicInteger>();

	private volatile Channel browserToProxyChannel;

	private final List<InterestOpsListener> interestOpsListeners = new CopyOnWriteArrayList<InterestOpsListener>();

	/**
	 * Constructs the instance.
	 * 
	 * @param channelGroup the group that the client channel joins
	 * @param clientSocketChannelFactory the factory of connections to servers
	 * @param chainProxyManager the chain proxy manager
	 * @param relayPipelineFactoryFactory the factory of relay pipeline factories
	 */
	public HttpRequestHandler(ChannelGroup channelGroup, ClientSocketChannelFactory clientSocketChannelFactory,
			ChainProxyManager chainProxyManager, RelayPipelineFactoryFactory relayPipelineFactoryFactory) {
		this.channelGroup = channelGroup;
		this.clientSocketChannelFactory = clientSocketChannelFactory;
		this.chainProxyManager = chainProxyManager;
		this.relayPipelineFactoryFactory = relayPipelineFactoryFactory;
	}

	@Override
	public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
		browserToProxyChannel = e.getChannel();
		channelGroup.add(browserToProxyChannel);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		final HttpRequest request = (HttpRequest) e.getMessage();
		String chainProxy = chainProxyManager.getChainProxy(request);
		// toDirectRequest rewrites the request line, so it runs only when there is no chained
		// proxy; a chained proxy receives the absolute URI.
		final String hostAndPort = chainProxy != null ? chainProxy : toDirectRequest(request);

		RequestChannelFuture future = hostsToFutures.get(hostAndPort);
		if (future == null) {
			// Registered before the connect, so a request that comes meanwhile waits on it.
			future = RequestChannelFuture.newInstance();
			hostsToFutures.put(hostAndPort, future);
			int colon = hostAndPort.lastIndexOf(':');
			ClientBootstrap bootstrap = new ClientBootstrap(clientSocketChannelFactory);
			bootstrap.setPipelineFactory(relayPipelineFactoryFactory.getRelayPipelineFactory(hostAndPort, browserToProxyChannel, this));
			bootstrap.connect(new InetSocketAddress(hostAndPort.substring(0, colon), Integer.parseInt(hostAndPort.substring(colon + 1))));
		}
		// Every request to this target waits on the same future, so a request that arrives during
		// the connect is sent once the connect succeeds.
		future.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture connected) {
				if (connected.isSuccess()) {
					// Counted before the write, so the entry exists and is positive by the time
					// onRelayHttpResponse decrements it.
					unansweredRequests.computeIfAbsent(hostAndPort, key -> new AtomicInteger()).incrementAndGet();
					connected.getChannel().write(request);
					return;
				}
				LOG.info("could not connect to {}: {}", hostAndPort, connected.getCause().toString());
				// Removed only while still mapped to the failed future, so the next request to
				// this target starts a new connect.
				hostsToFutures.remove(hostAndPort, connected);
				if (hostAndPort.equals(chainProxy))
					chainProxyManager.onCommunicationError(hostAndPort);
				HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_GATEWAY);
				// A zero Content-Length lets the client read the 502 with an empty body.
				HttpHeaders.setContentLength(response, 0);
				browserToProxyChannel.write(response);
			}
		});
	}

	/**
	 * Turns the request line into path form and returns the request's server.
	 * 
	 * @return the server as <tt>host:port</tt>, from the absolute URI, else the Host header
	 */
	private static String toDirectRequest(HttpRequest request) {
		String uri = request.getUri();
		String hostAndPort = request.getHeader(HttpHeaders.Names.HOST);
		int scheme = uri.indexOf("://");
		if (scheme >= 0) {
			int path = uri.indexOf('/', scheme + 3);
			hostAndPort = path < 0 ? uri.substring(scheme + 3) : uri.substring(scheme + 3, path);
			request.setUri(path < 0 ? "/" : uri.substring(path));
		}
		// There is no port when the last colon is absent or comes before the last ']'. So h gives
		// h:80, [::1] gives [::1]:80, and [::1]:8080 is kept.
		if (hostAndPort.lastIndexOf(':') <= hostAndPort.lastIndexOf(']'))
			hostAndPort += ":80";
		return hostAndPort;
	}

	@Override
	public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
		boolean writable = e.getChannel().isWritable();
		for (InterestOpsListener listener : interestOpsListeners)
			listener.clientChannelWritable(writable);
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		// Closing the client connection closes each server connection opened for it.
		for (RequestChannelFuture future : hostsToFutures.values()) {
			if (future.isSuccess())
				future.getChannel().close();
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		LOG.debug("client connection failed", e.getCause());
		e.getChannel().close();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onChannelAvailable(String hostAndPort, ChannelFuture future) {
		// Passes the relay's connect future to the future registered for this target in
		// messageReceived. The entry must exist, since it is put before the connect starts.
		hostsToFutures.get(hostAndPort).setParentFuture(future);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRelayHttpResponse(Channel channel, String hostAndPort, HttpRequest request, int responseLength) {
		LOG.debug("relayed {} bytes from {}", responseLength, hostAndPort);
		unansweredRequests.get(hostAndPort).decrementAndGet();
		// Without keep-alive, an empty buffer is written and the server connection is closed once
		// that write completes.
		if (!HttpHeaders.isKeepAlive(request))
			channel.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRelayChannelClose(Channel channel, String hostAndPort, int targetPort, boolean closedByClient, boolean closedByServer) {
		RequestChannelFuture future = hostsToFutures.get(hostAndPort);
		// A close of a channel that is no longer the current one for this target is ignored, so a
		// newer connection's entry survives.
		if (future == null || !future.isSuccess() || future.getChannel() != channel)
			return;
		hostsToFutures.remove(hostAndPort);
		AtomicInteger unanswered = unansweredRequests.remove(hostAndPort);
		// A response that was cut short can't be completed: the client learns it from the close.
		if (unanswered != null && unanswered.get() > 0) {
			LOG.debug("{} closed before answering", hostAndPort);
			browserToProxyChannel.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addInterestOpsListener(InterestOpsListener listener) {
		// Each relay registers here when its channel opens, so writability changes of the client
		// reach every server connection of this client.
		interestOpsListeners.add(listener);
	}

}
