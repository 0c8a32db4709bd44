package com.dallevel.rockplayer.android.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the update server and its mirror: an HTTP server on 127.0.0.1 that answers every
 * request with the latest-version JSON it was given (none: an error status). The update url is
 * fixed in the app, so the JVM's http proxy setting points the app at this server.
 */
public class UpdateServer {
	private final HttpServer server;
	public volatile String latestJson;
	public volatile String lastQuery;

	private UpdateServer(String json) throws IOException {
		latestJson = json;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			lastQuery = exchange.getRequestURI().toString();
			String body = latestJson;
			byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public static UpdateServer start(String json) throws IOException {
		return new UpdateServer(json);
	}

	public void stop() {
		server.stop(0);
	}
}
