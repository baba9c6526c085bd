package org.littleshoot.proxy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioWorkerPool;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;

/**
 * Pipeline factory of the connections that clients open to the proxy.
 */
public class HttpServerPipelineFactory implements ChannelPipelineFactory {

	private final ChannelGroup channelGroup;

	private final ChainProxyManager chainProxyManager;

	private final RelayPipelineFactoryFactory relayPipelineFactoryFactory;

	/**
	 * Factory of the connections from the proxy to servers; its owner releases it.
	 */
	protected final ClientSocketChannelFactory clientSocketChannelFactory;

	/**
	 * Constructs the instance.
	 * 
	 * @param authorizationManager the authorization manager, not used yet
	 * @param channelGroup the group that every accepted channel joins
	 * @param chainProxyManager the chain proxy manager
	 * @param ksm the key store manager, not used yet
	 * @param relayPipelineFactoryFactory the factory of relay pipeline factories
	 */
	public HttpServerPipelineFactory(ProxyAuthorizationManager authorizationManager, ChannelGroup channelGroup,
			ChainProxyManager chainProxyManager, KeyStoreManager ksm, RelayPipelineFactoryFactory relayPipelineFactoryFactory) {
		this.channelGroup = channelGroup;
		this.chainProxyManager = chainProxyManager;
		this.relayPipelineFactoryFactory = relayPipelineFactoryFactory;
		ExecutorService pool = Executors.newCachedThreadPool(DefaultRelayPipelineFactory.DAEMON_THREADS);
		this.clientSocketChannelFactory = new NioClientSocketChannelFactory(pool, 1,
				new NioWorkerPool(pool, Runtime.getRuntime().availableProcessors() * 2), DefaultRelayPipelineFactory.TIMER);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		pipeline.addLast("decoder", new WholeRequestDecoder());
		pipeline.addLast("encoder", new HttpResponseEncoder());
		pipeline.addLast("handler", new HttpRequestHandler(channelGroup, clientSocketChannelFactory, chainProxyManager, relayPipelineFactoryFactory));
		return pipeline;
	}

	/**
	 * Decodes each request whole, body included, however the client sends the body.
	 */
	private static class WholeRequestDecoder extends SimpleChannelUpstreamHandler {

		private final DecoderEmbedder<HttpRequest> decoder = new DecoderEmbedder<HttpRequest>(new HttpRequestDecoder(),
				new HttpChunkAggregator(Integer.MAX_VALUE));

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
			decoder.offer(e.getMessage());
			HttpRequest request;
			while ((request = decoder.poll()) != null)
				Channels.fireMessageReceived(ctx, request, e.getRemoteAddress());
		}
	}

}
