package net.jalvoto.piratesdoom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacking that refuses both path escapes and archives that are not what they claim. */
final class Zips {
	/** Most bytes an archive may unpack to. */
	private static final long TOTAL_LIMIT = 256L * 1024 * 1024;

	/** Most entries an archive may hold. */
	private static final int ENTRY_LIMIT = 10_000;

	/** Unpacks {@code zip} into {@code into}, touching nothing outside it. */
	static void unpack(Path zip, Path into) throws IOException {
		final var root = into.toAbsolutePath().normalize();
		Files.createDirectories(root);

		var budget = TOTAL_LIMIT;
		int entries = 0;
		try (var zis = new ZipInputStream(Files.newInputStream(zip))) {
			for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
				if (++entries > ENTRY_LIMIT) throw new IOException(zip.getFileName() + " holds more than " + ENTRY_LIMIT + " entries");

				final var to = resolve(root, entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(to);
					continue;
				}

				Files.createDirectories(to.getParent());
				try (var out = Files.newOutputStream(to)) {
					budget -= copy(zis, out, budget, zip);
				}
			}
		}
	}

	/** Puts the first file entry with the given name into {@code target}; false when it is not there. */
	static boolean extract(Path zip, String named, Path target) throws IOException {
		try (var zis = new ZipInputStream(Files.newInputStream(zip))) {
			for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
				if (entry.isDirectory() || !named.equalsIgnoreCase(fileName(entry))) continue;

				final var part = target.resolveSibling(target.getFileName() + ".part");
				try {
					try (var out = Files.newOutputStream(part)) {
						copy(zis, out, TOTAL_LIMIT, zip);
					}
					Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
				} finally {
					Files.deleteIfExists(part);
				}
				return true;
			}
		}
		return false;
	}

	/** The last part of an entry name, after any folders. */
	private static String fileName(ZipEntry entry) {
		final var name = entry.getName().replace('\\', '/');
		return name.substring(name.lastIndexOf('/') + 1);
	}

	/** Where {@code name} would put a file, unless that is outside {@code root}. */
	private static Path resolve(Path root, String name) throws IOException {
		final var to = root.resolve(name).normalize();
		if (!to.startsWith(root)) throw new IOException("Zip entry escapes its folder: " + name);
		return to;
	}

	/** Copies {@code from} to {@code to}, giving up past {@code budget} bytes; returns the bytes written. */
	private static long copy(InputStream from, OutputStream to, long budget, Path zip) throws IOException {
		final var buffer = new byte[64 * 1024];
		long written = 0;
		for (int read; (read = from.read(buffer)) != -1; ) {
			written += read;
			if (written > budget) throw new IOException(zip.getFileName() + " unpacks to more than expected");
			to.write(buffer, 0, read);
		}
		return written;
	}

	private Zips() {
	}
}
