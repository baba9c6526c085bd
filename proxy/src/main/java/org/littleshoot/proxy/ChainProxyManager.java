package org.littleshoot.proxy;

import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Chooses the proxy, if any, that a request is relayed through.
 */
public interface ChainProxyManager {

	/**
	 * Returns the proxy to relay the request through.
	 * 
	 * @param httpRequest the request
	 * @return the proxy as <tt>host:port</tt>, <code>null</code> to connect to the request's host
	 */
	String getChainProxy(HttpRequest httpRequest);

	/**
	 * Notification that the chained proxy could not be reached.
	 * 
	 * @param hostAndPort the proxy as <tt>host:port</tt>
	 */
	void onCommunicationError(String hostAndPort);

}
