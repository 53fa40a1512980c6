package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the feed hosts that the app names: serves the files of a folder by request path,
 * for any host. The app's JVM reaches it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 * Run: java stubs/host/stubs/FeedServer.java FOLDER PORT
 */
public class FeedServer {

	public static HttpServer start(File folder, int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			boolean found = file.isFile();
			byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Feed server on 127.0.0.1:" + server.getAddress().getPort() + " serving " + args[0]);
	}
}
