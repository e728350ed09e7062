package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * A stand-in for the events server, which cannot be reached here. It answers
 * GET /api/v1/events, /api/v1/categories and /api/v1/regions with the JSON payload read from
 * &lt;folder&gt;/&lt;name&gt;.json on each request, wrapped as {"success": true, "&lt;name&gt;": payload},
 * or {"success": false, "error": "..."} when the file is missing. Any other path, such as event
 * images, is served as a file from the folder with a one hour Cache-Control. Responses carry an
 * ETag of their content, and a matching If-None-Match gets 304 with no body. The host part of an
 * absolute request URI is ignored, so the app can use this server as its HTTP proxy.
 * <p>
 * Run with: java stubs/server/stubs/EventsServer.java &lt;folder&gt; &lt;port&gt;
 */
public class EventsServer {

	private static final String API_PREFIX = "/api/v1/";
	private static final List<String> API_NAMES = Arrays.asList("events", "categories", "regions");

	private final HttpServer mServer;
	private final File mFolder;

	private EventsServer(File folder, int port) throws IOException {
		mFolder = folder;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
	}

	/**
	 * Starts serving the given folder. Port 0 picks a free port, see getPort().
	 */
	public static EventsServer start(File folder, int port) throws IOException {
		EventsServer server = new EventsServer(folder, port);
		server.mServer.start();
		return server;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		EventsServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " on port " + server.getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			// Only the path counts, so proxy requests such as GET http://host/api/v1/events work too.
			String path = exchange.getRequestURI().getPath();
			String name = path.startsWith(API_PREFIX) ? path.substring(API_PREFIX.length()) : null;
			if (API_NAMES.contains(name)) {
				File file = new File(mFolder, name + ".json");
				if (file.isFile()) {
					String payload = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
					String body = "{\"success\": true, \"" + name + "\": " + payload.trim() + "}";
					send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), true);
				} else {
					String body = "{\"success\": false, \"error\": \"No " + name + " available\"}";
					send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), false);
				}
			} else {
				File file = new File(mFolder, path);
				if (file.isFile()) {
					String type = URLConnection.guessContentTypeFromName(file.getName());
					exchange.getResponseHeaders().set("Cache-Control", "max-age=3600");
					send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()), true);
				} else {
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), false);
				}
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * With withEtag, adds an ETag of the body and answers 304 with no body when the request's
	 * If-None-Match matches it.
	 */
	private static void send(HttpExchange exchange, int status, String contentType, byte[] body, boolean withEtag) throws IOException {
		if (withEtag) {
			String etag = etag(body);
			exchange.getResponseHeaders().set("ETag", etag);
			if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
				exchange.sendResponseHeaders(304, -1);
				return;
			}
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static String etag(byte[] body) {
		try {
			StringBuilder b = new StringBuilder("\"");
			for (byte x : MessageDigest.getInstance("SHA-1").digest(body)) {
				b.append(String.format("%02x", x));
			}
			return b.append('"').toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
