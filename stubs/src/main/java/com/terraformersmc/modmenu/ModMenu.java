// Stand-in for Mod Menu's "open a mod's settings" action, reached through the modmenu entrypoint.
package com.terraformersmc.modmenu;

import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_437;

public final class ModMenu {
    private ModMenu() {
    }

    /**
     * Opens the settings screen of the first mod whose modmenu entrypoint offers one, over the
     * client's current screen (its parent), shows it if a client runs, prints its listing to
     * stdout and returns it.
     */
    public static class_437 openConfigScreen() {
        class_310 client = class_310.method_1551();
        class_437 parent = client != null ? client.field_1755 : null;
        for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
            class_437 screen = api.getModConfigScreenFactory().create(parent);
            if (screen == null) continue;
            if (client != null) client.method_1507(screen);
            screen.listing().forEach(System.out::println);
            return screen;
        }
        throw new IllegalStateException("No mod offers a settings screen through the modmenu entrypoint");
    }
}
