// Stand-in for Minecraft's client (MinecraftClient): a real GLFW window with an OpenGL 4.5 core
// context, a small level, client ticks at 20 a second and frames that call the game's classes in the
// real client's order. It prints what the HUD drew and, every few seconds, a summary of the last frame.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL45;

public class class_310 {
    private static class_310 instance;

    public class_638 field_1687;
    public class_746 field_1724;
    public final class_315 field_1690 = new class_315();
    public final class_757 field_1773;
    public final class_329 field_1705;
    public final class_327 field_1772 = new class_327();
    public final class_702 field_1713 = new class_702();
    public class_437 field_1755;

    public final FrameReport report = new FrameReport();
    public final class_1060 textureManager = new class_1060();
    public final class_4237 soundLoader = new class_4237();
    public final class_10160 compileQueue = new class_10160();
    public final class_765 lightmap = new class_765();
    public final class_824 blockEntityRenderDispatcher = new class_824();
    private final class_898 entityRenderDispatcher = new class_898();
    private final class_3300 resourceManager = new class_3300();
    private final class_9779 tickCounter = new class_9779();
    private final Map<Integer, class_846.class_851.class_4577> pendingCompiles = new HashMap<>();
    private class_1041 window;
    private class_276 mainTarget;
    private final class_761 worldRenderer;
    private final long summaryMillis = Long.getLong("helix.summarySeconds", 5) * 1000;
    private long ticks, frames, lastSummary = System.currentTimeMillis(), lastHudPrint;
    private List<String> lastHud = List.of();

