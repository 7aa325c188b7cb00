/*
 * Decides whether the client was started by one of a fixed list of suspect launchers, and returns
 * true on the first match. isPirate first honours two system-property switches: one writes a
 * report and the other forces a positive result. It then walks each Suspect in turn, checking
 * loaded mods through the caller's predicate, then system properties, JVM arguments, loadable
 * classes, running thread frames and finally the first lines of logs/latest.log. Text checks go
 * through mentions, which blanks out innocent names and requires that no letter comes right before
 * the needle.
 */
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

final class PirateCheck {
    private static final String FORCE = "piratesdoom.force";
    private static final String REPORT = "piratesdoom.report";

    /**
     * Bounds the scan of latest.log so that a very large log costs at most this many lines.
     */
    private static final int LOG_LINES = 5_000;

    /**
     * A null packages or log skips that check, and an empty list skips the matching list check.
     * innocents are names that contain the launcher name, such as ATLauncher containing TLauncher,
     * and they are blanked out before property and log matching.
     */
    private record Suspect(String name, List<String> mods, Map<String, String> properties, List<String> jvmArgs,
                               List<String> classes, String packages, String log, List<String> innocents) {}

    /**
     * Read once and lowercased at class initialization; it stays empty when the runtime bean is
     * unavailable, so startedWith then never matches.
     */
    private static final String JVM_ARGUMENTS = jvmArguments();

