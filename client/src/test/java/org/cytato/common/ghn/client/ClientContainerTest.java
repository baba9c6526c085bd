/*
 * Tests the lifecycle of ClientContainer: starting from a configuration file named by a system
 * property, refusing a missing file or an empty service list, and undoing a partial start. The
 * inner Recorded service logs each start and stop call into events, so the order of calls can be
 * checked. After each test the container is stopped and the property is cleared, so no state leaks
 * into the next test.
 */
package org.cytato.common.ghn.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cytato.common.ghn.client.proxy.EchoServer;
import org.cytato.common.ghn.client.proxy.Proxy;
import org.junit.After;
import org.junit.Test;

public class ClientContainerTest {

	private final List<String> events = new ArrayList<String>();

	@After
	public void stop() {
		ClientContainer.stop();
		System.clearProperty(Constants.configuration_property);
	}

	@Test
	public void startsTheServicesOfTheConfigurationFile() throws Exception {
		int port = EchoServer.freePort();
		Path file = Files.createTempFile("client-config", ".xml");
		file.toFile().deleteOnExit();
		// The file names two services: proxy-service, configured with the free port, and
		// other-service, which the test expects in second position as an UnavailableService
		// placeholder.
		Files.writeString(file, "<services><proxy-service><config><port>" + port + "</port></config></proxy-service><other-service/></services>");
		System.setProperty(Constants.configuration_property, file.toString());

		ClientContainer.start();

		assertTrue(ClientContainer.isRunning());
		List<ClientService> services = ClientContainer.configuration().services();
		assertEquals(port, ((Proxy) services.get(0)).configuration().port());
		assertEquals("other-service", ((ClientServiceAdapter.UnavailableService) services.get(1)).name());
		// Opening a socket to the port shows that the proxy service is listening, not only
		// configured.
		new Socket("localhost", port).close();
	}

	@Test
	public void aMissingConfigurationFileFails() {
		System.setProperty(Constants.configuration_property, "missing-client-config.xml");
		RuntimeException e = assertThrows(RuntimeException.class, ClientContainer::start);
		assertTrue(e.getMessage().startsWith("invalid configuration location"));
	}

	@Test
	public void rejectsAConfigurationWithoutServices() {
		assertThrows(IllegalArgumentException.class, () -> ClientContainer.start(null));
		assertThrows(IllegalArgumentException.class, () -> ClientContainer.start(new ContainerConfiguration(new ClientService[0])));
	}

	@Test
	public void aServiceThatFailsToStartStopsThoseStartedBefore() {
		ContainerConfiguration configuration = new ContainerConfiguration(new Recorded("first", false), new Recorded("second", true),
				new Recorded("third", false));

		assertThrows(RuntimeException.class, () -> ClientContainer.start(configuration));

		// Only first appears. Second throws before it records anything, so third is never started,
		// and first is stopped to undo the partial start.
		assertEquals(Arrays.asList("first started", "first stopped"), events);
		assertFalse(ClientContainer.isRunning());
		assertNull(ClientContainer.configuration());
	}

	private class Recorded implements ClientService {

		private final String name;

		private final boolean fails;

		Recorded(String name, boolean fails) {
			this.name = name;
			this.fails = fails;
		}

		@Override
		public String name() {
			return name;
		}

		@Override
		public void start() {
			if (fails)
				throw new IllegalStateException(name + " fails");
			events.add(name + " started");
		}

		@Override
		public void stop() {
			events.add(name + " stopped");
		}
	}
}
