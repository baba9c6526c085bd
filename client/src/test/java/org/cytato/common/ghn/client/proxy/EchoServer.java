package org.cytato.common.ghn.client.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/**
 * A local HTTP server on a free port that answers each request with its method, URI and scope
 * header on a line, then its body; and the calls that tests make.
 */
public class EchoServer implements AutoCloseable {

	private final HttpServer server;

	public EchoServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			answer.write((exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getRequestHeaders().getFirst(Constants.scope_header) + "\n").getBytes(StandardCharsets.UTF_8));
			answer.write(exchange.getRequestBody().readAllBytes());
			boolean head = exchange.getRequestMethod().equals("HEAD");
			exchange.sendResponseHeaders(200, head ? -1 : answer.size());
			if (!head)
				exchange.getResponseBody().write(answer.toByteArray());
			exchange.close();
		});
		server.start();
	}

	public String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Calls the URL with the request headers given as name and value pairs.
	 * 
	 * @return the status, a space and the body
	 */
	public static String call(String method, String url, byte[] body, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setReadTimeout(10000);
		for (int i = 0; i < headers.length; i += 2)
			connection.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body);
		}
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
