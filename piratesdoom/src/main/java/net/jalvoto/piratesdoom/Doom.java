package net.jalvoto.piratesdoom;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** Downloads the engine, finds an IWAD and opens the Mocha Doom window. */
final class Doom {
	/** Where the Mocha Doom zip is downloaded from. */
	private static final URI MOCHA_DOOM =
			URI.create("https://sourceforge.net/projects/mochadoom/files/latest/download");

	/**
	 * Prepares engine and IWAD under the game directory, launches Doom and then
	 * leaves. Any failure is only logged.
	 */
	static void visitUpon(Path gameDirectory) {
		final var home = gameDirectory.resolve(PiratesDoom.MOD_ID);
		try {
			Files.createDirectories(home);
			final var engine = engine(home);
			final var iwad = Iwad.obtain(home);
			Launch.doom(engine, iwad);
			PiratesDoom.LOGGER.info("Doomed.");
			Launch.leave();
		} catch (IOException | RuntimeException e) {
			PiratesDoom.LOGGER.warn("Could not doom this pirate", e);
		}
	}

	// --- Engine

	/**
	 * Unpacks the engine once; later runs just find the jar. Where the jar
	 * sits inside the zip is not fixed, so it is searched for.
	 */
	private static Path engine(Path home) throws IOException {
		final var root = home.resolve("mochadoom");
		final var found = jarIn(root);
		if (found != null) return found;

		final var zip = home.resolve("mochadoom.zip");
		try {
			Downloads.toFile(MOCHA_DOOM, zip);
			Zips.unpack(zip, root);
		} finally {
			Files.deleteIfExists(zip);
		}
		final var unpacked = jarIn(root);
		if (unpacked == null) throw new IOException("No mochadoom.jar inside " + MOCHA_DOOM);
		return unpacked;
	}

	/** The jar we run, wherever the zip happens to have put it. */
	private static Path jarIn(Path root) throws IOException {
		if (!Files.isDirectory(root)) return null;
		try (Stream<Path> tree = Files.walk(root, 3)) {
			return tree.filter(Files::isRegularFile)
					.filter(path -> path.getFileName().toString().equalsIgnoreCase("mochadoom.jar"))
					.findFirst()
					.orElse(null);
		}
	}

	private Doom() {
	}
}
