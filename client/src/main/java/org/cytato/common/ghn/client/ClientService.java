package org.cytato.common.ghn.client;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 
 * Interface for services running in the client container.
 * Services are bound to configuration through {@link ClientServiceAdapter}.
 * 
 */
@XmlJavaTypeAdapter(ClientServiceAdapter.class)
public interface ClientService {

	/**
	 * Gets the service name.
	 * 
	 * @return the name
	 */
	String name();

	/**
	 * Starts the service. This method is invoked by the container, so implementations
	 * must return as soon as a starting thread is dispatched.
	 */
	public void start() throws RuntimeException;

	/**
	 * Stops the service. This method is invoked by the container, so implementations
	 * must return as soon as a stopping thread is dispatched.
	 */
	public void stop();

}
