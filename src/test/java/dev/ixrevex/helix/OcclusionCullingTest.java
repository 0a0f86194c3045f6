/*
 * Checks GPU occlusion culling against the hierarchical depth buffer on a real GL context. A stone
 * wall across z 20 hides one mob and another stands in the open; the tests move and turn the
 * camera and watch when visibility flips. Results are read per entity from HelixVisibilityService
 * and, through client.report, from what was allowed to render. Each test first rebuilds the same
 * scene, view distance and alwaysRenderDistance and runs four frames, because visibility lags the
 * frame that measured it.
 */
package dev.ixrevex.helix;

import static dev.ixrevex.helix.TestClient.entityAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixrevex.helix.client.HelixDebugOverlay;
import dev.ixrevex.helix.config.HelixConfig;
import dev.ixrevex.helix.pipeline.HelixDepthCaptureService;
import dev.ixrevex.helix.pipeline.HelixVisibilityService;
import java.nio.file.Path;
import net.minecraft.class_1297;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Job 9 (GPU occlusion culling against the HZB), with jobs 5 and 6 (overlay, GPU timer) on real GL. */
class OcclusionCullingTest {
    @TempDir static Path gameDir;
    static class_310 client;
    static class_1297 behindWall, inTheOpen;

    @BeforeAll
    static void start() throws Exception {
        client = TestClient.start(gameDir, "{\"occlusionCulling\": true}");
        // (0.5, 30) stands straight ahead behind the wall at z 20; (14, 24) stands past the wall's
        // x range of -8 to 8.
        behindWall = entityAt(client, 0.5, 30);
        inTheOpen = entityAt(client, 14, 24);
    }

    @AfterAll
    static void stop() { client.stop(); }

    @BeforeEach
    void scene() {
        look(0.5, 0, 0);
        wall(class_2680.STONE);
        client.field_1690.viewDistance.set(8);
        // Restores the default that distanceAndFrustumRules changes.
        HelixConfig.get().alwaysRenderDistance = new HelixConfig().alwaysRenderDistance;
        // Four frames leave time for results from this scene to arrive, since they come two frames
        // late.
        TestClient.run(client, 4);
    }

    static void look(double x, float yaw, float pitch) {
        client.field_1724.setPos(x, 64, 0.5);
        client.field_1724.yaw = yaw;
        client.field_1724.pitch = pitch;
    }

    static void wall(class_2680 block) {
        // The wall spans x -8 to 8 and y 64 to 71 at z 20, eight blocks tall.
        for (int x = -8; x <= 8; x++) for (int y = 64; y < 72; y++) client.field_1687.setBlock(x, y, 20, block);
    }

    static int visibility(class_1297 e) {
        // -1 when the service holds no index for the entity; otherwise its stored value, 1 for
        // visible and 0 for hidden as the tests use it.
        int index = HelixVisibilityService.entityIndex(e.method_5628());
        return index < 0 ? -1 : HelixVisibilityService.visibilityForIndex(index);
    }

    /**
     * Reads the report of the last frame run and, unlike EntitySwitchesTest, runs none itself.
     */
    static boolean rendered(class_1297 e) { return client.report.allowed.contains(e.method_5628()); }

    @Test
    void entityBehindTheWallIsNotRenderedUntilTheCameraSeesIt() {
        assertFalse(rendered(behindWall));
        assertTrue(rendered(inTheOpen));
        // Step to the side and turn: the wall no longer covers it.
        look(30, 45, 0);
        // Four frames so the result for the new view has arrived.
        TestClient.run(client, 4);
        assertEquals(1, visibility(behindWall));
        assertTrue(rendered(behindWall));
    }

    @Test
    void resultsArriveTwoFramesLaterWithoutStalling() {
        // One frame after the move the value still comes from behind the wall; after two more it
        // is 1, so results arrive two frames late without the frame waiting on them.
        look(30, 45, 0);
        TestClient.run(client, 1);
        assertEquals(0, visibility(behindWall), "still the result from behind the wall");
        TestClient.run(client, 2);
        assertEquals(1, visibility(behindWall));
    }

    @Test
    void aStillCameraKeepsItsPyramidUntilThePitchTurns() {
        // Removing the wall alone changes nothing, because a still camera reuses the pyramid built
        // with the wall in place.
        wall(class_2680.AIR);
        TestClient.run(client, 4);
        assertEquals(0, visibility(behindWall), "the HZB is not rebuilt while the camera holds still");
        // A pitch of 1.5 degrees keeps the old pyramid and 3 degrees causes a rebuild, so the
        // threshold lies between them.
        look(0.5, 0, 1.5f);
        TestClient.run(client, 4);
        assertEquals(0, visibility(behindWall), "1.5 degrees is under the threshold");
        look(0.5, 0, 3f);
        TestClient.run(client, 4);
        assertEquals(1, visibility(behindWall));
    }

    @Test
    void aResizedWindowGetsAPyramidOfItsSizeWhileTheCameraHoldsStill() {
        // field_1482 is the width and field_1481 the height.
        int width = client.method_1522().field_1482, height = client.method_1522().field_1481;
        // The pyramid width is read before the window is restored, and the window is restored
        // before the assertion so a failure does not leave it half as wide.
        client.resize(width / 2, height);
        TestClient.run(client, 2);
        int hzbWidth = HelixDepthCaptureService.resources().width();
        client.resize(width, height);
        assertEquals(width / 2, hzbWidth);
    }

    @Test
    void distanceAndFrustumRules() {
        // (30, 45) is about sqrt(900 + 2025) ≈ 54 blocks away, inside 8 chunks (128 blocks) but
        // past 3 chunks (48).
        class_1297 far = entityAt(client, 30, 45);
        assertEquals(1, visibility(far));
        client.field_1690.viewDistance.set(3);
        TestClient.run(client, 4);
        assertEquals(0, visibility(far), "beyond 3 chunks (48 blocks)");

        // A distance of 40 covers the mob about 29.5 blocks ahead, so it counts as visible behind
        // the wall.
        HelixConfig.get().alwaysRenderDistance = 40;
        TestClient.run(client, 4);
        assertEquals(1, visibility(behindWall), "within alwaysRenderDistance even when hidden");

        // 0 turns that rule off; yaw 180 faces away, so the mob in the open is outside the
        // frustum.
        HelixConfig.get().alwaysRenderDistance = 0;
        look(0.5, 180, 0);
        TestClient.run(client, 4);
        assertEquals(0, visibility(inTheOpen), "behind the camera");
    }

    @Test
    void overlayShowsGlTimerAndCullingNumbers() {
        // F8 toggles, so the overlay is first put in a known off state.
        HelixDebugOverlay.setEnabled(false);
        client.onKey(GLFW.GLFW_KEY_F8);
        TestClient.run(client, 3);
        String hud = String.join("\n", client.report.hud);
        assertTrue(hud.contains("Helix GL: OK (Mesa") && hud.contains(" / GL 4.5"), hud);
        assertTrue(hud.contains("GPU timer: active"), hud);
        // A frame time other than 0.00 ms shows the GPU timer returns real readings.
        assertFalse(hud.contains("Frame:  0.00 ms"), hud);
        // Behind the wall: two mobs and the far minecart.
        assertTrue(hud.contains("Entities: 14 total / 11 visible / 3 culled"), hud);
        // Switching the overlay off again keeps its lines out of later tests.
        HelixDebugOverlay.setEnabled(false);
    }
}
