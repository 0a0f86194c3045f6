/*
 * Checks HUD and cache switches against one shared client: which screen overlays and the vignette
 * are drawn, the debug renderer tied to the F3 screen, release of unused textures outside
 * protected namespaces, sound-buffer eviction over a cap, purging of cancelled chunk-compile
 * tasks, logging under helix.debug, and that enabled=false leaves every frame as vanilla. The
 * client lives for the whole class, so before each test the config is reloaded and the player and
 * level state the overlays read (fire, water, pumpkin, hurt time, darkness, border size) is set
 * back to neutral.
 */
package dev.ixrevex.helix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixrevex.helix.config.HelixConfig;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_746;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Jobs 18 and 20 to 25: overlays, debug renderer, texture and sound eviction, compile queue, debug log. */
class HudAndCacheSwitchesTest {
    @TempDir static Path gameDir;
    static class_310 client;
    static class_746 player;

    @BeforeAll
    static void start() throws Exception {
        client = TestClient.start(gameDir, null);
        player = client.field_1724;
    }

    @AfterAll
    static void stop() { client.stop(); }

    @BeforeEach
    void defaults() {
        HelixConfig.load();
        player.onFire = player.underwater = player.wearingPumpkin = false;
        player.hurtTime = 0;
        client.field_1687.darkness = 0;
        // A 60,000,000-block border puts the player far from its edge, so the border gives the
        // vignette no reason to draw.
        client.field_1687.border.size = 60_000_000;
    }

    /**
     * Short helper for a namespaced identifier; the texture and sound tests build every key with
     * it.
     */
    static class_2960 id(String namespace, String path) { return class_2960.method_60655(namespace, path); }

    @Test
    void overlaysAreOffWhenTheirSettingsAre() {
        player.onFire = player.underwater = player.wearingPumpkin = true;
        player.hurtTime = 100;
        // With every condition on and the defaults, all four overlays draw; the report names three
        // by kind and the pumpkin by its texture path.
        TestClient.run(client, 1);
        assertEquals(Set.of("hurt", "underwater", "fire", "textures/misc/pumpkinblur.png"), client.report.overlays);
        HelixConfig.get().disableHurtOverlay = true;
        HelixConfig.get().disableUnderwaterOverlay = true;
        HelixConfig.get().disableFireOverlay = true;
        HelixConfig.get().disablePumpkinOverlay = true;
        TestClient.run(client, 1);
        assertTrue(client.report.overlays.isEmpty(), client.report.overlays::toString);
        // Only the pumpkin blur is skipped among the textures this overlay draws.
        client.field_1705.method_31977(new class_332(), id("minecraft", "textures/misc/powder_snow_outline.png"), 1f);
        assertEquals(Set.of("textures/misc/powder_snow_outline.png"), client.report.overlays);
    }

    @Test
    void vignetteIsSkippedWhenInvisibleAwayFromTheBorder() {
        // Darkness 0 and a border far away leave nothing visible, so the vignette is skipped.
        TestClient.run(client, 1);
        assertFalse(client.report.vignette, "darkness 0");
        client.field_1687.darkness = 0.5f;
        TestClient.run(client, 4);
        assertTrue(client.report.vignette);
        // Thirty frames at darkness 0 come before the border check, so the next assertion does not
        // rest on the darkness just set.
        client.field_1687.darkness = 0;
        TestClient.run(client, 30);
        // A border of size 8 puts the player within its warning distance, where the decision is
        // left to vanilla, and vanilla draws it.
        client.field_1687.border.size = 8;
        TestClient.run(client, 1);
        assertTrue(client.report.vignette, "within the border's warning distance vanilla decides");
        // disableVignette turns it off even in that case.
        HelixConfig.get().disableVignette = true;
        TestClient.run(client, 1);
        assertFalse(client.report.vignette);
    }

    @Test
    void debugRendererRunsOnlyWithTheF3Screen() {
        TestClient.run(client, 1);
        assertFalse(client.report.debugRenderer);
        // F3 opens the debug screen for one frame and is pressed again before the assertion, so
        // the report still holds the frame drawn with it open and later tests start with it
        // closed.
        client.onKey(GLFW.GLFW_KEY_F3);
        TestClient.run(client, 1);
        client.onKey(GLFW.GLFW_KEY_F3);
        assertTrue(client.report.debugRenderer);
    }

