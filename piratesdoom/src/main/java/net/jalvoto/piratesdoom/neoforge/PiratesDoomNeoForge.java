/*
 * Client-only NeoForge entry point that hands the game directory and a loaded-mod lookup to
 * PiratesDoom.checkClient.
 */
package net.jalvoto.piratesdoom.neoforge;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.jalvoto.piratesdoom.PiratesDoom;

@Mod(value = "piratesdoom", dist = Dist.CLIENT)
public final class PiratesDoomNeoForge {

    public PiratesDoomNeoForge() {
        // The lambda lets checkClient ask NeoForge's ModList whether any mod id is loaded.
        PiratesDoom.checkClient(FMLPaths.GAMEDIR.get(),
                modid -> ModList.get().isLoaded(modid));
    }
}
