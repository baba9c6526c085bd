package org.littleshoot.proxy;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;

/**
 * Creates {@link DefaultRelayPipelineFactory} instances.
 */
public class DefaultRelayPipelineFactoryFactory implements RelayPipelineFactoryFactory {

	private final ChannelDownstreamHandler requestFilter;

	private final ChannelUpstreamHandler responseFilter;

	private final ChannelGroup channelGroup;

	/**
	 * Constructs the instance.
	 * 
	 * @param chainProxyManager the chain proxy manager; the request handler chooses the proxy and
	 *            reports its errors, so relays do not use it
	 * @param requestFilter handler of the requests sent to servers, or <code>null</code>
	 * @param responseFilter handler of the responses read from servers, or <code>null</code>
	 * @param channelGroup the group that every server channel joins
	 */
	public DefaultRelayPipelineFactoryFactory(ChainProxyManager chainProxyManager, ChannelDownstreamHandler requestFilter,
			ChannelUpstreamHandler responseFilter, ChannelGroup channelGroup) {
		this.requestFilter = requestFilter;
		this.responseFilter = responseFilter;
		this.channelGroup = channelGroup;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ChannelPipelineFactory getRelayPipelineFactory(String hostAndPort, Channel browserToProxyChannel, RelayListener relayListener) {
		return new DefaultRelayPipelineFactory(hostAndPort, browserToProxyChannel, relayListener, requestFilter, responseFilter, channelGroup);
	}

}
