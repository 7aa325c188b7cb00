// Stand-in for NeoForge's physical sides.
package net.neoforged.api.distmarker;

/** Which side a mod class runs on. */
public enum Dist {
	CLIENT, DEDICATED_SERVER
}
