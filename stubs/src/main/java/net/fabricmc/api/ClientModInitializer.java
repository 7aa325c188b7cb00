// Stand-in for Fabric Loader's client entry point type; stubs.Game calls it as the loader would.
package net.fabricmc.api;

/** A mod's client entry point, named under "client" in its fabric.mod.json. */
public interface ClientModInitializer {
	/** Called once as the client starts. */
	void onInitializeClient();
}
