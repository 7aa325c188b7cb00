/*
 * Runs at Fabric client startup and hands the game directory and a mod-presence lookup to the
 * shared client check.
 */
package net.jalvoto.piratesdoom.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.jalvoto.piratesdoom.PiratesDoom;

public final class PiratesDoomFabric implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        FabricLoader loader = FabricLoader.getInstance();
        // The method reference lets the check query whichever mod ids it needs.
        PiratesDoom.checkClient(loader.getGameDir(), loader::isModLoaded);
    }
}