    @Test
    void unusedTexturesAreReleasedOutsideProtectedNamespaces() {
        HelixConfig.get().textureCacheEviction = true;
        // Textures become stale 200 ticks after last use.
        HelixConfig.get().textureCacheEvictionAgeTicks = 200;
        // minecraftx shows that protection matches the whole namespace, not a prefix: it is
        // released like mymod.
        for (String ns : new String[] {"mymod", "minecraft", "minecraft-ui", "realms", "minecraftx"}) {
            client.textureManager.method_4619(id(ns, "textures/unused.png"));
        }
        // After 150 ticks the texture is at most 150 ticks old, under the age of 200, so the first
        // walk keeps it.
        for (int i = 0; i < 150; i++) client.tick();
        assertNotNull(client.textureManager.textures.get(id("mymod", "textures/unused.png")), "not yet stale at the first walk");
        // After 450 ticks in all it is well past 200 and gets released.
        for (int i = 0; i < 300; i++) client.tick();
        assertNull(client.textureManager.textures.get(id("mymod", "textures/unused.png")));
        assertNull(client.textureManager.textures.get(id("minecraftx", "textures/unused.png")));
        for (String ns : new String[] {"minecraft", "minecraft-ui", "realms"}) {
            assertNotNull(client.textureManager.textures.get(id(ns, "textures/unused.png")), ns);
        }
    }

    @Test
    void staleSoundBuffersAreEvictedOverTheCap() {
        HelixConfig.get().soundBufferEviction = true;
        // once is loaded a single time; 2000 loads then cycle through 100 loop ids, so 101
        // distinct buffers are tracked and once is the least recently used.
        class_2960 once = id("mymod", "once.ogg");
        client.soundLoader.method_19743(once);
        for (int i = 0; i < 2000; i++) client.soundLoader.method_19743(id("mymod", "loop_" + i % 100));
        assertTrue(client.soundLoader.isLoaded(once), "101 tracked buffers are not over the default cap of 256");
        // A cap of 32 puts the 101 tracked buffers over the limit, and the ticks give eviction its
        // chance to run.
        HelixConfig.get().soundBufferEvictionMaxEntries = 32;
        for (int i = 0; i < 400; i++) client.tick();
        assertFalse(client.soundLoader.isLoaded(once), "not loaded in the last 1200 calls");
        assertTrue(client.soundLoader.size() < 2000, "cache " + client.soundLoader.size());
    }

    @Test
    void cancelledCompileTasksArePurgedBeforeEachAdd() {
        // With cleanup on, 50 ticks leave the queue at 4 or fewer because cancelled tasks are
        // dropped before each add.
        for (int i = 0; i < 50; i++) client.tick();
        assertTrue(client.report.compileQueue <= 4, "queue " + client.report.compileQueue);
        HelixConfig.get().chunkCompileQueueCleanup = false;
        // With cleanup off, each tick adds two tasks and takes one, so 50 ticks grow the queue by
        // exactly 50.
        int before = client.compileQueue.size();
        for (int i = 0; i < 50; i++) client.tick();
        assertEquals(before + 50, client.compileQueue.size(), "two added, one taken each tick");
    }

    @Test
    void debugHooksLogWithHelixDebug() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        // Set before the frames so the hooks see it, and cleared in finally together with the
        // stderr restore.
        System.setProperty("helix.debug", "true");
        try {
            // Submits are logged on every 100th call, two block entities a frame.
            TestClient.run(client, 50);
        } finally {
            System.clearProperty("helix.debug");
            System.setErr(err);
        }
        String out = log.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("Frame end"), out);
        // Fifty frames at two block entities each give the 100 submits needed for one submit log
        // line.
        assertTrue(out.contains("BlockEntityRenderDispatcher.submit called"), out);
    }

    @Test
    void enabledFalseLeavesEveryFrameAsVanilla() {
        // The master switch wins over the vignette and pumpkin switches, so both are still drawn
        // below.
        HelixConfig.get().enabled = false;
        HelixConfig.get().disableVignette = true;
        HelixConfig.get().disablePumpkinOverlay = true;
        player.wearingPumpkin = true;
        // Time 12 is not a multiple of 5, so the light-texture throttle would skip this update if
        // it were active.
        client.field_1687.time = 12;
        TestClient.run(client, 1);
        assertTrue(client.report.vignette);
        assertEquals(Set.of("textures/misc/pumpkinblur.png"), client.report.overlays);
        assertTrue(client.report.debugRenderer);
        assertTrue(client.report.lightUpdated);
        // 40 is the unscaled count; at the default density of 0.3 the mod would give 12.
        assertEquals(40, client.report.weatherParticles);
    }
}
