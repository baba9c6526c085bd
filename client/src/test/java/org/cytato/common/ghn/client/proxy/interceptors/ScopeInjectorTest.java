/*
 * Tests end to end that the calling thread's scope reaches the server as a header. Before each
 * test the client container starts with a proxy on a free port. Calls to the echo server then show
 * the received scope header in the first line of the answer.
 */
package org.cytato.common.ghn.client.proxy.interceptors;

import static org.cytato.common.ghn.client.proxy.EchoServer.call;
import static org.junit.Assert.assertEquals;

import org.cytato.common.ghn.client.ClientContainer;
import org.cytato.common.ghn.client.ContainerConfiguration;
import org.cytato.common.ghn.client.proxy.Constants;
import org.cytato.common.ghn.client.proxy.EchoServer;
import org.cytato.common.ghn.client.proxy.Proxy;
import org.cytato.common.ghn.client.proxy.ProxyConfiguration;
import org.cytato.common.scope.api.ScopeProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScopeInjectorTest {

	private final EchoServer server = new EchoServer();

	public ScopeInjectorTest() throws Exception {
	}

	@Before
	public void start() throws Exception {
		ProxyConfiguration configuration = new ProxyConfiguration();
		configuration.setPort(EchoServer.freePort());
		ClientContainer.start(new ContainerConfiguration(new Proxy(configuration)));
	}

	@After
	public void stop() {
		ClientContainer.stop();
		server.close();
		ScopeProvider.instance.set(null);
	}

	@Test
	public void passesTheCallingThreadsScopeOn() throws Exception {
		// A connection is bound to the scope of the thread that opened it, so each call closes its own.
		ScopeProvider.instance.set("/a/b");
		assertEquals("200 GET /scoped /a/b\n", call("GET", server.url("/scoped"), null, "Connection", "close"));
		// The caller sets its own scope header, /c/d, and the echo expects that value, not the
		// thread's /a/b, to reach the server.
		assertEquals("200 GET /own /c/d\n", call("GET", server.url("/own"), null, "Connection", "close", Constants.scope_header, "/c/d"));

		ScopeProvider.instance.set(null);
		// With no scope on the thread the echo shows null, because no header is added.
		assertEquals("200 GET /none null\n", call("GET", server.url("/none"), null, "Connection", "close"));
	}
}
