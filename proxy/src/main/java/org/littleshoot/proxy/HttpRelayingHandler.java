/*
 * Relays one server connection's responses to the client channel and reports relay events to the
 * RelayListener. Requests written to the server are queued in writeRequested. Each completed
 * response is then paired with the oldest queued request when it is reported. A completed response
 * is either a full response or the last chunk of a chunked one. The listener also carries
 * back-pressure: when the client channel's writability changes, reading from the server channel is
 * suspended or resumed.
 */
package org.littleshoot.proxy;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relays the responses of one server connection to the client channel.
 */
public class HttpRelayingHandler extends SimpleChannelHandler implements InterestOpsListener {

	private static final Logger LOG = LoggerFactory.getLogger(HttpRelayingHandler.class);

	private final String hostAndPort;

	private final Channel browserToProxyChannel;

	private final RelayListener relayListener;

	private final ChannelGroup channelGroup;

	/**
	 * Requests sent to the server and not yet answered, in the order the server answers them.
	 */
	private final Queue<HttpRequest> requests = new ConcurrentLinkedQueue<HttpRequest>();

	/**
	 * Set in channelOpen; clientChannelWritable needs it set before it can act.
	 */
	private volatile Channel serverChannel;

	/**
	 * Byte count of the response being relayed: reset by each response head, then increased by
	 * each chunk.
	 */
	private int responseLength;

	/**
	 * Constructs the instance.
	 * 
	 * @param hostAndPort the server as <tt>host:port</tt>
	 * @param browserToProxyChannel the client channel that responses are relayed to
	 * @param relayListener the listener of the relay's events
	 * @param channelGroup the group that the server channel joins
	 */
	public HttpRelayingHandler(String hostAndPort, Channel browserToProxyChannel, RelayListener relayListener, ChannelGroup channelGroup) {
		this.hostAndPort = hostAndPort;
		this.browserToProxyChannel = browserToProxyChannel;
		this.relayListener = relayListener;
		this.channelGroup = channelGroup;
	}

	@Override
	public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
		serverChannel = e.getChannel();
		channelGroup.add(serverChannel);
		relayListener.addInterestOpsListener(this);
	}

	@Override
	public void connectRequested(ChannelHandlerContext ctx, ChannelStateEvent e) {
		// The listener gets the connect future before the connect goes downstream, so the request
		// handler's waiting future can follow it.
		relayListener.onChannelAvailable(hostAndPort, e.getFuture());
		ctx.sendDownstream(e);
	}

	@Override
	public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) {
		if (e.getMessage() instanceof HttpRequest)
			requests.add((HttpRequest) e.getMessage());
		ctx.sendDownstream(e);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		Object message = e.getMessage();
		boolean complete;
		if (message instanceof HttpResponse) {
			HttpResponse response = (HttpResponse) message;
			// Example: a chunked response whose head carries 0 bytes, followed by chunks of 10 and
			// 5 bytes and an empty last chunk, is reported with responseLength 15.
			responseLength = response.getContent().readableBytes();
			complete = !response.isChunked();
		} else {
			HttpChunk chunk = (HttpChunk) message;
			responseLength += chunk.getContent().readableBytes();
			complete = chunk.isLast();
		}
		// Each part goes to the client as it arrives; only a complete response takes a request off
		// the queue.
		browserToProxyChannel.write(message);
		if (complete)
			relayListener.onRelayHttpResponse(browserToProxyChannel, hostAndPort, requests.poll(), responseLength);
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		// The port is the text after the last colon, so host:8080 gives 8080.
		int targetPort = Integer.parseInt(hostAndPort.substring(hostAndPort.lastIndexOf(':') + 1));
		// If the client channel is already closed, the close is counted as the client's; otherwise
		// it is counted as the server's.
		boolean closedByClient = !browserToProxyChannel.isOpen();
		relayListener.onRelayChannelClose(e.getChannel(), hostAndPort, targetPort, closedByClient, !closedByClient);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		LOG.debug("relay to {} failed", hostAndPort, e.getCause());
		e.getChannel().close();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clientChannelWritable(boolean writable) {
		// Stops reading from the server while the client channel can't take more, so responses
		// don't build up in memory.
		if (serverChannel.isOpen())
			serverChannel.setReadable(writable);
	}

}
