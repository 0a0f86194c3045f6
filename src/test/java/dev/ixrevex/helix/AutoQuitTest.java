/*
 * Checks the helix.autoquit system property two ways. A separate JVM, launched through KnotClient
 * with helix.autoquit=2, must exit by itself with status 0 and print the watchdog line. An
 * in-process call to HelixAutoQuit.init with a non-numeric value must log that value and start no
 * thread named Helix-AutoQuit-Watchdog. The second test swaps System.err and the property, then
 * restores both in finally.
 */
package dev.ixrevex.helix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixrevex.helix.util.HelixAutoQuit;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import net.fabricmc.loader.impl.launch.knot.KnotClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7: -Dhelix.autoquit=N ends the client after N seconds; a bad value is only logged. */
class AutoQuitTest {
    @Test
    void clientStartedWithAutoQuitEndsByItself(@TempDir Path gameDir) throws Exception {
        // Starts the java binary of the JDK running the tests rather than whatever java is on the
        // PATH.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // Only agent and native-access flags are copied from this JVM, so the child loads the same
        // agents without inheriting other runner arguments.
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-javaagent") || arg.startsWith("--enable-native-access")) command.add(arg);
        }
        // The child gets its own temporary game directory and the full test class path, so
        // KnotClient and the mod classes load as they do here.
        command.addAll(List.of("-Dhelix.autoquit=2", "-Dhelix.gameDir=" + gameDir, "-cp", System.getProperty("java.class.path"),
                KnotClient.class.getName()));
        // Merging stderr into stdout lets the single readAllBytes below capture the watchdog line
        // whichever stream carries it.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Sixty seconds leaves wide headroom over the 2-second timer; waitFor returns false if the
        // child is still running by then.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the client did not quit");
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The child's whole output is the failure message, so a non-zero exit shows its log.
        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains("auto-quit watchdog fired after 2s"), output);
    }

    @Test
    void badValueIsLoggedAndArmsNothing() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Autoflush sends each printed line to the buffer at once, so the check after init sees
        // it.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            System.setProperty("helix.autoquit", "soon");
            HelixAutoQuit.init();
        } finally {
            System.setErr(err);
            System.clearProperty("helix.autoquit");
        }
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("Invalid value for helix.autoquit: soon"), log::toString);
        // The watchdog is looked up by name among all live threads; finding none means the bad
        // value armed no timer.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Helix-AutoQuit-Watchdog")));
    }
}
