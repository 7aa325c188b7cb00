package net.jalvoto.piratesdoom;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Path;

/** Starts the engine beside the game, then closes the game. */
final class Launch {
	/**
	 * Runs {@code engine} on {@code iwad} in a JVM of its own, the one the
	 * game runs on, from the engine's folder; does not wait for it.
	 */
	static void doom(Path engine, Path iwad) throws IOException {
		final var java = Path.of(System.getProperty("java.home"), "bin", "java");
		new ProcessBuilder(java.toString(), "-jar", engine.toString(), "-iwad", iwad.toString())
				.directory(engine.getParent().toFile())
				.redirectOutput(Redirect.INHERIT)
				.redirectError(Redirect.INHERIT)
				.start();
	}

	/** Closes the game. */
	static void leave() {
		System.exit(0);
	}

	private Launch() {
	}
}
