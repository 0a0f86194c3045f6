package dev.ixrevex.helix.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;

import org.lwjgl.glfw.GLFW;

/**
 * Registers Helix keybindings with Fabric's key-binding API.
 *
 * <p>Called from {@link dev.ixrevex.helix.HelixClientMod#onInitializeClient()}.</p>
 *
 * <h3>Bindings</h3>
 * <ul>
 *   <li>{@code F8} — toggle the HUD performance overlay</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class HelixKeyBindings {
    /**
     * Plain-string category name. The registered binding below uses HELIX_CATEGORY instead.
     */
    public static final String CATEGORY = "key.categories.helix";

    /** Key-binding category for Helix's bindings, identified by {@code helix:helix}. */
    public static final class_304.class_11900 HELIX_CATEGORY = class_304.class_11900.method_74698(
            class_2960.method_60655("helix", "helix"));

    /** Toggle the HUD overlay on/off. Default: F8. */
    public static final class_304 TOGGLE_OVERLAY = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.helix.toggle_overlay",                 // translation key
            GLFW.GLFW_KEY_F8,
            HELIX_CATEGORY
    ));

    /**
     * TOGGLE_OVERLAY is registered during static initialisation of this class. That happens on
     * first access, such as the register() call in client init. Registration therefore depends on
     * that access happening during init, and the class is never instantiated.
     */
    private HelixKeyBindings() {}

    /**
     * Called once during {@link dev.ixrevex.helix.HelixClientMod#onInitializeClient()}.
     * The side-effect of the static field initialisers above is sufficient — this method
     * exists so the call is explicit in the client-init sequence.
     */
    public static void register() {
        // Static fields already registered via Fabric's API above.
        // Nothing extra needed here, but the explicit call documents the intent.
    }
}
