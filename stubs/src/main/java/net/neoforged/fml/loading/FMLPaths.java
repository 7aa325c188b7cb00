// Stand-in for NeoForge's well-known folders.
package net.neoforged.fml.loading;

import java.nio.file.Path;

import stubs.Game;

/** The folders the loader knows. */
public enum FMLPaths {
	/** The game directory: the working directory. */
	GAMEDIR;

	/** The folder's path. */
	public Path get() {
		return Game.DIRECTORY;
	}
}