    public class_310(int width, int height) {
        instance = this;
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (no display?)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 5);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long handle = GLFW.glfwCreateWindow(width, height, "Minecraft (stand-in)", 0, 0);
        if (handle == 0) throw new IllegalStateException("No OpenGL 4.5 core window could be made");
        GLFW.glfwMakeContextCurrent(handle);
        // Vsync is always off here, whereas Minecraft sets the swap interval from its VSync
        // option.
        GLFW.glfwSwapInterval(0);
        GL.createCapabilities();
        // Only presses reach the game here; repeats and releases are dropped, unlike Minecraft's
        // keyboard handler.
        GLFW.glfwSetKeyCallback(handle, (w, key, scancode, action, mods) -> {
            if (action == GLFW.GLFW_PRESS) onKey(key);
        });
        window = new class_1041(handle, width, height);
        mainTarget = new class_276(width, height);
        field_1773 = new class_757(this);
        field_1705 = new class_329(this);
        worldRenderer = new class_761(this);
        System.out.println("[Client] OpenGL " + GL45.glGetString(GL45.GL_VERSION) + " on " + GL45.glGetString(GL45.GL_RENDERER));
    }

    public static class_310 method_1551() { return instance; }

    public class_3300 method_1478() { return resourceManager; }
    public class_276 method_1522() { return mainTarget; }
    public class_1041 method_22683() { return window; }
    public class_9779 method_61966() { return tickCounter; }
    public class_898 method_1561() { return entityRenderDispatcher; }

    /**
     * Only stores the screen, where Minecraft's setScreen also removes the old screen and
     * initialises the new one.
     */
    public void method_1507(class_437 screen) { field_1755 = screen; }

    /** The window's framebuffer takes a new size: the main target is made again at that size. */
    public void resize(int width, int height) {
        // Only the window size and main target change here; Minecraft's resize also tells the game
        // renderer and the open screen.
        window = new class_1041(window.handle, width, height);
        mainTarget.close();
        mainTarget = new class_276(width, height);
    }

    /** A key pressed in the window: F3 opens or closes the debug screen; every key reaches the bindings. */
    public void onKey(int key) {
        if (key == GLFW.GLFW_KEY_F3) field_1705.method_53531().open = !field_1705.method_53531().open;
        class_304.onKeyPressed(key);
    }

    /** Loads the small level: a wall ahead of the player, mobs and other entities, block entities, rain. */
    public void joinWorld() {
        class_638 level = new class_638();
        field_1724 = level.spawn(class_1299.PLAYER, 0.5, 64, 0.5);
        for (int x = -8; x <= 8; x++) for (int y = 64; y < 72; y++) level.setBlock(x, y, 20, class_2680.STONE);
        level.spawn(class_1299.field_6051, 0.5, 64, 30);     // behind the wall
        level.spawn(class_1299.field_6051, 0.5, 64, 50);     // far behind the wall
        level.spawn(class_1299.field_6137, 14, 64, 24);      // in the open, near
        level.spawn(class_1299.field_6051, 30, 64, 45);      // in the open, far
        level.spawn(class_1299.field_6046, -30, 64, 45);     // in the open, far
        level.spawn(class_1299.ITEM, 1, 64, 5);
        level.spawn(class_1299.ITEM, 10, 64, 16);
        level.spawn(class_1299.EXPERIENCE_ORB, 2, 64, 6);
        level.spawn(class_1299.EXPERIENCE_ORB, -8, 64, 12);
        level.spawn(class_1299.FALLING_BLOCK, 5, 64, 10);
        level.spawn(class_1299.ARROW, -12, 64, 30);
        level.spawn(class_1299.PAINTING, -6, 64, 19);
        level.spawn(class_1299.BOAT, 8, 64, 14);
        level.spawn(class_1299.MINECART, 20, 64, 50);
        for (int[] p : new int[][] {{3, 64, 3}, {-4, 64, 10}, {6, 64, 40}, {0, 64, 60}}) {
            level.blockEntities.add(new class_2586(new class_2338(p[0], p[1], p[2])));
        }
        level.raining = true;
        field_1687 = level;
    }

    public void leaveWorld() {
        field_1687 = null;
        field_1724 = null;
    }

    /** One client tick. */
    public void tick() {
        // Each tick here adds 60 particles and requests one texture and five sounds on a fixed
        // schedule; no entities or blocks are ticked.
        ticks++;
        class_638 level = field_1687;
        if (level != null) {
            level.time++;
            level.timeOfDay++;
            if (field_1724.hurtTime > 0) field_1724.hurtTime--;
            field_1713.tick();
            for (int i = 0; i < 60; i++) field_1713.method_3058(new class_703(40));
            if (level.raining) worldRenderer.weather().method_62315(level, field_1773.method_19418().method_71156(), 40);
            field_1705.tick(level.darkness);
            textureManager.method_4619(class_2960.method_60655("mymod", "textures/item/frame_" + (ticks / 100) % 50 + ".png"));
            textureManager.method_76322();
            for (int i = 0; i < 5; i++) soundLoader.method_19743(class_2960.method_60655("mymod", "sound_" + (ticks * 5 + i) % 2000));
            compileChunks();
        }
        report.particles = field_1713.count();
        report.textures = textureManager.textures.size();
        report.sounds = soundLoader.size();
        report.compileQueue = compileQueue.size();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Two of four chunks are rebuilt each tick, cancelling their pending task; a worker takes one task a tick. */
    private void compileChunks() {
        for (int i = 0; i < 2; i++) {
            int chunk = (int) ((ticks * 2 + i) % 4);
            class_846.class_851.class_4577 old = pendingCompiles.get(chunk);
            if (old != null) old.cancel();
            class_846.class_851.class_4577 task = new class_846.class_851.class_4577();
            pendingCompiles.put(chunk, task);
            compileQueue.method_62970(task);
        }
        compileQueue.poll();
    }

    /** One frame: light texture, hurt tilt, camera, level, overlays, then the HUD. */
    public void render() {
        report.beginFrame();
        float partialTick = tickCounter.method_60637(false);
        lightmap.method_3313(partialTick);
        if (field_1687 != null) {
            class_4587 poseStack = new class_4587();
            field_1773.method_3198(poseStack, partialTick);
            field_1773.method_19418().update(field_1724, field_1724.yaw, field_1724.pitch);
            worldRenderer.method_22710(tickCounter, field_1773.method_19418(), field_1773.method_22973(partialTick));
            class_4603.renderOverlays(this, poseStack, null);
        }
        GL45.glBindFramebuffer(GL45.GL_FRAMEBUFFER, 0);
        mainTarget.blitToScreen(window.method_4489(), window.method_4506());
        class_332 context = new class_332();
        field_1705.method_1753(context, tickCounter);
        report.hud.addAll(context.text);
        GLFW.glfwSwapBuffers(window.handle);
        for (int error; (error = GL45.glGetError()) != GL45.GL_NO_ERROR; ) {
            System.out.println("[Client] GL error 0x" + Integer.toHexString(error) + " in frame " + frames);
        }
        frames++;
        printOutput();
    }

    private void printOutput() {
        long now = System.currentTimeMillis();
        if (!report.hud.isEmpty() && (!report.hud.equals(lastHud) && now - lastHudPrint >= 1000)) {
            report.hud.forEach(line -> System.out.println("[HUD] " + line));
            lastHud = new ArrayList<>(report.hud);
            lastHudPrint = now;
        }
        if (now - lastSummary >= summaryMillis) {
            System.out.println("[Client] frame " + frames + ": " + report.summary());
            lastSummary = now;
        }
    }

    /** Ticks and frames until the window closes or the process is ended. */
    public void run() {
        long nextTick = System.nanoTime();
        while (!GLFW.glfwWindowShouldClose(window.handle)) {
            GLFW.glfwPollEvents();
            long now = System.nanoTime();
            // Every overdue 50 ms tick runs before the frame, with no cap; Minecraft's tick
            // counter runs at most ten a frame.
            while (now >= nextTick) {
                tick();
                nextTick += 50_000_000L;
            }
            // Set from the wall clock instead of by the tick counter: 20 ms before the next tick
            // gives 1 - 20/50 = 0.6.
            tickCounter.tickDelta = 1f - (nextTick - now) / 50_000_000f;
            render();
            // Sleeps out the rest of about 16 ms, so frames stay near 60 a second whatever the
            // frame-rate option.
            long spare = 16_000_000L - (System.nanoTime() - now);
            if (spare > 0) {
                try { Thread.sleep(spare / 1_000_000L); } catch (InterruptedException e) { break; }
            }
        }
        stop();
    }

    /** Fires the stopping event, then frees the window and the GL context. */
    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        worldRenderer.close();
        mainTarget.close();
        GLFW.glfwDestroyWindow(window.handle);
        GLFW.glfwTerminate();
        instance = null;
    }
}
