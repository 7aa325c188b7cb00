package net.jalvoto.piratesdoom;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/** Answers one question: is this instance running on a cracked launcher? */
final class PirateCheck {
	/** Set to true to doom regardless of any detection. */
	private static final String FORCE = "piratesdoom.force";

	/** Set to true to log what this instance announces about itself. */
	private static final String REPORT = "piratesdoom.report";

	/** latest.log is read at most this many lines deep. */
	private static final int LOG_LINES = 5_000;

	/** The JVM's input arguments, joined and lower-cased once. */
	private static final String JVM_ARGUMENTS = jvmArguments();

	/**
	 * Every way a cracked launcher gives itself away, each checked on its own:
	 * one tell is enough.
	 */
	private record Suspect(
			String name,
			/** Mod ids whose being loaded gives it away. */
			List<String> mods,
			/**
			 * System properties it sets, with a substring the lower-cased value
			 * must contain; an empty substring accepts any value.
			 */
			Map<String, String> properties,
			/** JVM argument fragments that must all be present. */
			List<String> jvmArgs,
			/** Classes only its jar contains. */
			List<String> classes,
			/** Package prefix looked for on the stacks of running threads, or null. */
			String packages,
			/** Text looked for in latest.log, or null. */
			String log,
			/** Names containing that text, removed from each log line before looking. */
			List<String> innocents) {
	}

	private static final List<Suspect> SUSPECTS = List.of(
			new Suspect("TLauncher",
					List.of("tlskincape", "tlauncher_custom_cape_skin"),
					Map.of("minecraft.launcher.brand", "tlauncher"),
					List.of(),
					List.of("org.tlauncher.util.U", "org.tlauncher.tlauncher.rmo.Bootstrapper",
							"org.tlauncher.tlauncher.minecraft.crash.CrashDescriptor"),
					"org.tlauncher", "TLauncher", List.of("ATLauncher")),
			new Suspect("UltimMC",
					List.of(),
					// Present at all, whatever its value.
					Map.of("authlibinjector.noShowServerName", ""),
					// authlib-injector pointed at the loopback address.
					List.of("authlib-injector", "127.0.0.1"),
					List.of(), null, null, List.of()));

	/** True when a known cracked launcher is detected, or dooming was forced. */
	static boolean isPirate(Path gameDirectory, Predicate<String> modLoaded) {
		if (Boolean.getBoolean(REPORT)) Report.write();
		if (Boolean.getBoolean(FORCE)) {
			PiratesDoom.LOGGER.info("-D{}=true, dooming on request", FORCE);
			return true;
		}
		for (var suspect : SUSPECTS) {
			var how = noticed(suspect, gameDirectory);
			if (how == null) how = injected(suspect, modLoaded);
			if (how == null) continue;

			PiratesDoom.LOGGER.info("{} detected: {}", suspect.name(), how);
			return true;
		}
		return false;
	}

	/** Which of the suspect's mods is loaded, or null when none is. */
	private static String injected(Suspect suspect, Predicate<String> modLoaded) {
		for (var mod : suspect.mods())
			if (modLoaded.test(mod)) return "the " + mod + " mod is loaded";
		return null;
	}

	/** How the suspect gave itself away apart from its mods, or null. */
	private static String noticed(Suspect suspect, Path gameDirectory) {
		for (var property : suspect.properties().entrySet())
			if (propertySays(property.getKey(), property.getValue())) return "-D" + property.getKey();

		if (startedWith(suspect.jvmArgs())) return String.join(" and ", suspect.jvmArgs()) + " in the JVM arguments";

		for (var type : suspect.classes())
			if (onSomeClasspath(type)) return type + " is on the classpath";

		if (suspect.packages() != null && onSomeStack(suspect.packages()))
			return suspect.packages() + " is on a running thread";

		if (suspect.log() != null && namedInLog(gameDirectory, suspect.log(), suspect.innocents()))
			return "latest.log names it";

		return null;
	}

	/**
	 * Whether the property is set and its lower-cased value contains
	 * {@code contains}; an empty {@code contains} accepts any value.
	 */
	private static boolean propertySays(String key, String contains) {
		final var actual = System.getProperty(key);
		if (actual == null) return false;
		return contains.isEmpty() || actual.toLowerCase(Locale.ROOT).contains(contains);
	}

	/** Whether every one of {@code arguments} occurs in the JVM arguments; false when there are none. */
	private static boolean startedWith(List<String> arguments) {
		if (arguments.isEmpty()) return false;
		for (var argument : arguments)
			if (!JVM_ARGUMENTS.contains(argument)) return false;
		return true;
	}

	/** Whether the class exists anywhere this game could have put it. */
	private static boolean onSomeClasspath(String type) {
		for (var loader : loaders()) {
			try {
				Class.forName(type, false, loader);
				return true;
			} catch (ClassNotFoundException | LinkageError | SecurityException ignored) {
				// Not here: move on to the next loader.
			}
		}
		return false;
	}

	/** This class's loader, the thread's context loader and the system loader, without nulls. */
	private static Set<ClassLoader> loaders() {
		final var loaders = new LinkedHashSet<ClassLoader>();
		loaders.add(PirateCheck.class.getClassLoader());
		loaders.add(Thread.currentThread().getContextClassLoader());
		loaders.add(ClassLoader.getSystemClassLoader());
		loaders.removeIf(Objects::isNull);
		return loaders;
	}

	/** Whether any running thread has a frame of a class under {@code prefix}. */
	private static boolean onSomeStack(String prefix) {
		for (var frames : Thread.getAllStackTraces().values())
			for (var frame : frames)
				if (frame.getClassName().startsWith(prefix)) return true;
		return false;
	}

	/** Whether one of the first {@link #LOG_LINES} lines of latest.log mentions {@code needle}. */
	private static boolean namedInLog(Path gameDirectory, String needle, List<String> innocents) {
		final var log = gameDirectory.resolve("logs").resolve("latest.log");
		if (!Files.isReadable(log)) return false;

		try (var lines = Files.lines(log, StandardCharsets.UTF_8)) {
			return lines.limit(LOG_LINES).anyMatch(line -> mentions(line, needle, innocents));
		} catch (IOException | UncheckedIOException e) {
			PiratesDoom.LOGGER.debug("Could not read {}", log, e);
			return false;
		}
	}

	/** Whether the line contains {@code needle} once every innocent name is removed from it. */
	static boolean mentions(String line, String needle, List<String> innocents) {
		var scrubbed = line;
		for (var innocent : innocents) scrubbed = scrubbed.replace(innocent, "");
		return scrubbed.contains(needle);
	}

	/** The arguments the JVM was given, joined by spaces and lower-cased; empty when unavailable. */
	private static String jvmArguments() {
		try {
			return String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()).toLowerCase(Locale.ROOT);
		} catch (RuntimeException | LinkageError unavailable) {
			// The other tells still get their turn.
			PiratesDoom.LOGGER.debug("No JVM argument list here", unavailable);
			return "";
		}
	}

	private PirateCheck() {
	}
}
