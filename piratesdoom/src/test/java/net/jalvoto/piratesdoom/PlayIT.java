/*
 * Runs the ../stubs/play script end to end with a loader name, a fresh game directory, a small
 * IWAD and extra JVM options. It then checks the exit code, the merged output and the files left
 * in the game directory. Two tests expect the TLauncher clue to end in "Doomed." and in the
 * engine's summary of the IWAD; the ATLauncher test expects the game to play on untouched.
 */
package net.jalvoto.piratesdoom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Starts the built mod with stubs/play, as a user does, in a fresh game directory. */
@Timeout(value = 3, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class PlayIT {
	@TempDir
	Path dir;

	private Path game;
	private Path iwad;

	private record Run(int exit, String output) {
	}

	/** A 1 MiB IWAD whose one directory entry names E1M1. */
	@BeforeEach
	void makeIwad() throws IOException {
		// The game directory is only named here, not created, so the last test can check that
		// nothing was made in it.
		game = dir.resolve("game");
		// The header is little-endian: the "IWAD" tag, a lump count of 1 and a directory offset of
		// 16. The one entry at 16 keeps zero offset and size, and its name starts at 16 + 8 = 24.
		// The engine reads the name at directory + i * 16 + 8 = 24 and prints "1 lumps, maps
		// E1M1".
		final var data = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
		data.put("IWAD".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(16);
		data.position(16 + 8).put("E1M1".getBytes(StandardCharsets.US_ASCII));
		iwad = Files.write(dir.resolve("test.wad"), data.array());
	}

	/** Runs stubs/play to its end; the output holds the engine's lines too, as the engine shares it. */
	private Run play(String loader, boolean closeInput, String... options) throws Exception {
		final var command = new ArrayList<>(List.of("../stubs/play", loader, game.toString()));
		command.addAll(List.of(options));
		// Merging stderr into stdout gives one stream to read. Reading all of it before waitFor
		// keeps the child from blocking on a full pipe.
		final var builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("IWAD", iwad.toString());
		final var process = builder.start();
		// Closing input lets a game that is not made to close on its own end. The other tests keep
		// it open, so their runs end only when the game is closed.
		if (closeInput) process.getOutputStream().close();
		final var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Run(process.waitFor(), output);
	}

	private static void assertSays(Run run, String... lines) {
		// The whole output is the failure message, so a broken run shows what it printed.
		assertEquals(0, run.exit(), run.output());
		for (var line : lines) assertTrue(run.output().contains(line), line + " missing from:\n" + run.output());
	}

	@Test
	void fabricOnTLauncherDownloadsAndDooms() throws Exception {
		final var run = play("fabric", false, "-Dminecraft.launcher.brand=TLauncher");
		// The run is expected to succeed even though both named sources report no IWAD.
		assertSays(run, "TLauncher detected: -Dminecraft.launcher.brand",
				"silentspacemarine.com/doom1.wad gave no IWAD", "shareware_doom_iwad.zip gave no IWAD",
				"Doomed.", "DOOM1.WAD: 1 lumps, maps E1M1");
		assertTrue(Files.isRegularFile(game.resolve("piratesdoom/DOOM1.WAD")));
		assertTrue(Files.isRegularFile(game.resolve("piratesdoom/mochadoom/mochadoom/mochadoom.jar")));
	}

	@Test
	void neoforgeReportsAndReusesWhatIsThere() throws Exception {
		// Pre-placing the engine jar (a copy of the stubs jar), the IWAD and a log naming
		// TLauncher means nothing should need fetching.
		final var home = Files.createDirectories(game.resolve("piratesdoom/mochadoom"));
		Files.copy(Path.of("../stubs/target/stubs-2.0.jar"), home.resolve("mochadoom.jar"));
		Files.copy(iwad, game.resolve("piratesdoom/DOOM1.WAD"));
		Files.writeString(Files.createDirectories(game.resolve("logs")).resolve("latest.log"), "[main/INFO]: TLauncher 2.9\n");

		final var run = play("neoforge", false, "-Dpiratesdoom.report=true");
		// No brand property is set, so the report shows it as null, and detection falls to the
		// log.
		assertSays(run, "--- launcher report", "minecraft.launcher.brand = null", "--- end of launcher report ---",
				"TLauncher detected: latest.log names it", "Doomed.", "DOOM1.WAD: 1 lumps, maps E1M1");
		assertFalse(run.output().contains("Fetching"), run.output());
	}

	@Test
	void fabricOnATLauncherPlaysOn() throws Exception {
		final var run = play("fabric", true, "-Dminecraft.launcher.brand=ATLauncher");
		assertSays(run);
		assertFalse(run.output().contains("Doomed."), run.output());
		// A clean launch leaves no piratesdoom folder at all.
		assertFalse(Files.exists(game.resolve("piratesdoom")));
	}
}
