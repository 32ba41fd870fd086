/*
 * Stand-in for the app wall's ad server, which is not rebuilt: for tests and the example only.
 * A small HTTP server on a free loopback port that answers the dispatch request with URLs on
 * itself, takes check-ins and page views, answers the app list from apps.json and serves the
 * icons, thumbnails and APKs in files/, byte ranges too (an APK it lacks is a 404). Starting it
 * points the JVM's http proxy at it, so the SDK's dispatch URL reaches it as written.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class StandInServer {
	static final File HOME = new File("stubs/standin");

	/** Each request received, as its path, a space and its body. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/** When set, the dispatch, report and list requests get a reply that is not JSON. */
	public volatile boolean badReplies;
	public final String base;
	private final HttpServer server;

	public StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		int port = server.getAddress().getPort();
		base = "http://127.0.0.1:" + port;
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	public void stop() {
		server.stop(0);
	}

	/** The requests received so far whose path starts with the given one. */
	public List<String> received(String path) {
		List<String> found = new ArrayList<String>();
		for (String request : received.toArray(new String[0])) {
			if (request.startsWith(path)) found.add(request);
		}
		return found;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		received.add(path + " " + body);
		if (path.startsWith("/files/")) {
			serveFile(exchange, new File(HOME, path));
		} else if (badReplies) {
			send(exchange, 200, "busy".getBytes());
		} else if (path.equals("/mcfg/mcfg.action")) {
			send(exchange, 200, ("{\"code\":0,\"reportUrl\":\"" + base + "/report\",\"appListUrl\":\"" + base + "/applist\"}").getBytes());
		} else if (path.equals("/report")) {
			boolean checkIn = body.contains("\"type\":\"2\"");
			send(exchange, 200, (checkIn ? "{\"code\":0,\"signInTime\":" + System.currentTimeMillis() + "}" : "{\"code\":0}").getBytes());
		} else if (path.equals("/applist")) {
			String apps = new String(Files.readAllBytes(new File(HOME, "apps.json").toPath()), StandardCharsets.UTF_8);
			send(exchange, 200, apps.replace("${host}", base).getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	private void serveFile(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			send(exchange, 404, new byte[0]);
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range == null) {
			send(exchange, 200, data);
			return;
		}
		int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		send(exchange, 206, Arrays.copyOfRange(data, from, data.length));
	}

	private void send(HttpExchange exchange, int code, byte[] data) throws IOException {
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