    private static String jvmArguments() {
        try {
            return String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments())
                    .toLowerCase(Locale.ROOT);
        } catch (RuntimeException | LinkageError unavailable) {
            PiratesDoom.LOGGER.debug("No JVM argument list here", unavailable);
            return "";
        }
    }

    private static final List<Suspect> SUSPECTS = List.of(
            new Suspect("TLauncher",
                    List.of("tlskincape", "tlauncher_custom_cape_skin"),
                    Map.of("minecraft.launcher.brand", "tlauncher"),
                    List.of(),
                    List.of("org.tlauncher.util.U", "org.tlauncher.tlauncher.rmo.Bootstrapper",
                            "org.tlauncher.tlauncher.minecraft.crash.CrashDescriptor"),
                    "org.tlauncher",
                    "TLauncher", List.of("ATLauncher")),
            new Suspect("UltimMC",
                    List.of(),
                    Map.of("authlibinjector.noShowServerName", ""),
                    List.of("authlib-injector", "127.0.0.1"),
                    List.of(),
                    null, null, List.of()));

    /**
     * Boolean.getBoolean only accepts "true", ignoring case. The report is written before the
     * force check, so both switches can act in the same run.
     */
    static boolean isPirate(Path gameDirectory, Predicate<String> modLoaded) {

        if (Boolean.getBoolean(REPORT)) {
            Report.write();
        }
        if (Boolean.getBoolean(FORCE)) {
            PiratesDoom.LOGGER.info("-D{}=true, dooming on request", FORCE);
            return true;
        }

        for (var suspect : SUSPECTS) {
            var found = injected(suspect, modLoaded);
            // The mod check runs first, and the slower checks run only when it finds nothing; the
            // returned string is the evidence that gets logged.
            if (found == null) found = noticed(suspect, gameDirectory);
            if (found == null) continue;

            PiratesDoom.LOGGER.info("{} detected: {}", suspect.name(), found);
            return true;
        }
        return false;
    }

    private static String injected(Suspect suspect, Predicate<String> modLoaded) {
        for (var mod : suspect.mods()) {
            if (modLoaded.test(mod)) return "the " + mod + " mod is loaded";
        }
        return null;
    }

    private static String noticed(Suspect suspect, Path gameDirectory) {
        for (var property : suspect.properties().entrySet()) {
            if (propertySays(property.getKey(), property.getValue(), suspect.innocents())) {
                return "-D" + property.getKey();
            }
        }
        if (startedWith(suspect.jvmArgs())) {
            return String.join(" and ", suspect.jvmArgs()) + " in the JVM arguments";
        }
        for (var type : suspect.classes()) {
            if (onSomeClasspath(type)) return type + " is on the classpath";
        }
        if (suspect.packages() != null && onSomeStack(suspect.packages())) {
            return suspect.packages() + " is on a running thread";
        }
        if (suspect.log() != null && namedInLog(gameDirectory, suspect.log(), suspect.innocents())) {
            return "latest.log names it";
        }
        return null;
    }


    private static boolean propertySays(String key, String contains, List<String> innocents) {
        var actual = System.getProperty(key);
        if (actual == null) return false;
        // An empty value means the property only has to be set
        if (contains.isEmpty()) return true;
        // The actual value is lowercased, so innocents are lowercased too, but contains is not, so
        // a Suspect's property values must already be lowercase. Example: "TLauncher-2.8" becomes
        // "tlauncher-2.8", which matches "tlauncher".
        var lowerInnocents = innocents.isEmpty() ? List.<String>of()
                : innocents.stream().map(s -> s.toLowerCase(Locale.ROOT)).toList();
        return mentions(actual.toLowerCase(Locale.ROOT), contains, lowerInnocents);
    }

    // True only when every argument appears in the JVM arguments
    private static boolean startedWith(List<String> arguments) {
        if (arguments.isEmpty()) return false;
        for (var argument : arguments) {
            // This is a plain substring test against the lowercased argument string, so list
            // entries must be lowercase and get no token-boundary check.
            if (!JVM_ARGUMENTS.contains(argument)) return false;
        }
        return true;

    }

    private static boolean onSomeClasspath(String type) {
        for (var loader : loaders()) {
            try {
                // Passing false loads the class without running its static initializers.
                Class.forName(type, false, loader);
                return true;
            }
            catch (ClassNotFoundException | LinkageError | SecurityException ignored) {}
        }
        return false;
    }

    private static Set<ClassLoader> loaders() {
        // The LinkedHashSet tries each loader once and in this order, even when the context loader
        // is the same object as this class's loader.
        var loaders = new LinkedHashSet<ClassLoader>();
        loaders.add(PirateCheck.class.getClassLoader());
        loaders.add(Thread.currentThread().getContextClassLoader());
        loaders.add(ClassLoader.getSystemClassLoader());
        // Dropping nulls matters because a null loader would make forName search the bootstrap
        // loader.
        loaders.removeIf(Objects::isNull);
        return loaders;
    }

    private static boolean onSomeStack(String prefix) {
        // getAllStackTraces takes a snapshot of every live thread, and any frame whose class name
        // starts with the prefix counts.
        for (var stack : Thread.getAllStackTraces().values()) {
            for (var frame : stack) {
                if (frame.getClassName().startsWith(prefix)) return true;
            }
        }
        return false;
    }

    private static boolean namedInLog(Path gameDirectory, String needle, List<String> innocents) {
        var log = gameDirectory.resolve("logs").resolve("latest.log");
        if (!Files.isReadable(log)) return false;
        // Files.lines reads lazily, so bad UTF-8 surfaces as UncheckedIOException during anyMatch
        // and is caught below; try-with-resources closes the file.
        try (var lines = Files.lines(log, StandardCharsets.UTF_8)) {
            // Unlike the property check, this match is case-sensitive, so "TLauncher" must appear
            // with exactly that casing.
            return lines.limit(LOG_LINES).anyMatch(line -> mentions(line, needle, innocents));
        } catch (IOException | UncheckedIOException couldNotRead) {
            PiratesDoom.LOGGER.debug("Could not read {}", log, couldNotRead);
            return false;
        }
    }

    // Blanks out the innocent names before looking for the needle
    static boolean mentions(String text, String needle, List<String> innocents) {
        var scrubbed = text;
        for (var innocent : innocents) {
            // Each innocent name becomes a space, which also leaves a non-letter before any
            // following text. Example: "ATLauncher 2.1" becomes "  2.1", so "TLauncher" no longer
            // matches.
            scrubbed = scrubbed.replace(innocent, " ");
        }
        return containsToken(scrubbed, needle);
    }

    // Finds the needle only where no letter comes right before it
    private static boolean containsToken(String text, String needle) {
        int from = 0;
        while (true) {
            var at = text.indexOf(needle, from);
            if (at < 0) return false;
            // Example: in "ATLauncher" the needle at index 1 follows 'A' and is skipped, while in
            // "[TLauncher]" it follows '[' and counts. Only the preceding character is checked, so
            // "TLaunchers" also matches.
            if (at == 0 || !Character.isLetter(text.charAt(at - 1))) return true;
            // Advancing by one instead of by the needle's length still finds overlapping
            // occurrences.
            from = at + 1;
        }
    }

    private PirateCheck() {}
}
