/*
 * Stand-in for the game's notification server (the backend that NotificationService posts the
 * device's data to and that answers with the notifications to show: {"signal":[...]}).
 * It answers every POST with one fixed JSON text, on 127.0.0.1.
 * Run: java ... com.lordalin.truco.server.NotificationServer PORT FILE.json
 * and start the game with -Dnotification.url=http://127.0.0.1:PORT/
 */
package com.lordalin.truco.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

public class NotificationServer {

	private final HttpServer server;
	/** The form the game posted last (phone_id=...&app_package=...). */
	public volatile String lastPost;

	public NotificationServer(int port, final String answer) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			lastPost = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		String answer = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
		System.out.println("Notifications on " + new NotificationServer(Integer.parseInt(args[0]), answer).getUrl());
	}
}
