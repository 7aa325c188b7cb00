package net.jalvoto.piratesdoom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/** Downloads that say what they are doing, follow normal redirects and never leave a partial file behind. */
final class Downloads {
    private static final String AGENT = "PiratesDoom/2.0 (+https://mods.example/project)";
    private static final Duration CONNECT = Duration.ofSeconds(20);

    /** Timeout for one whole request. */
    private static final Duration REQUEST = Duration.ofMinutes(5);

    /** Largest response accepted; anything bigger is refused. */
    private static final long LIMIT = 64L * 1024 * 1024;

    /** Downloads {@code uri} to {@code target}; if it fails, whatever was partially written is removed. */
    static void toFile(URI uri, Path target) throws IOException {
        PiratesDoom.LOGGER.info("Fetching {}", uri);
        final var part = target.resolveSibling(target.getFileName() + ".part");

        try (var client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(CONNECT)
                .build()) {
            final var request = HttpRequest.newBuilder(uri)
                    .header("User-Agent", AGENT)
                    .timeout(REQUEST)
                    .GET()
                    .build();

            final var response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) {
                response.body().close();
                throw new IOException(uri + " answered " + response.statusCode());
            }

            try (var body = response.body();
                 var out = Files.newOutputStream(part)) {
                copy(body, out, uri);
            }
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while fetching " + uri, e);
        } finally {
            Files.deleteIfExists(part);
        }
    }

    /** Copies {@code from} to {@code to}, giving up on anything larger than {@link #LIMIT}. */
    private static void copy(InputStream from, OutputStream to, URI uri) throws IOException {
        final var buffer = new byte[64 * 1024];
        long total = 0;
        for (int read; (read = from.read(buffer)) != -1; ) {
            total += read;
            if (total > LIMIT) throw new IOException(uri + " sent more than " + LIMIT + " bytes");
            to.write(buffer, 0, read);
        }
    }

    private Downloads() {
    }
}
