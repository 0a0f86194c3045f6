/*
 * Drives one shared client through frames and checks which entities and block entities the
 * renderer lets through under the HelixConfig switches: per-type and dropped-item distance limits,
 * on-screen size culling, the master enabled switch, block-entity distance, shadows and the
 * outline pass. The client starts once for the class and each test reloads the config first, so a
 * switch flipped in one test does not reach the next. Entities a test spawns are removed in
 * finally for the same reason. Results are read from client.report after TestClient.run.
 */
package dev.ixrevex.helix;

import static dev.ixrevex.helix.TestClient.entityAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixrevex.helix.config.HelixConfig;
import java.nio.file.Path;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_310;
import net.minecraft.class_638;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 11 to 13: entity culling by distance and size, block entities, shadows and outlines. */
class EntitySwitchesTest {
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

    /**
     * Reloading from disk undoes any field the previous test set on HelixConfig.get().
     */
    @BeforeEach
    void defaults() { HelixConfig.load(); }

    /**
     * Runs one frame first so the report reflects the current config, then checks whether the
     * entity's id is among those allowed to render.
     */
    static boolean rendered(class_1297 e) {
        TestClient.run(client, 1);
        return client.report.allowed.contains(e.method_5628());
    }

    /** An entity at the camera's eye height, straight ahead at the given distance. */
    static class_1297 ahead(class_1299<?> type, double distance) {
        // Keeping the camera's x and eye height and adding only to z puts the entity on the view
        // axis, exactly distance blocks away.
        return level.spawn(type, 0.5, 65.62, 0.5 + distance);
    }

    @Test
    void droppedItemsOrbsAndTypesAreCulledByDistance() {
        // The messages give the distances: entityAt(client, 10, 16) is sqrt(100 + 256) ≈ 18.9
        // blocks away, past the item limit of 16, and (-8, 12) is sqrt(64 + 144) ≈ 14.4 blocks,
        // past the orb limit of 12.
        assertTrue(rendered(entityAt(client, 1, 5)));
        assertFalse(rendered(entityAt(client, 10, 16)), "an item 19 blocks away");
        assertTrue(rendered(entityAt(client, 2, 6)));
        assertFalse(rendered(entityAt(client, -8, 12)), "an orb 14 blocks away");
        assertTrue(rendered(entityAt(client, -12, 30)), "an arrow within 48");
        assertFalse(rendered(entityAt(client, 20, 50)), "a minecart past 48");

        // With the per-type limit off, dropped items still obey droppedItemRenderDistance, so the
        // item stays culled while the minecart at 50 comes back.
        HelixConfig.get().entityTypeRenderDistance = false;
        assertFalse(rendered(entityAt(client, 10, 16)), "still past droppedItemRenderDistance");
        assertTrue(rendered(entityAt(client, 20, 50)));
        // A limit of 32 covers the item at about 18.9 blocks.
        HelixConfig.get().droppedItemRenderDistance = 32;
        assertTrue(rendered(entityAt(client, 10, 16)));
    }

    @Test
    void distanceLimitsKeepAnEntityExactlyAtTheLimit() {
        // The per-type limit is turned off so only the item and orb limits decide.
        HelixConfig.get().entityTypeRenderDistance = false;
        // Spawning one entity at each limit and one just past it shows the comparison is
        // inclusive: an entity exactly at 16 or 12 renders.
        class_1297 atLimit = ahead(class_1299.ITEM, 16), past = ahead(class_1299.ITEM, 16.01);
        class_1297 orbAtLimit = ahead(class_1299.EXPERIENCE_ORB, 12), orbPast = ahead(class_1299.EXPERIENCE_ORB, 12.01);
        try {
            assertTrue(rendered(atLimit));
            assertFalse(rendered(past));
            assertTrue(rendered(orbAtLimit));
            assertFalse(rendered(orbPast));
        } finally {
            // The shared level keeps entities between tests, so these four are taken out even when
            // an assertion fails.
            level.entities.removeAll(java.util.List.of(atLimit, past, orbAtLimit, orbPast));
        }
    }

    @Test
    void tinyOnScreenEntitiesAreCulled() {
        // A mob's half size is 0.5: 0.5 / 125 * 480 px = 1.9 px, under the 2 px threshold.
        class_1297 far = ahead(class_1299.field_6051, 125), near = ahead(class_1299.field_6051, 115);
        // The near mob measures 0.5 / 115 * 480 ≈ 2.09 px, just over the 2 px threshold.
        try {
            assertFalse(rendered(far));
            assertTrue(rendered(near));
            // With size culling off, the far mob renders, so nothing else was culling it.
            HelixConfig.get().entityScreenSizeCulling = false;
            assertTrue(rendered(far));
        } finally {
            level.entities.removeAll(java.util.List.of(far, near));
        }
    }

    @Test
    void enabledFalseTurnsEntityCullingOff() {
        // With the master switch off, every entity present must be allowed, so the two counts
        // match.
        HelixConfig.get().enabled = false;
        TestClient.run(client, 1);
        assertEquals(client.report.entitiesPresent, client.report.entitiesAllowed);
    }

    @Test
    void blockEntitiesBeyondTheirDistanceGetNoRenderState() {
        // The scene holds four block entities; with the default limit of 32 the two at 40 and 60
        // blocks are dropped before submit.
        TestClient.run(client, 1);
        assertEquals(4, client.report.blockEntitiesPresent);
        assertEquals(2, client.report.blockEntitiesSubmitted, "40 and 60 blocks away are past 32");
        assertEquals(2, client.report.blockEntityStates, "vanilla never built their state");
        // A limit of 64 covers the one at 60 blocks, so all four are submitted.
        HelixConfig.get().blockEntityRenderDistance = 64;
        TestClient.run(client, 1);
        assertEquals(4, client.report.blockEntitiesSubmitted);
        // The limit goes back to 32 before culling is turned off, so the four submits come from
        // the culling switch alone.
        HelixConfig.get().blockEntityRenderDistance = 32;
        HelixConfig.get().blockEntityCulling = false;
        TestClient.run(client, 1);
        assertEquals(4, client.report.blockEntitiesSubmitted);
    }

    @Test
    void shadowsAndTheOutlinePassAreSkipped() {
        // Under the defaults, shadows are extracted and the outline pass runs, which makes the
        // zero and false below meaningful.
        TestClient.run(client, 1);
        assertTrue(client.report.shadowsExtracted > 0);
        assertTrue(client.report.outlinePass);
        HelixConfig.get().skipEntityShadows = true;
        HelixConfig.get().entityOutlineSkip = true;
        TestClient.run(client, 1);
        assertEquals(0, client.report.shadowsExtracted);
        assertFalse(client.report.outlinePass);
    }
}
