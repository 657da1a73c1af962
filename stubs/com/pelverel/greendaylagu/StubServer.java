// Stand-in (stubs/): the outside servers that the app's tracks point at, on this machine at
// localhost:8765. It serves the files of stubs/www (remote audio files, an expandable list), a
// live stream at /stream and that stream's status page at /7.html (one comma-separated line:
// current listeners, status, peak, max, unique listeners, bitrate, title).
package com.pelverel.greendaylagu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StubServer {

	public static final int PORT = 8765;
	static final File ROOT = new File("stubs/www");
	static final int MAX_LISTENERS = 100;
	static final int BITRATE = 8;
	static final String STREAM_TITLE = "Stub Radio";

	private static HttpServer server;
	private static int listeners;
	private static int peakListeners;
	private static final Set<String> uniqueListeners = new HashSet<String>();

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Serving " + ROOT + " at http://localhost:" + PORT + "/");
	}

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", StubServer::serveFile);
		server.createContext("/stream", StubServer::serveStream);
		server.createContext("/7.html", StubServer::serveStatus);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void serveFile(HttpExchange exchange) throws IOException {
		File file = new File(ROOT, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes("UTF-8"));
			return;
		}
		String name = file.getName();
		String type = name.endsWith(".mp3") ? "audio/mpeg"
				: name.endsWith(".m3u") ? "audio/x-mpegurl"
				: name.endsWith(".html") ? "text/html" : "application/octet-stream";
		send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	/**
	 * Sends the stream's audio over and over until the listener hangs up.
	 */
	private static void serveStream(HttpExchange exchange) throws IOException {
		byte[] audio = Files.readAllBytes(new File(ROOT, "remote.mp3").toPath());
		synchronized (StubServer.class) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.getResponseHeaders().set("icy-name", STREAM_TITLE);
		exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.sendResponseHeaders(200, 0);
			while (server != null) {
				// The whole file goes out once a second whatever BITRATE says, while a real stream
				// server sends its audio at the stream's bitrate.
				out.write(audio);
				out.flush();
				Thread.sleep(1000);
			}
		} catch (IOException | InterruptedException e) {
			// The listener hung up.
		} finally {
			synchronized (StubServer.class) {
				listeners--;
			}
		}
	}

	private static void serveStatus(HttpExchange exchange) throws IOException {
		String line;
		// Status is always 1 and the title is always STREAM_TITLE here, whereas a SHOUTCAST
		// server's page reports whether a source is connected and the song now playing.
		synchronized (StubServer.class) {
			line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
					+ "," + BITRATE + "," + STREAM_TITLE;
		}
		send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
