/*
 * Tests PirateCheck.isPirate on each clue it is expected to spot: the launcher brand property, the
 * game's logs/latest.log, a loaded mod id, an authlib-injector property and a force switch. The
 * tests change JVM-wide system properties, so each one puts back a copy taken before it ran.
 */
package net.jalvoto.piratesdoom;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PirateCheckTest {
	/**
	 * JUnit builds a new instance for each test by default, so the copy is taken just before that
	 * test.
	 */
	private final Properties saved = (Properties) System.getProperties().clone();

	@TempDir
	Path game;

	@AfterEach
	void restoreProperties() {
		System.setProperties(saved);
	}

	private boolean isPirate() {
		// The mod check answers false for every id, so only the other clues count.
		return PirateCheck.isPirate(game, mod -> false);
	}

	@Test
	void launcherBrandNamesTLauncherButNotATLauncher() {
		// "ATLauncher" contains "TLauncher", so a plain substring match would wrongly flag it.
		System.setProperty("minecraft.launcher.brand", "ATLauncher");
		assertFalse(isPirate());
		System.setProperty("minecraft.launcher.brand", "TLauncher");
		assertTrue(isPirate());
	}

	@Test
	void latestLogNamesTLauncherButNotATLauncher() throws IOException {
		final var log = Files.createDirectories(game.resolve("logs")).resolve("latest.log");
		Files.writeString(log, "[12:00:00] [main/INFO]: Launched by ATLauncher 3.4\n");
		assertFalse(isPirate());
		// Appending keeps the ATLauncher line, so the log names both launchers once this is
		// written.
		Files.writeString(log, "[12:00:01] [main/INFO]: TLauncher 2.9\n", StandardOpenOption.APPEND);
		assertTrue(isPirate());
	}

	@Test
	void loadedSkinModGivesTLauncherAway() {
		assertTrue(PirateCheck.isPirate(game, "tlskincape"::equals));
	}

	@Test
	void authlibInjectorPropertyGivesUltimMCAway() {
		System.setProperty("authlibinjector.noShowServerName", "");
		assertTrue(isPirate());
	}

	@Test
	void forceDoomsACleanLaunch() {
		assertFalse(isPirate());
		System.setProperty("piratesdoom.force", "true");
		assertTrue(isPirate());
	}
}
