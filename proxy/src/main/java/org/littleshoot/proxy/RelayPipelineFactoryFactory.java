package org.littleshoot.proxy;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipelineFactory;

/**
 * Creates the pipeline factories of connections from the proxy to servers.
 */
public interface RelayPipelineFactoryFactory {

	/**
	 * Returns the pipeline factory of a connection that relays responses to the client.
	 * 
	 * @param hostAndPort the server, or chained proxy, as <tt>host:port</tt>
	 * @param browserToProxyChannel the client channel that responses are relayed to
	 * @param relayListener the listener of the relay's events
	 * @return the pipeline factory
	 */
	ChannelPipelineFactory getRelayPipelineFactory(String hostAndPort, Channel browserToProxyChannel, RelayListener relayListener);

}
