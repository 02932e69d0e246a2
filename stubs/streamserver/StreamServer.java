package streamserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the live TV stream server: serves the files of a folder, in name order, as the
 * chunks of a live stream, on loopback only. The query parameter chunk names the file to send
 * (empty: the first); the answer's "header" response header is "index#name#next", its third
 * field the token of the next chunk, wrapping to the first after the last. An unknown token
 * gets 404.
 * Usage: java -cp target/classes streamserver.StreamServer FOLDER [PORT]
 */
public final class StreamServer implements HttpHandler {

	private final File folder;

	private StreamServer(File folder) {
		this.folder = folder;
	}

	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new StreamServer(folder));
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String token = "";
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("chunk=")) {
				token = pair.substring("chunk=".length());
			}
		}
		String[] names = folder.list();
		Arrays.sort(names);
		int index = token.isEmpty() ? 0 : Arrays.asList(names).indexOf(token);
		System.out.println("chunk=" + token + (index < 0 ? ": not found" : ": " + names[index]));
		if (index < 0) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(new File(folder, names[index]).toPath());
		exchange.getResponseHeaders().set("header", index + "#" + names[index] + "#" + names[(index + 1) % names.length]);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		HttpServer server = start(new File(args[0]), port);
		System.out.println("Stream server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
