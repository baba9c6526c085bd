package org.cytato.common.ghn.client.launchers;

import org.cytato.common.ghn.client.ClientContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java shell launcher for the local client container. Use this class with the
 * <code>-javaagent</code> option to install the client container in the local JVM.
 * 
 */
public class ShellLauncher {

	private static Logger log = LoggerFactory.getLogger(ShellLauncher.class);

	/**
	 * Agent entry point. Any failure is only logged so that it cannot abort JVM startup.
	 */
	public static void premain(String agentArgs) {

		try {
			ClientContainer.start();
		} catch (Throwable t) {
			log.error("could not start the client container and its services", t);
		}

		// Registered even when start failed, since stopping a container that is not running does
		// nothing.
		Runtime.getRuntime().addShutdownHook(new Thread() {

			@Override
			public void run() {
				
				try {
					ClientContainer.stop();
				} catch (Throwable t) {
					log.warn("could not stop the client container and its services", t);
				}
			}

		});

	}

}
