package org.cytato.common.ghn.client;

/**
 * Constants.
 * 
 */
public class Constants {
	
	/**
	 * Name of the client container configuration file. 
	 */
	public static final String configuration_file = "client-config.xml";
	
	/**
	 * Name of the system property storing the location of the container configuration file.
	 */
	public static final String configuration_property = "client.configuration";
	
	/**
	 * Name of the marker file used to locate client services on the classpath.
	 */
	public static final String service_marker_file = "META-INF/clientservice";

}
