// Stand-in for Fabric Loader's client launcher: calls the mods' entrypoints the way the client does at
// start, then starts the client stand-in. Options: --open-settings opens the mod's settings screen
// through the modmenu entrypoint, as Mod Menu does; --roof, --night, --dark, --overlays and --f3 set
// up the stand-in's scene (a roof over the player, a clear night, a dark level, the player hurt, on
// fire, underwater and wearing a pumpkin, the F3 screen open).
package net.fabricmc.loader.impl.launch.knot;

import java.util.Arrays;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.launch.MixinAgent;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_746;
import org.lwjgl.glfw.GLFW;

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
        List<String> options = Arrays.asList(args);
        if (options.contains("--roof")) client.field_1687.setBlock(0, 68, 0, class_2680.STONE);
        if (options.contains("--night")) {
            client.field_1687.timeOfDay = 18000;
            client.field_1687.raining = false;
        }
        if (options.contains("--dark")) client.field_1687.darkness = 0.5f;
        if (options.contains("--overlays")) {
            class_746 player = client.field_1724;
            player.onFire = player.underwater = player.wearingPumpkin = true;
            player.hurtTime = Integer.MAX_VALUE;
        }
        if (options.contains("--f3")) client.onKey(GLFW.GLFW_KEY_F3);
        if (options.contains("--open-settings")) {
            com.terraformersmc.modmenu.ModMenu.openConfigScreen();
        }
        client.run();
    }
}
