// STAND-IN for the ad server, which cannot be had here: it serves the splash settings, ads taken
// in turn from stubs/ads.txt, the placeholder images in stubs/images, and accepts stats.
// Start it from the project folder: java stubs/AdServer.java PORT SPLASH_TYPE [SETTINGS_DELAY_MS]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class AdServer {
	private final HttpServer server;
	private final int splashType;
	private final long settingsDelay;
	private final List<String[]> ads = new ArrayList<>();
	private final Map<String, Integer> served = new HashMap<>();
	/** One line for each request served, as printed. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<>());

	public AdServer(int port, int splashType, long settingsDelay) throws IOException {
		this.splashType = splashType;
		this.settingsDelay = settingsDelay;
		for (String line : Files.readAllLines(Path.of("stubs/ads.txt")))
			if (!line.startsWith("#"))
				ads.add(line.split("\t"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
		System.out.println("ad server: " + line);
		log.add(line);
		byte[] body;
		if (path.equals("/splash")) {
			try {
				Thread.sleep(settingsDelay);
			} catch (InterruptedException e) {
				return;
			}
			body = json("splashType", splashType);
		} else if (path.equals("/ad") && query != null && query.startsWith("type=")) {
			String[] ad = nextAd(query.substring(5));
			body = json("title", ad[0], "description", ad[1], "image", ad[2]);
		} else if (path.equals("/stats")) {
			body = "ok".getBytes(StandardCharsets.UTF_8);
		} else if (path.matches("/(images/)?[\\w-]+\\.(png|gif)") && Files.exists(file(path))) {
			body = Files.readAllBytes(file(path));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Each type takes the inventory in turn, so banners of one type show different ads. */
	private synchronized String[] nextAd(String type) {
		int count = served.getOrDefault(type, 0);
		served.put(type, count + 1);
		return ads.get(count % ads.size());
	}

	/** The download button is served at /download.png, the rest under /images. */
	private static Path file(String path) {
		return Path.of("stubs/images", path.substring(path.lastIndexOf('/') + 1));
	}

	private static byte[] json(Object... pairs) {
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < pairs.length; i += 2) {
			Object value = pairs[i + 1];
			json.append(i > 0 ? "," : "").append('"').append(pairs[i]).append("\":")
					.append(value instanceof String ? "\"" + value + "\"" : value);
		}
		return json.append('}').toString().getBytes(StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		AdServer server = new AdServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
				args.length > 2 ? Long.parseLong(args[2]) : 0);
		System.out.println("ad server stand-in on http://127.0.0.1:" + server.port());
	}
}
