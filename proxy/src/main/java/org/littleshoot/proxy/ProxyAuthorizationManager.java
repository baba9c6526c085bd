package org.littleshoot.proxy;

/**
 * Authorizes the clients of the proxy. The proxy is given none, so it has no members yet.
 */
public interface ProxyAuthorizationManager {
}
