/*
 * Fabric client entry point that passes the game directory and Fabric's mod-loaded lookup to
 * PiratesDoom.checkClient.
 */
package net.jalvoto.piratesdoom.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.jalvoto.piratesdoom.PiratesDoom;

public final class PiratesDoomFabric implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        var loader = FabricLoader.getInstance();
        PiratesDoom.checkClient(loader.getGameDir(), loader::isModLoaded);
    }
}
