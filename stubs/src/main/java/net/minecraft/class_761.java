// Stand-in for Minecraft's WorldRenderer: one level frame in the real client's order — sky, opaque
// terrain, entity and block-entity submission, particles, clouds, weather, debug renderer, outlines.
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_761 {
    private final class_310 client;
    private final class_11532 chunkLayers = new class_11532();
    private final class_9975 sky = new class_9975();
    private final class_9976 weather = new class_9976();
    private final class_9955 clouds = new class_9955();
    private final class_863 debugRenderer = new class_863();
    private final class_12075 cameraState = new class_12075();
    private final class_11659 queue = new class_11659();
    private class_9779 tickCounter;

    public class_761(class_310 client) { this.client = client; }

    public class_9976 weather() { return weather; }

    public void method_22710(class_9779 tickCounter, class_4184 camera, Matrix4f projection) {
        this.tickCounter = tickCounter;
        class_638 level = client.field_1687;
        class_243 cam = camera.method_71156();
        Matrix4f view = new Matrix4f().rotate(new Quaternionf(camera.method_23767()).invert())
                .translate((float) -cam.field_1352, (float) -cam.field_1351, (float) -cam.field_1350);
        Matrix4f viewProj = new Matrix4f(projection).mul(view);
        class_4604 frustum = new class_4604(viewProj);
        chunkLayers.viewProj = viewProj;

        client.method_1522().bind();
        float partialTick = tickCounter.method_60637(false);
        float sunAngle = ((level.timeOfDay % 24000) / 24000f - 0.25f) * 2f * (float) Math.PI;
        float starBrightness = Math.max(0f, -(float) Math.cos(sunAngle)) * 0.5f;
        // The moon phase is fixed, and rain switches the sun straight between 0 and 1 rather than
        // by a rain gradient.
        sky.method_62307(new class_4587(), sunAngle, sunAngle + (float) Math.PI, sunAngle, class_12131.FULL_MOON,
                level.raining ? 0f : 1f, starBrightness);

        class_11658 state = new class_11658();
        for (class_1297 entity : level.method_18112()) {
            // The player is always skipped, whereas Minecraft draws the camera's entity in third
            // person.
            if (entity == client.field_1724) continue;
            client.report.entitiesPresent++;
            if (!client.method_1561().method_3950(entity, frustum, cam.field_1352, cam.field_1351, cam.field_1350)) continue;
            client.report.entitiesAllowed++;
            client.report.allowed.add(entity.method_5628());
            @SuppressWarnings("unchecked")
            class_897<class_1297, ?> renderer = (class_897<class_1297, ?>) client.method_1561().method_3953(entity);
            state.entityStates.add(renderer.updateRenderState(entity, cam.field_1352, cam.field_1351, cam.field_1350, client));
        }
        method_62214(state);

        // The cloud colour, mode and height are fixed here rather than read from the options and
        // the dimension.
        clouds.method_62168(0xFFFFFF, class_4063.field_18164, 192f, cam, level.time, partialTick);
        if (level.raining) weather.method_62320(null, cam, new class_12077());
        debugRenderer.method_23099(frustum, cam.field_1352, cam.field_1351, cam.field_1350, partialTick);
        // The outline pass is always reported as running, whereas Minecraft requires its outline
        // framebuffers and a player.
        client.report.outlinePass = method_3270();
    }

    /** The main pass: opaque terrain, then entities and block entities. */
    public void method_62214(class_11658 state) {
        chunkLayers.method_72170(new class_11531(), new class_12137());
        class_4587 poseStack = new class_4587();
        method_72916(poseStack, state, queue);
        for (class_2586 blockEntity : client.field_1687.blockEntities) {
            client.report.blockEntitiesPresent++;
            class_11954 beState = client.blockEntityRenderDispatcher.method_74348(blockEntity, tickCounter.method_60637(false), null);
            if (beState != null) client.blockEntityRenderDispatcher.method_3555(beState, poseStack, queue, cameraState);
        }
    }

    /** Submits each extracted entity at its position relative to the camera; the pose stack stays as given. */
    public void method_72916(class_4587 poseStack, class_11658 state, class_11659 collector) {
        class_243 cam = client.field_1773.method_19418().method_71156();
        for (class_10017 entity : state.entityStates) {
            client.report.submitRequests++;
            client.method_1561().method_72976(entity, cameraState, entity.x - cam.field_1352, entity.y - cam.field_1351,
                    entity.z - cam.field_1350, poseStack, collector);
        }
    }

    /** Whether the entity outline pass runs. */
    public boolean method_3270() { return true; }

    public void close() { chunkLayers.close(); }
}
