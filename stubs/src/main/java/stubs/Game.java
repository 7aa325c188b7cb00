// Stand-in for Minecraft with Fabric Loader or NeoForge, which cannot be had here: it loads the
// jars in <game dir>/mods, creates and calls their client entry points as the loader would, and
// runs until its standard input ends, as a player closing the window.
package stubs;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;

/** {@code stubs.Game fabric|neoforge}, started in the game directory. */
public final class Game {
	/** The game directory: the working directory, as Minecraft's default. */
	public static final Path DIRECTORY = Path.of("").toAbsolutePath();

	/** The mod ids that the jars in mods/ declare to the loader that runs. */
	private static final Set<String> LOADED = new HashSet<>();

	/** Whether a jar in mods/ declares {@code id}. */
	public static boolean isLoaded(String id) {
		return LOADED.contains(id);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1 || !List.of("fabric", "neoforge").contains(args[0])) {
			System.err.println("usage: stubs.Game fabric|neoforge");
			System.exit(2);
		}
		final var fabric = args[0].equals("fabric");
		final var jars = new ArrayList<Path>();
		try (var found = Files.newDirectoryStream(DIRECTORY.resolve("mods"), "*.jar")) {
			found.forEach(jars::add);
		}
		Collections.sort(jars);
		final var urls = new URL[jars.size()];
		for (int i = 0; i < urls.length; i++) urls[i] = jars.get(i).toUri().toURL();
		final var loader = new URLClassLoader(urls, Game.class.getClassLoader());
		Thread.currentThread().setContextClassLoader(loader);

		// Every id is known before the first entry point asks for one.
		final var entryPoints = new ArrayList<Class<?>>();
		for (var jar : jars) {
			try (var zip = new ZipFile(jar.toFile())) {
				if (fabric) fabric(zip, loader, entryPoints);
				else neoforge(zip, loader, entryPoints);
			}
		}
		for (var type : entryPoints) {
			final var instance = type.getConstructor().newInstance();
			if (fabric) ((ClientModInitializer) instance).onInitializeClient();
		}

		System.in.transferTo(OutputStream.nullOutputStream());
		System.exit(0);
	}

	/** Reads the jar's fabric.mod.json: its id, and its client entry points. */
	private static void fabric(ZipFile zip, ClassLoader loader, List<Class<?>> entryPoints) throws Exception {
		final var entry = zip.getEntry("fabric.mod.json");
		if (entry == null) return;
		try (var in = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
			final var json = JsonParser.parseReader(in).getAsJsonObject();
			LOADED.add(json.get("id").getAsString());
			final var declared = json.getAsJsonObject("entrypoints");
			if (declared == null || !declared.has("client")) return;
			for (var name : declared.getAsJsonArray("client"))
				entryPoints.add(Class.forName(name.getAsString(), false, loader));
		}
	}

	/** Reads the jar's neoforge.mods.toml: its modIds, and the client classes marked @Mod with one of them. */
	private static void neoforge(ZipFile zip, ClassLoader loader, List<Class<?>> entryPoints) throws Exception {
		final var entry = zip.getEntry("META-INF/neoforge.mods.toml");
		if (entry == null) return;
		final List<Config> mods;
		try (var in = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
			mods = new TomlParser().parse(in).get("mods");
		}
		final var ids = mods.stream().map(mod -> mod.<String>get("modId")).toList();
		LOADED.addAll(ids);
		for (var file : Collections.list(zip.entries())) {
			final var name = file.getName();
			if (!name.endsWith(".class") || name.endsWith("module-info.class")) continue;
			final var type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
			final var mod = type.getAnnotation(Mod.class);
			if (mod != null && ids.contains(mod.value()) && List.of(mod.dist()).contains(Dist.CLIENT))
				entryPoints.add(type);
		}
	}

	private Game() {
	}
}
