package org.cytato.common.ghn.client.proxy;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Configuration for the HTTP proxy.
 * 
 */
@XmlType(name = "config")
public class ProxyConfiguration {

	/**
	 * The port used by the proxy. Default is 9000.
	 */
	@XmlElement
	private int port = Constants.default_port;

	/**
	 * Sets the port.
	 * 
	 * @param port the port
	 */
	public void setPort(int port) {
		// The proxy binds localhost on this port and publishes it to the JVM as http.proxyPort.
		this.port = port;
	}

	/**
	 * Returns the port.
	 * 
	 * @return the port
	 */
	public int port() {
		return port;
	}

}
