package dev.ixrevex.helix.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client-only {@link ModMenuApi} entry point that supplies the Helix config screen.
 */
@Environment(EnvType.CLIENT)
public final class HelixModMenuIntegration implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // ModMenu calls the factory each time the config screen is opened, passing the parent
        // screen to buildScreen.
        return HelixConfig::buildScreen;
    }
}
