// Stand-in for the download mirrors: serves the speed test's image path over HTTP on port 80 of this
// machine at a paced rate, 2 MB in about three seconds. Run: java stubs/mirror/htmt/rootdnssettings/Mirror.java
package htmt.rootdnssettings;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class Mirror {
	static final int CHUNK = 64 * 1024, CHUNKS = 32;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/m100_hubble_4060.jpg", exchange -> {
			exchange.sendResponseHeaders(200, (long) CHUNK * CHUNKS);
			try (OutputStream body = exchange.getResponseBody()) {
				for (int i = 0; i < CHUNKS; i++) {
					body.write(new byte[CHUNK]);
					body.flush();
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(80);
	}
}
