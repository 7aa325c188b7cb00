/*
 * Tests Zips.unpack and Zips.extract on zips holding one entry each, written into a temp folder by
 * zip(). It checks that unpack rebuilds nested paths and refuses a path that climbs out of its
 * target. It also checks that extract finds an entry by its file name alone and answers false when
 * none matches.
 */
package net.jalvoto.piratesdoom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipsTest {
	@TempDir
	Path dir;

	private Path zip(String name, String entry, String content) throws IOException {
		final var zip = dir.resolve(name);
		// Closing the stream ends the entry and writes the zip's central directory, without which
		// the file cannot be read back as a zip.
		try (var out = new ZipOutputStream(Files.newOutputStream(zip))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return zip;
	}

	@Test
	void unpackWritesNestedEntriesAndRefusesEscapes() throws IOException {
		final var into = dir.resolve("mochadoom");
		Zips.unpack(zip("engine.zip", "mochadoom/bin/mochadoom.jar", "engine"), into);
		assertEquals("engine", Files.readString(into.resolve("mochadoom/bin/mochadoom.jar")));

		// "../escaped.txt" resolves one level above into, to dir/escaped.txt, so unpack must throw
		// before it writes anything there.
		final var escaping = zip("escaping.zip", "../escaped.txt", "outside");
		assertThrows(IOException.class, () -> Zips.unpack(escaping, into));
		assertFalse(Files.exists(dir.resolve("escaped.txt")));
	}

	@Test
	void extractTakesAnEntryByItsFileNameOrAnswersFalse() throws IOException {
		final var zip = zip("iwad.zip", "freedoom-0.13.0/freedoom1.wad", "IWAD");
		final var wad = dir.resolve("DOOM1.WAD");
		// "doom1.wad" is only a suffix of "freedoom1.wad". Matching is expected on the whole file
		// name, so this answers false and creates no file.
		assertFalse(Zips.extract(zip, "doom1.wad", wad));
		assertFalse(Files.exists(wad));
		assertTrue(Zips.extract(zip, "freedoom1.wad", wad));
		assertEquals("IWAD", Files.readString(wad));
	}
}
