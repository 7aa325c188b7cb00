package net.jalvoto.piratesdoom;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/** Finds or downloads an IWAD, trying mirrors until the bytes are a real game. */
final class Iwad {
	/** File name the IWAD is kept under. */
	private static final String WAD = "DOOM1.WAD";

	/** The four bytes an IWAD starts with. */
	private static final byte[] MAGIC = {'I', 'W', 'A', 'D'};

	/** Anything smaller is not taken for an IWAD, whatever its first bytes say. */
	private static final long SMALLEST = 1L << 20;

	private record Mirror(URI uri, String entry) {
		static Mirror wad(String uri) {
			return new Mirror(URI.create(uri), null);
		}

		static Mirror zip(String uri, String entry) {
			return new Mirror(URI.create(uri), entry);
		}
	}

	/** Tried in order until one of them yields an IWAD. */
	private static final List<Mirror> MIRRORS = List.of(
			Mirror.wad("https://silentspacemarine.com/doom1.wad"),
			Mirror.zip("https://www.doomworld.com/3ddownloads/ports/shareware_doom_iwad.zip", "doom1.wad"),
			Mirror.zip("https://github.com/freedoom/freedoom/releases/download/v0.13.0/freedoom-0.13.0.zip",
					"freedoom1.wad"));

	/** A verified IWAD in {@code home}, downloaded once and found ever after. */
	static Path obtain(Path home) throws IOException {
		final var wad = home.resolve(WAD);
		if (isIwad(wad)) return wad;

		for (var mirror : MIRRORS) {
			try {
				fetch(mirror, home, wad);
			} catch (IOException e) {
				PiratesDoom.LOGGER.info("{} gave no IWAD: {}", mirror.uri(), e.getMessage());
				continue;
			}
			if (isIwad(wad)) return wad;

			PiratesDoom.LOGGER.info("{} answered with something that is not an IWAD", mirror.uri());
			Files.deleteIfExists(wad);
		}
		throw new IOException("No mirror had a usable IWAD");
	}

	private static void fetch(Mirror mirror, Path home, Path wad) throws IOException {
		if (mirror.entry() == null) {
			Downloads.toFile(mirror.uri(), wad);
			return;
		}
		final var zip = home.resolve("iwad.zip");
		try {
			Downloads.toFile(mirror.uri(), zip);
			if (!Zips.extract(zip, mirror.entry(), wad))
				throw new IOException("no " + mirror.entry() + " inside it");
		} finally {
			Files.deleteIfExists(zip);
		}
	}

	private static boolean isIwad(Path wad) throws IOException {
		if (!Files.isRegularFile(wad) || Files.size(wad) < SMALLEST) return false;

		final var head = new byte[MAGIC.length];
		try (var in = Files.newInputStream(wad)) {
			if (in.readNBytes(head, 0, head.length) != head.length) return false;
		}
		return Arrays.equals(head, MAGIC);
	}

	private Iwad() {
	}
}
