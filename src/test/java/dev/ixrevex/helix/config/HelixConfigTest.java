/*
 * Checks that Helix's settings file is read and written correctly, and that the settings screen
 * opened through Mod Menu works, using one client launched once for the whole class. start()
 * launches that client on a cut-off helix.json while copying stderr into a buffer. It keeps the
 * log text and the live settings as they were right after launch. Each test then deletes or
 * rewrites the file and calls HelixConfig.load() before asserting. Expected values are JSON trees
 * built from a freshly constructed HelixConfig, so only the keys a test changes are spelled out.
 */
package dev.ixrevex.helix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.ModMenu;
import dev.isxander.yacl3.api.YACLScreen;
import dev.ixrevex.helix.TestClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: helix.json, the client's load of it at start, and the settings screen Mod Menu opens. */
class HelixConfigTest {
    private static final Gson GSON = new Gson();

    /**
     * JUnit creates this directory once before all tests and removes it after them; both tests and
     * the client's game dir share it.
     */
    @TempDir static Path gameDir;
    static Path file;
    static class_310 client;
    /**
     * Whatever reached stderr during launch, kept so a test can look for the load warning.
     */
    static String startLog;
    /**
     * The live settings just after launch, taken before any test's load() replaces the live
     * instance.
     */
    static JsonObject afterStart;

    /** The client starts (and loads its settings, once per JVM) on a malformed helix.json. */
    @BeforeAll
    static void start() throws IOException {
        file = gameDir.resolve("config").resolve("helix.json");
        // stderr is swapped for a stream that copies what is written into log and still passes it
        // to the real stderr, so the warning stays visible in test output too.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(OutputStream.nullOutputStream(), true) {
            @Override public void write(byte[] b, int off, int len) { log.write(b, off, len); err.write(b, off, len); }
        });
        try {
            // The JSON is cut off after its first entry, so parsing fails when the client loads
            // its settings at launch.
            client = TestClient.start(gameDir, "{ \"hzbMipLevels\": 6, ");
        } finally {
            // Restored in finally so that a failed launch does not leave stderr redirected for the
            // rest of the run.
            System.setErr(err);
        }
        startLog = log.toString(StandardCharsets.UTF_8);
        afterStart = live();
    }

    @AfterAll
    static void stop() { client.stop(); }

    /**
     * Gson turns every field of a fresh instance into JSON, so this tree holds only the field
     * initializers' values.
     */
    private static JsonObject defaults() { return GSON.toJsonTree(new HelixConfig()).getAsJsonObject(); }

    private static JsonObject live() { return GSON.toJsonTree(HelixConfig.get()).getAsJsonObject(); }

    private static JsonObject onDisk() throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void malformedFirstRunAndHandEditedFiles() throws IOException {
        // Malformed at start: the client warned and kept the defaults.
        assertTrue(startLog.contains("Failed to load Helix config, using defaults"), startLog);
        assertEquals(defaults(), afterStart);

        // First run: no file, so the defaults stay and are written out.
        Files.delete(file);
        // false means no file was read; the defaults become live and are written back to the path.
        assertFalse(HelixConfig.load());
        assertEquals(defaults(), live());
        assertEquals(defaults(), onDisk());

        // Hand-edited: one value changed, one key missing (it takes the initializer's value).
        JsonObject edited = defaults();
        edited.addProperty("hzbMipLevels", 6);
        edited.remove("maxParticles");
        Files.writeString(file, GSON.toJson(edited));
        // A non-default value set before loading shows that load builds a fresh instance: the key
        // missing from the file comes back as its initializer's value, not 5000.
        HelixConfig.get().maxParticles = 5000;
        assertTrue(HelixConfig.load());
        JsonObject expected = defaults();
        expected.addProperty("hzbMipLevels", 6);
        assertEquals(expected, live());

        // save() writes the live values, every key included.
        HelixConfig.get().weatherRadiusMax = 20;
        HelixConfig.save();
        expected.addProperty("weatherRadiusMax", 20);
        assertEquals(expected, onDisk());
    }

    @Test
    void settingsScreenFromModMenu() throws IOException {
        // deleteIfExists, because the other test may have run first and left a file in place, or
        // not.
        Files.deleteIfExists(file);
        HelixConfig.load();
        // Gives Maximum particles a non-default value, so the screen can be seen opening with 5000
        // and reset can be seen returning the default.
        HelixConfig.get().maxParticles = 5000;
        class_437 parent = new class_437(class_2561.method_43471("test.parent")) {};
        // The client is given this screen first so that openConfigScreen takes it as the parent,
        // and closing must come back to it.
        client.method_1507(parent);

        YACLScreen screen = (YACLScreen) ModMenu.openConfigScreen();
        assertSame(screen, client.field_1755);
        assertEquals(List.of("GPU pipeline", "Safe optimisations", "Sky, weather & memory", "Entities",
                "Sky, rain & overlays", "Lighting & HUD"), screen.categories());
        assertEquals("Helix Settings", screen.listing().get(0));

        // 40 is above the field's upper bound, so the typed value is clamped and 12 is what stays
        // pending.
        screen.type("Depth pyramid levels", "40");
        assertEquals(12, screen.value("Depth pyramid levels"));
        screen.toggle("Enable Helix");
        assertEquals(5000, screen.value("Maximum particles"));
        screen.reset("Maximum particles");
        // The live config still holds the value from load, because typed edits live only on the
        // screen until it is saved.
        assertEquals(8, HelixConfig.get().hzbMipLevels, "pending until saved");

        // save copies every pending value into the live config and then writes the file, so disk
        // and live must match: 12 levels, enabled flipped off and Maximum particles back at its
        // default.
        screen.save();
        JsonObject expected = defaults();
        expected.addProperty("hzbMipLevels", 12);
        expected.addProperty("enabled", false);
        assertEquals(expected, onDisk());
        assertEquals(expected, live());

        // Closing goes back to the parent screen; the edits were already saved above.
        screen.method_25419();
        assertSame(parent, client.field_1755);
    }
}
