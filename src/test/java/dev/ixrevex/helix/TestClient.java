package dev.ixrevex.helix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.class_1297;
import net.minecraft.class_310;

/** Starts the client stand-in as the loader does (entrypoints, then the client), in a test's game dir. */
public final class TestClient {
    private TestClient() {}

    /** helixJson, if not null, is written to config/helix.json first. */
    public static class_310 start(Path gameDir, String helixJson) throws IOException {
        System.setProperty("helix.gameDir", gameDir.toString());
        if (helixJson != null) {
            Files.createDirectories(gameDir.resolve("config"));
            Files.writeString(gameDir.resolve("config").resolve("helix.json"), helixJson);
        }
        return KnotClient.launch();
    }

    /** n client ticks, each followed by a frame. */
    public static void run(class_310 client, int n) {
        for (int i = 0; i < n; i++) {
            client.tick();
            client.render();
        }
    }

    /** The entity standing at (x, z) in the client's level. */
    public static class_1297 entityAt(class_310 client, double x, double z) {
        for (class_1297 e : client.field_1687.entities) if (e.method_23317() == x && e.method_23321() == z) return e;
        throw new AssertionError("no entity at " + x + ", " + z);
    }
}
