package com.dallevel.rockplayer.android.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licence server that Register.registerOnServer posts the device id to: an HTTP
 * server on 127.0.0.1 that reads the posted form and always refuses, 403 with "refused <phoneImei>"
 * (400 "no phoneImei" when the form lacks it). It never hands out a key. Point
 * Register.URL_GET_REGITER_CODE at url().
 */
public class LicenceServer {
	private final HttpServer server;

	public LicenceServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String imei = null;
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : form.split("&"))
				if (pair.startsWith("phoneImei="))
					imei = URLDecoder.decode(pair.substring("phoneImei=".length()), "UTF-8");
			byte[] body = (imei == null ? "no phoneImei" : "refused " + imei).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(imei == null ? 400 : 403, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/Check";
	}

	public void stop() {
		server.stop(0);
	}
}
