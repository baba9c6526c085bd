package org.cytato.common.ghn.client;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local client container.
 * 
 */
public abstract class ClientContainer {

	private static Logger log = LoggerFactory.getLogger(ClientContainer.class);

	/**
	 * Holds only static state; the private constructor and the abstract modifier prevent
	 * instances.
	 */
	private ClientContainer() {
	}

	/**
	 * Set when a start succeeds and cleared by stop; null while the container is not running.
	 */
	private static ContainerConfiguration configuration;

	/**
	 * Starts a local client container with configuration automatically obtained.
	 * 
	 * @throws RuntimeException if the configuration cannot be obtained or a service cannot be started.
	 */
	public static synchronized void start() throws RuntimeException {
		// The configuration is read again on each call, even when the container is already
		// running.
		start(new ConfigurationProvider().provide());
	}

	/**
	 * Returns the container configuration.
	 * 
	 * @return the configuration, <code>null</code> if the container was not started.
	 */
	public static ContainerConfiguration configuration() {

		return configuration;

	}

	private static boolean isRunning;

	/**
	 * Checks if the container is running.
	 * 
	 * @return <code>true</code> if the container is running, <code>false</code> otherwise.
	 */
	public static synchronized boolean isRunning() {
		return isRunning;
	}

	/**
	 * Starts a local client container with given configuration.
	 * 
	 * @param configuration the configuration
	 * @throws IllegalArgumentException if the given configuration is <code>null</code> or has no services.
	 * @throws RuntimeException if a service cannot be started.
	 */
	public static synchronized void start(ContainerConfiguration configuration) throws IllegalArgumentException, RuntimeException {

		// Arguments are checked before the running check, so a null or empty configuration is
		// rejected even while the container runs.
		if (configuration == null)
			throw new IllegalArgumentException("configuration is null");

		List<ClientService> services = configuration.services();

		if (services == null || services.isEmpty())
			throw new IllegalArgumentException("no client services configured");

		// A second start does nothing: the running configuration is kept and the given one is
		// ignored.
		if (isRunning)
			return;

		ClientContainer.configuration = configuration;

		log.info("starting client container");
		// Set before any service starts because stop(List) returns at once unless the container is
		// marked running, and the rollback below relies on it.
		isRunning = true;
		
		List<ClientService> started = new ArrayList<ClientService>();

		// starting services
		for (ClientService service : configuration.services()) {
			try {
				
				service.start();
				// Only services whose start returned are recorded, so a failure stops just those,
				// clears the state and rethrows.
				started.add(service);
				
			} catch (Throwable t) {
				stop(started);
				throw new RuntimeException(t);
			}
		}

	}

	/**
	 * Stops this client container. Any configured service is also stopped.
	 */
	public static synchronized void stop() {

		if (isRunning)
			stop(configuration.services());

	}

	/**
	 * Stops given services and the local container.
	 * 
	 * @param services the services to stop
	 */
	public synchronized static void stop(List<ClientService> services) {

		if (!isRunning)
			return;

		log.info("stopping client container");

		// Services are stopped in list order.
		for (ClientService service : services) {
			service.stop();
		}

		isRunning = false;

		configuration = null;
	}

}
