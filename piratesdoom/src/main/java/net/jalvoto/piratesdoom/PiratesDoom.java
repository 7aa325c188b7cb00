package net.jalvoto.piratesdoom;

import java.nio.file.Path;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** When Minecraft starts on a cracked launcher, this starts Doom instead. */
public final class PiratesDoom {
	public static final String MOD_ID = "piratesdoom";
	public static final Logger LOGGER = LoggerFactory.getLogger("Pirate's Doom");

	/** Checks for a cracked launcher and, if one is found, runs Doom on a daemon thread. */
	public static void checkClient(Path gameDirectory, Predicate<String> modLoaded) {
		if (!PirateCheck.isPirate(gameDirectory, modLoaded)) return;

		final var doom = new Thread(() -> Doom.visitUpon(gameDirectory), "Pirate's Doom");
		doom.setDaemon(true);
		doom.start();
	}

	private PiratesDoom() {
	}
}
