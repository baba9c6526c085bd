/*
 * Name of the header that marks a request as scoped, and the proxy's default listening port.
 */
package org.cytato.common.ghn.client.proxy;

/**
 * Constants.
 * 
 */
public class Constants {

	public static final String scope_header = "Cytato-Scope";

	public static final int default_port = 9000;

}
