// Stand-in for the Mocha Doom engine, which cannot be had here: it opens no window; it reads the
// IWAD it is given and prints what the file holds. It is this jar's Main-Class, so a copy of the
// jar serves as mochadoom.jar.
package stubs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** {@code java -jar mochadoom.jar -iwad FILE}. */
public final class MochaDoom {
	/** Size of one directory entry: offset, size and an eight-byte name. */
	private static final int ENTRY = 16;

	public static void main(String[] args) throws IOException {
		final var at = List.of(args).indexOf("-iwad");
		if (at < 0 || at + 1 >= args.length) fail("usage: -iwad FILE");
		final var wad = Path.of(args[at + 1]);
		if (!Files.isRegularFile(wad)) fail("No IWAD at " + wad);

		final var data = ByteBuffer.wrap(Files.readAllBytes(wad)).order(ByteOrder.LITTLE_ENDIAN);
		if (data.limit() < 12 || !"IWAD".equals(new String(data.array(), 0, 4, StandardCharsets.US_ASCII)))
			fail(wad.getFileName() + " is no IWAD");
		final var lumps = data.getInt(4);
		final var directory = data.getInt(8);
		if (lumps < 0 || directory < 0 || directory + (long) lumps * ENTRY > data.limit())
			fail(wad.getFileName() + " has a broken directory");

		final var maps = new ArrayList<String>();
		for (int i = 0; i < lumps; i++) {
			final var name = new String(data.array(), directory + i * ENTRY + 8, 8, StandardCharsets.US_ASCII)
					.replaceFirst("\0.*", "");
			if (name.matches("E\\dM\\d|MAP\\d\\d")) maps.add(name);
		}
		System.out.println(wad.getFileName() + ": " + lumps + " lumps, maps " + String.join(" ", maps));
	}

	private static void fail(String message) {
		System.err.println(message);
		System.exit(1);
	}

	private MochaDoom() {
	}
}
