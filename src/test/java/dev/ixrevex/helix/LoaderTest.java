/*
 * Starts the client with the mod loaded and checks what loading left behind: the common init line
 * on stderr, the client-initialised flag, and each mixin in helix.mixins.json found applied in a
 * loaded game class. It also checks that a second client init is logged and ignored, and that F8
 * toggles the overlay lines at the end of the HUD. stderr goes to a shared buffer before the
 * client starts, so init messages are captured, and it stays redirected for the class.
 */
package dev.ixrevex.helix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import dev.ixrevex.helix.client.HelixDebugOverlay;
import dev.ixrevex.helix.config.HelixConfig;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/** Job 1 (loading) and job 4 (F8): the loader stand-in starts the client with Helix as Fabric would. */
class LoaderTest {
    @TempDir static Path gameDir;
    /**
     * Collects everything written to stderr since the client started; tests search it rather than
     * clear it.
     */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    static class_310 client;

    @BeforeAll
    static void start() throws Exception {
        // Must come before the start call, because the init lines are written while the client
        // starts.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        client = TestClient.start(gameDir, null);
    }

    @AfterAll
    static void stop() { client.stop(); }

    @Test
    void bothEntrypointsRunAndEveryMixinIsApplied() throws Exception {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("Helix common init"));
        assertTrue(HelixClientMod.isInitialised());

        Set<String> listed = new TreeSet<>();
        // The expected names are read from the client array of the mixin config on the system
        // class path.
        try (var in = new InputStreamReader(ClassLoader.getSystemResourceAsStream("helix.mixins.json"), StandardCharsets.UTF_8)) {
            JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("client").forEach(e -> listed.add(e.getAsString()));
        }
        Set<String> applied = new TreeSet<>();
        // The jar that holds class_310; every class under net/minecraft/ in it is loaded and
        // inspected.
        Path stubs = Path.of(class_310.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarFile jar = new JarFile(stubs.toFile())) {
            for (var entry : jar.stream().toList()) {
                String name = entry.getName();
                if (!name.startsWith("net/minecraft/") || !name.endsWith(".class")) continue;
                // Dropping the six characters of ".class" and swapping slashes for dots gives the
                // binary name, and loading the class applies its mixins.
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'));
                for (Method m : type.getDeclaredMethods()) {
                    // A method merged from a mixin carries MixinMerged naming the mixin class;
                    // only its simple name is kept, which the equality below expects the config
                    // entries to be.
                    MixinMerged merged = m.getAnnotation(MixinMerged.class);
                    if (merged != null) applied.add(merged.mixin().substring(merged.mixin().lastIndexOf('.') + 1));
                }
                // A mixin that only adds an interface merges no method, so it is found as an
                // interface from the mixin package.
                for (Class<?> i : type.getInterfaces()) {
                    if (i.getPackageName().equals("dev.ixrevex.helix.mixin")) applied.add(i.getSimpleName());
                }
            }
        }
        // Set equality catches both listed mixins that were not applied and applied ones that are
        // not listed.
        assertEquals(listed, applied);
    }

    @Test
    void secondClientInitIsIgnored() {
        // A marker value that a reload from disk would overwrite.
        HelixConfig.get().maxParticles = 123;
        new HelixClientMod().onInitializeClient();
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("Helix client init called twice"));
        // Nothing ran again: the settings were not reloaded from disk.
        assertEquals(123, HelixConfig.get().maxParticles);
        // Sets the default back from a fresh HelixConfig so later tests do not see 123.
        HelixConfig.get().maxParticles = new HelixConfig().maxParticles;
    }

    @Test
    void f8TogglesTheOverlayDrawnAtTheEndOfTheHud() {
        // F8 toggles, so the overlay is first put in a known off state.
        HelixDebugOverlay.setEnabled(false);
        client.onKey(GLFW.GLFW_KEY_F8);
        TestClient.run(client, 1);
        assertTrue(client.report.hud.stream().anyMatch(l -> l.startsWith("Helix \u2014 FPS")), client.report.hud::toString);
        // The second press turns the overlay off again; the empty report shows it was the only
        // thing adding HUD lines.
        client.onKey(GLFW.GLFW_KEY_F8);
        TestClient.run(client, 1);
        assertTrue(client.report.hud.isEmpty(), client.report.hud::toString);
    }
}
