// Stand-in for NeoForge's list of loaded mods, answered from stubs.Game.
package net.neoforged.fml;

import stubs.Game;

/** The mods that are loaded. */
public final class ModList {
	private static final ModList INSTANCE = new ModList();

	/** The one list. */
	public static ModList get() {
		return INSTANCE;
	}

	/** Whether a jar in the game's mods folder declares {@code modId} in its neoforge.mods.toml. */
	public boolean isLoaded(String modId) {
		return Game.isLoaded(modId);
	}

	private ModList() {
	}
}
