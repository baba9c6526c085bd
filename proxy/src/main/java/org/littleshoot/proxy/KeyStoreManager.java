package org.littleshoot.proxy;

/**
 * Provides the keys of a proxy that serves TLS. The proxy is given none, so it has no members yet.
 */
public interface KeyStoreManager {
}
