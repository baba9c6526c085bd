/*
 * Tests the Proxy service against a local EchoServer. It covers relaying after a stop and a
 * restart, chaining to an HTTP proxy already set in system properties, answering 502 when the
 * target refuses the connection, and refusing to chain to its own port. Each test starts the proxy
 * on a free port. Afterwards the proxy is stopped, the echo server is closed and the proxy
 * properties are cleared.
 */
package org.cytato.common.ghn.client.proxy;

import static org.cytato.common.ghn.client.proxy.EchoServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class ProxyTest {

	private final EchoServer server = new EchoServer();

	private Proxy proxy;

	public ProxyTest() throws Exception {
	}

	private void start(int port) {
		ProxyConfiguration configuration = new ProxyConfiguration();
		configuration.setPort(port);
		proxy = new Proxy(configuration);
		proxy.start();
	}

	@After
	public void stop() {
		if (proxy != null)
			proxy.stop();
		server.close();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void relaysWholeResponsesOnOneConnectionAfterARestart() throws Exception {
		// The stop and the second start check that a stopped proxy relays again.
		start(EchoServer.freePort());
		proxy.stop();
		proxy.start();

		// The 40000-byte body checks that a large request body comes back whole. The HEAD call
		// expects an empty body, and the last GET checks that requests are still served after the
		// HEAD.
		byte[] body = new byte[40000];
		Arrays.fill(body, (byte) 'b');
		assertEquals("200 GET /get?a=1 null\n", call("GET", server.url("/get?a=1"), null));
		assertEquals("200 POST /post null\n" + new String(body), call("POST", server.url("/post"), body));
		assertEquals("200 ", call("HEAD", server.url("/head"), null));
		assertEquals("200 GET /after null\n", call("GET", server.url("/after"), null));
	}

	@Test
	public void chainsToTheProxyAlreadySetAndRestoresItOnStop() throws Exception {
		// The echo server plays the upstream proxy, so it answers with the absolute URI it gets.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		start(EchoServer.freePort());

		assertEquals("200 GET http://upstream.invalid/x null\n", call("GET", "http://upstream.invalid/x", null));

		proxy.stop();
		assertEquals("localhost", System.getProperty("http.proxyHost"));
		assertEquals(String.valueOf(server.port()), System.getProperty("http.proxyPort"));
		assertNull(System.getProperty("http.nonProxyHosts"));
	}

	@Test
	public void refusedConnectionGivesBadGatewayOrConnectException() throws Exception {
		start(EchoServer.freePort());
		// Nothing listens on a fresh free port, so the proxy's connect fails and the client gets
		// 502 with an empty body.
		assertEquals("502 ", call("GET", "http://localhost:" + EchoServer.freePort() + "/", null));
		// A plain socket's connect fails as the JDK's socket implementation fails it.
		assertThrows(ConnectException.class, () -> new Socket().connect(new InetSocketAddress("localhost", EchoServer.freePort())));
	}

	@Test
	public void refusesToChainToItself() throws Exception {
		int port = EchoServer.freePort();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(port));
		assertThrows(IllegalStateException.class, () -> start(port));
		// The proxy field was set before start threw, so it is cleared here to keep the After
		// method from stopping a proxy that never started.
		proxy = null;
	}
}
