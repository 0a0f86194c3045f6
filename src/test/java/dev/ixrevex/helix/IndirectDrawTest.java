/*
 * Starts a client with indirectDraw on and checks that living mobs of MDI-eligible types 32 or
 * more blocks from the camera leave the one-by-one submit path and are counted instead in a GPU
 * draw-command buffer read back from shader storage binding 5. It then compares the main render
 * target with and without the setting, to see the far mobs drawn where they stand. Other tests
 * check that GL bindings and enable flags set before a frame survive it, and that with the setting
 * off every allowed entity is submitted individually. One client serves all tests in the class.
 */
package dev.ixrevex.helix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixrevex.helix.config.HelixConfig;
import dev.ixrevex.helix.entity.HelixMDIRegistry;
import dev.ixrevex.helix.pipeline.EntityCollector;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_276;
import net.minecraft.class_310;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL45;

/** Job 10: far mobs of eligible types are captured and drawn with one multi-draw-indirect. */
class IndirectDrawTest {
    @TempDir static Path gameDir;
    static class_310 client;

    @BeforeAll
    static void start() throws Exception {
        // The second argument turns indirectDraw on for this client from its first frame.
        client = TestClient.start(gameDir, "{\"indirectDraw\": true}");
    }

    @AfterAll
    static void stop() { client.stop(); }

    /** Eligible mobs 32 blocks or more from the camera. */
    static Set<Integer> farEligible() {
        // A TreeSet compares by content regardless of order and lists ids sorted in failure
        // messages.
        Set<Integer> ids = new TreeSet<>();
        for (class_1297 e : client.field_1687.entities) {
            // Offsets from the camera eye at 0.5, 65.62, 0.5.
            double dx = e.method_23317() - 0.5, dy = e.method_23318() - 65.62, dz = e.method_23321() - 0.5;
            // The player is excluded even though it is living. Comparing the squared distance with
            // 32 * 32 avoids a square root and includes a mob exactly at 32.
            if (e instanceof class_1309 && e != client.field_1724 && HelixMDIRegistry.isMDIEligible(e.getType())
                    && dx * dx + dy * dy + dz * dz >= 32 * 32) ids.add(e.method_5628());
        }
        return ids;
    }

    @Test
    void farEligibleMobsAreCapturedAndCountedOnTheGpu() {
        // Three frames run before anything is read.
        TestClient.run(client, 3);
        Set<Integer> far = farEligible();
        assertEquals(3, far.size());
        // Removing the far mobs from the allowed set must leave exactly the ids submitted one by
        // one.
        Set<Integer> oneByOne = new TreeSet<>(client.report.allowed);
        oneByOne.removeAll(far);
        assertEquals(oneByOne, new TreeSet<>(client.report.submitted), "nearer mobs and other kinds are submitted as before");

        // The draw commands stay bound at storage binding 5: five uints each, the instance count second.
        int commands = GL30.glGetIntegeri(GL43.GL_SHADER_STORAGE_BUFFER_BINDING, 5);
        // One five-int record for each of eligibleCount() entries.
        int[] words = new int[HelixMDIRegistry.eligibleCount() * 5];
        GL45.glGetNamedBufferSubData(commands, 0, words);
        int instances = 0;
        // Starting at index 1 and stepping by 5 reads each record's instance count; two records
        // holding 2 and 1 sum to 3.
        for (int i = 1; i < words.length; i += 5) instances += words[i];
        assertEquals(far.size(), instances);

        // The same frame again with the setting off: only the far mobs the indirect draw put there go.
        int[] drawn = mainTargetPixels();
        // The frame is drawn once more with the setting off, and the setting is restored before
        // any assertion can fail, so later tests still run with it on.
        HelixConfig.get().indirectDraw = false;
        client.render();
        HelixConfig.get().indirectDraw = true;
        int[] without = mainTargetPixels();
        class_276 target = client.method_1522();
        // The view-projection is built the way EntityCollector builds it, so the projected points
        // match the rendered frame.
        Matrix4f viewProj = EntityCollector.computeViewProj(client.method_61966().method_60637(false));
        int drawnWhereTheyStand = 0;
        for (class_1297 e : client.field_1687.entities) {
            if (!far.contains(e.method_5628())) continue;
            // One block above the feet samples a point on the mob's body rather than the ground
            // under it.
            Vector4f p = viewProj.transform(new Vector4f((float) e.method_23317(), (float) e.method_23318() + 1, (float) e.method_23321(), 1));
            // Dividing by w gives coordinates in -1..1; *0.5 + 0.5 maps them to 0..1, scaled by
            // the height (field_1481) for the row and the width (field_1482) for the column.
            // glReadPixels fills from the bottom row, matching y pointing up; on an 854 × 480
            // target the centre is row 240, column 427.
            int pixel = (int) ((p.y / p.w * 0.5f + 0.5f) * target.field_1481) * target.field_1482
                    + (int) ((p.x / p.w * 0.5f + 0.5f) * target.field_1482);
            // A pixel that differs between the two frames is one the indirect draw changed.
            if (drawn[pixel] != without[pixel]) drawnWhereTheyStand++;
        }
        assertEquals(2, drawnWhereTheyStand, "the two far mobs in the open are drawn where they stand, the one behind the wall is hidden");
    }

    static int[] mainTargetPixels() {
        class_276 target = client.method_1522();
        // Each RGBA pixel of unsigned bytes fills one int.
        int[] pixels = new int[target.field_1482 * target.field_1481];
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.fbo);
        GL11.glReadPixels(0, 0, target.field_1482, target.field_1481, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        // The read framebuffer is unbound so later GL reads do not come from the main target.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
        return pixels;
    }

    @Test
    void glStateIsTheSameAfterTheFrame() {
        // A fresh buffer is bound and blend and face culling are enabled before the frames, so any
        // state a frame leaves changed shows up after it.
        int buffer = GL15.glGenBuffers();
        GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, buffer);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glEnable(GL11.GL_CULL_FACE);
        TestClient.run(client, 2);
        // More submit requests than individual submits shows the indirect path took some of them
        // in these frames.
        assertTrue(client.report.submitRequests > client.report.submitted.size());
        assertEquals(buffer, GL11.glGetInteger(GL40.GL_DRAW_INDIRECT_BUFFER_BINDING));
        assertTrue(GL11.glIsEnabled(GL11.GL_BLEND) && GL11.glIsEnabled(GL11.GL_CULL_FACE));
        // Undoes the setup so later tests start from the usual GL state.
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL15.glDeleteBuffers(buffer);
    }

    @Test
    void withTheSettingOffEveryEntityIsSubmittedOneByOne() {
        // Restored right after the frames, before the assertion, so a failure cannot leave it off
        // for later tests.
        HelixConfig.get().indirectDraw = false;
        TestClient.run(client, 2);
        HelixConfig.get().indirectDraw = true;
        assertEquals(client.report.allowed, client.report.submitted);
    }
}
