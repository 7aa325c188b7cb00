// Stand-in for Fabric Loader: only the members the mod calls, answered from stubs.Game.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import stubs.Game;

/** The loader as the mod sees it. */
public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();

	/** The one loader. */
	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	/** The game directory: the working directory. */
	public Path getGameDir() {
		return Game.DIRECTORY;
	}

	/** Whether a jar in the game's mods folder declares {@code id} in its fabric.mod.json. */
	public boolean isModLoaded(String id) {
		return Game.isLoaded(id);
	}

	private FabricLoader() {
	}
}
