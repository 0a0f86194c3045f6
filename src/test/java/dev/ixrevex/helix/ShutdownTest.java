/*
 * Runs one client with occlusion culling and indirect draw on and checks its lifecycle. After ten
 * frames the frame stats, depth resources, visibility readback, GPU timer and indirect pipeline
 * are all up. Leaving the world and ticking once zeroes the entity count. Stopping deletes the
 * pyramid texture and the visibility buffer and clears each initialised flag checked here. A
 * CLIENT_STOPPING listener registered after start checks the GL objects while the context still
 * exists.
 */
package dev.ixrevex.helix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixrevex.helix.client.HelixDebugOverlay;
import dev.ixrevex.helix.gl.HelixGpuTimer;
import dev.ixrevex.helix.pipeline.EntityCollector;
import dev.ixrevex.helix.pipeline.HelixDepthCaptureService;
import dev.ixrevex.helix.pipeline.IndirectDrawPipeline;
import dev.ixrevex.helix.pipeline.VisibilityReadback;
import dev.ixrevex.helix.util.HelixFrameStats;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL11;

/** Job 8: leaving the world resets the stats; stopping frees Helix's GL resources and the GPU timer. */
class ShutdownTest {
    @Test
    void leavingTheWorldResetsStatsAndStoppingFreesEverything(@TempDir Path gameDir) throws Exception {
        class_310 client = TestClient.start(gameDir, "{\"occlusionCulling\": true, \"indirectDraw\": true}");
        HelixDebugOverlay.setEnabled(true);
        TestClient.run(client, 10);
        assertTrue(HelixFrameStats.totalEntities() > 0);
        assertNotNull(HelixDepthCaptureService.resources());
        assertTrue(VisibilityReadback.isInitialised());
        assertTrue(HelixGpuTimer.isInitialised());
        assertTrue(IndirectDrawPipeline.isEnabled());
        // The ids are saved now because resources() returns null after stop.
        int hzbTexture = HelixDepthCaptureService.resources().hzbTextureId();
        int visibilityBuffer = VisibilityReadback.ssboIdForSlot(0);

        client.leaveWorld();
        // One tick after leaving gives the reset its chance to run before the count is checked.
        client.tick();
        assertEquals(0, HelixFrameStats.totalEntities());

        // Runs after Helix's own stopping handler, while the GL context still exists.
        List<Boolean> stillThere = new ArrayList<>();
        // glIsTexture and glIsBuffer return false for names already deleted.
        ClientLifecycleEvents.CLIENT_STOPPING.register(c -> {
            stillThere.add(GL11.glIsTexture(hzbTexture));
            stillThere.add(GL15.glIsBuffer(visibilityBuffer));
        });
        client.stop();
        // Both false means Helix had deleted the texture and the buffer by the time this listener
        // ran.
        assertEquals(List.of(false, false), stillThere);
        assertNull(HelixDepthCaptureService.resources());
        assertFalse(VisibilityReadback.isInitialised());
        assertFalse(HelixGpuTimer.isInitialised());
        assertFalse(IndirectDrawPipeline.isEnabled());
        // Stopping also sets the frame rate back to 0.
        assertEquals(0, HelixFrameStats.fps());
    }
}
