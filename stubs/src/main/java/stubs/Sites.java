// Stand-in for the download sites, which cannot be reached here: HTTPS on 127.0.0.1:443 serving
// <folder>/<Host header><path>. The game is pointed at it with -Djdk.net.hosts.file and
// -Djavax.net.ssl.trustStore; its key comes from -Djavax.net.ssl.keyStore.
package stubs;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** {@code stubs.Sites FOLDER}. */
public final class Sites {
	public static void main(String[] args) throws Exception {
		final var root = Path.of(args[0]).toAbsolutePath().normalize();
		final var server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", exchange -> {
			try (exchange) {
				final var host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
				final var file = root.resolve(host + exchange.getRequestURI().getPath()).normalize();
				if (!file.startsWith(root) || !Files.isRegularFile(file)) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				exchange.sendResponseHeaders(200, Files.size(file));
				Files.copy(file, exchange.getResponseBody());
			}
		});
		server.start();
	}

	private Sites() {
	}
}
