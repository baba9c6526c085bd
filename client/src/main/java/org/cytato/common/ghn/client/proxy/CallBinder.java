/*
 * Netty handler that the proxy inserts right after the HTTP decoder. For each decoded request from
 * a local client, it fetches that call's context from CallManager and passes the request to every
 * interceptor before forwarding it upstream. When the client disconnects, it unbinds that context.
 * Calls are keyed by the client's source port, the same local port the socket factory binds on
 * connect.
 */
package org.cytato.common.ghn.client.proxy;

import java.net.InetSocketAddress;
import java.util.Map;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bind outgoing calls.
 * 
 */
public class CallBinder extends SimpleChannelHandler {

	private static Logger log = LoggerFactory.getLogger(CallBinder.class);

	private final CallManager manager;

	public CallBinder(CallManager manager) {

		this.manager = manager;

	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {

		// The proxy sees the client's local port as the remote port, e.g. a client socket on port
		// 51234 is call 51234.
		int id = ((InetSocketAddress) e.getRemoteAddress()).getPort();

		HttpRequest request = (HttpRequest) e.getMessage();

		// A request that already carries the scope header bypasses every interceptor.
		if (request.containsHeader(Constants.scope_header)) {
			log.trace("request already scoped in " + request.getHeader(Constants.scope_header));
			ctx.sendUpstream(e);
			return;
		}

		Map<String, Object> callCtx = null;
		try {
			callCtx = manager.context(id);
		} catch (IllegalStateException ex) {
			// intentionally blank: interceptors receive a null context
		}

		for (CallInterceptor interceptor : manager.interceptors()) {

			try {

				interceptor.onRequest(id, callCtx, request);

			} catch (Throwable t) {

				// A failing interceptor is logged and skipped, so later interceptors still run and
				// the request is still forwarded.
				log.error("interceptor {} could not process call {} ", interceptor.getClass().getSimpleName(), id);

			}
		}

		ctx.sendUpstream(e);

	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {

		int id = ((InetSocketAddress) e.getChannel().getRemoteAddress()).getPort();
		manager.unbindCall(id);

	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {

		log.error("error", e.getCause());

		e.getChannel().close();

	}
}
