/*
 * Checks particle, weather, sky, cloud and light-texture switches against one shared client.
 * Before each test the config is reloaded, the column at x 0, z 0 from y 60 to 79 is cleared, rain
 * is on and time is 6000, so every test starts under an open, rainy noon sky and places any roof
 * it needs itself. Each test flips a setting and compares what client.report counted for the
 * frames run with the result while the switch is on.
 */
package dev.ixrevex.helix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixrevex.helix.config.HelixConfig;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4063;
import net.minecraft.class_638;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 14 to 17 and 19: particles, weather, sky, clouds and the light texture. */
class SkyWeatherSwitchesTest {
    @TempDir static Path gameDir;
    static class_310 client;
    static class_638 level;

    @BeforeAll
    static void start() throws Exception {
        client = TestClient.start(gameDir, null);
        level = client.field_1687;
    }

    @AfterAll
    static void stop() { client.stop(); }

    /** Defaults from helix.json (written on the first run), an open sky and rain. */
    @BeforeEach
    void defaults() {
        HelixConfig.load();
        // Clearing y 60 to 79 covers the 66 to 70 roof scan and the roofs placed by earlier tests.
        for (int y = 60; y < 80; y++) level.setBlock(0, y, 0, class_2680.AIR);
        level.raining = true;
        level.timeOfDay = 6000;
    }

    /**
     * Roofs go only at x 0, z 0, the column the scan checks above the eye.
     */
    static void roofAt(int y, class_2680 block) { level.setBlock(0, y, 0, block); }

    @Test
    void particleCapHoldsTheCount() {
        // Sixty frames let the count build; with the cap on it stays at 1000 or below.
        TestClient.run(client, 60);
        assertTrue(client.report.particles <= 1000, "capped: " + client.report.particles);
        HelixConfig.get().particleCap = false;
        TestClient.run(client, 60);
        // Uncapped, another sixty frames take it past 2000.
        assertTrue(client.report.particles > 2000, "uncapped: " + client.report.particles);
    }

    @Test
    void weatherParticlesRadiusAndRainUnderARoof() {
        TestClient.run(client, 1);
        // 40 × 0.3 = 12.
        assertEquals(12, client.report.weatherParticles, "40 at density 0.3, rounded up");
        assertEquals(10, client.report.weatherRadius);
        assertTrue(client.report.rain);

        // Density 0 would give 0 particles, but the count is kept at 1 or more.
        HelixConfig.get().weatherParticleDensity = 0.0;
        HelixConfig.get().weatherRadiusOverride = true;
        HelixConfig.get().weatherRadiusMax = 5;
        TestClient.run(client, 1);
        assertEquals(1, client.report.weatherParticles, "never below 1");
        // A cap of 5 lowers the radius from 10 to 5.
        assertEquals(5, client.report.weatherRadius);
        // A cap of 12 is above the default 10, so the radius stays 10.
        HelixConfig.get().weatherRadiusMax = 12;
        TestClient.run(client, 1);
        assertEquals(10, client.report.weatherRadius, "the cap only lowers");

        // The eye is in block y 65: blocks 66 to 70 are scanned.
        roofAt(71, class_2680.STONE);
        // y 71 is six blocks above the eye's block 65, outside the 66 to 70 scan.
        TestClient.run(client, 1);
        assertTrue(client.report.rain, "six blocks up is open sky");
        // The pane is inside the scanned range but not solid, so it is no roof.
        roofAt(66, class_2680.GLASS_PANE);
        TestClient.run(client, 1);
        assertTrue(client.report.rain, "a non-solid block is no roof");
        // Stone at 70, the last scanned block, counts as a roof.
        roofAt(70, class_2680.STONE);
        TestClient.run(client, 1);
        assertFalse(client.report.rain);
        // With the switch off, rain is drawn even under the roof.
        HelixConfig.get().rainCullingBehindTerrain = false;
        TestClient.run(client, 1);
        assertTrue(client.report.rain);
    }

    @Test
    void sunMoonAndStarsAreSkippedWhenUnseen() {
        // A clear noon sky draws only the sun.
        level.raining = false;
        TestClient.run(client, 1);
        assertEquals(Set.of("sun"), client.report.sky, "noon: the moon is below the horizon, the stars faint");
        level.timeOfDay = 18000;
        TestClient.run(client, 1);
        assertEquals(Set.of("moon", "stars"), client.report.sky, "midnight");
        // Rain hides the moon, but the stars remain.
        level.raining = true;
        TestClient.run(client, 1);
        assertEquals(Set.of("stars"), client.report.sky, "rain makes the moon faint");
        // With both switches off all three draw, the sun included though it is below the horizon.
        HelixConfig.get().sunMoonRenderSkip = false;
        HelixConfig.get().starFieldCache = false;
        TestClient.run(client, 1);
        assertEquals(Set.of("sun", "moon", "stars"), client.report.sky);
    }

    @Test
    void noSkyUnderARoof() {
        level.timeOfDay = 18000;
        level.raining = false;
        // Stone at 68 is inside the scan, so with skyCache on nothing of the sky is drawn.
        roofAt(68, class_2680.STONE);
        TestClient.run(client, 1);
        assertTrue(client.report.sky.isEmpty(), client.report.sky::toString);
        HelixConfig.get().skyCache = false;
        TestClient.run(client, 1);
        assertEquals(Set.of("moon"), client.report.sky, "the stars still check the roof");
    }

    @Test
    void cloudsAreFastPastTheThreshold() {
        TestClient.run(client, 1);
        // Cloud range 20 is past the 16-chunk threshold, so the report holds
        // class_4063.field_18163 rather than field_18164.
        assertEquals(class_4063.field_18163, client.report.clouds, "range 20 > 16 chunks");
        client.field_1690.cloudRange.set(16);
        TestClient.run(client, 1);
        // The comparison is strict, so 16 keeps field_18164.
        assertEquals(class_4063.field_18164, client.report.clouds, "16 is not past 16");
        // With the switch off, range 20 also keeps field_18164.
        client.field_1690.cloudRange.set(20);
        HelixConfig.get().cloudLodSimplification = false;
        TestClient.run(client, 1);
        assertEquals(class_4063.field_18164, client.report.clouds);
    }

    @Test
    void lightTextureUpdatesOnEveryFifthLevelTick() {
        // client.render draws one frame at the level time set; 12 % 5 is 2 so the update is
        // skipped, and 15 % 5 is 0 so it runs.
        for (long time : List.of(12L, 15L)) {
            level.time = time;
            client.render();
            assertEquals(time % 5 == 0, client.report.lightUpdated, "time " + time);
        }
        // With the throttle off, time 12 updates as well.
        HelixConfig.get().lightTextureThrottle = false;
        level.time = 12;
        client.render();
        assertTrue(client.report.lightUpdated);
    }
}
