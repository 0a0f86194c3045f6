// Stand-in for Fabric Loader's client launcher: calls the mods' entrypoints the way the client does at
// start, then starts the client stand-in. Options: --open-settings opens the mod's settings screen
// through the modmenu entrypoint, as Mod Menu does.
package net.fabricmc.loader.impl.launch.knot;

import java.util.Arrays;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.launch.MixinAgent;
import net.minecraft.class_310;

public final class KnotClient {
    private KnotClient() {}

    /** Calls the main and client entrypoints, then opens the client's window and joins the level. */
    public static class_310 launch() {
        if (!MixinAgent.isActive()) {
            throw new IllegalStateException("Start the JVM with -javaagent:<helix-stubs.jar>, which applies the mixins");
        }
        FabricLoaderImpl.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        FabricLoaderImpl.invokeEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
        class_310 client = new class_310(854, 480);
        client.joinWorld();
        return client;
    }

    public static void main(String[] args) {
        class_310 client = launch();
        if (Arrays.asList(args).contains("--open-settings")) {
            com.terraformersmc.modmenu.ModMenu.openConfigScreen();
        }
        client.run();
    }
}
