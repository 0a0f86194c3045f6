package dev.ixrevex.helix;

import dev.ixrevex.helix.util.HelixLogger;

import net.fabricmc.api.ModInitializer;

/**
 * Common (both-sides) entry point for Helix.
 *
 * <p>Helix is entirely client-side — this class does nothing here beyond a log line.
 * All real work happens in {@link dev.ixrevex.helix.HelixClientMod}, the client entrypoint.</p>
 */
public final class HelixMod implements ModInitializer {
    /**
     * Same namespace as the helix:helix key-binding category identifier.
     */
    public static final String MOD_ID = "helix";

    @Override
    public void onInitialize() {
        // Only a log line runs here. All client setup lives in the client entrypoint.
        HelixLogger.info("Helix common init \u2014 this mod is client-only, nothing to do server-side.");
    }
}
