/*
 * Logs, at info level and between start and end marker lines, what this instance says about its
 * launcher: three fixed properties, the JVM input arguments, every property whose key starts with
 * "minecraft." or contains "launcher" in any case, and the classpath file names.
 * PirateCheck.isPirate calls it when -Dpiratesdoom.report=true. The fixed keys can show up again
 * in the sorted property list.
 */
package net.jalvoto.piratesdoom;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

/** Dumps what this instance announces about itself, for building detection checks on. */
final class Report {
	static void write() {
		PiratesDoom.LOGGER.info("--- launcher report: -D{}=true ---", "piratesdoom.report");

		line("minecraft.launcher.brand");
		line("minecraft.launcher.version");
		line("sun.java.command");

		PiratesDoom.LOGGER.info("jvm arguments:");
		// If the runtime bean cannot be reached, the error is logged in place of the list and the
		// rest of the report still runs.
		try {
			for (var argument : ManagementFactory.getRuntimeMXBean().getInputArguments())
				PiratesDoom.LOGGER.info("    {}", argument);
		} catch (RuntimeException | LinkageError unavailable) {
			PiratesDoom.LOGGER.info("    (unavailable: {})", unavailable.toString());
		}

		PiratesDoom.LOGGER.info("other launcher-ish properties:");
		System.getProperties().stringPropertyNames().stream()
				.filter(key -> key.startsWith("minecraft.") || key.toLowerCase().contains("launcher"))
				.sorted()
				.forEach(Report::line);

		// Only file names are logged, not full paths.
		final var classpath = System.getProperty("java.class.path", "").split(File.pathSeparator);
		// Root entries have no file name and are dropped, and jars with the same name in different
		// folders collapse to one line.
		final var names = Arrays.stream(classpath)
				.map(entry -> Path.of(entry).getFileName())
				.filter(Objects::nonNull)
				.map(Path::toString)
				.distinct()
				.sorted()
				.toArray(String[]::new);
		PiratesDoom.LOGGER.info("classpath, {} entries:", names.length);
		for (var name : names) PiratesDoom.LOGGER.info("    {}", name);

		PiratesDoom.LOGGER.info("--- end of launcher report ---");
	}

	/**
	 * An unset key is logged with the value null.
	 */
	private static void line(String key) {
		PiratesDoom.LOGGER.info("    {} = {}", key, System.getProperty(key));
	}

	private Report() {
	}
}
