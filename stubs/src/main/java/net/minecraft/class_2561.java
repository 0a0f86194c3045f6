// Stand-in for Minecraft's Text (class_2561): translatable text resolved from the mods' en_us language files.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class class_2561 {
    private static Map<String, String> language;
    private final String key;

    private class_2561(String key) {
        this.key = key;
    }

    /** Translatable text: shows the key's English text, or the key itself if no mod names it. */
    public static class_2561 method_43471(String key) {
        return new class_2561(key);
    }

    public String getString() {
        return language().getOrDefault(key, key);
    }

    @Override public String toString() { return getString(); }

    /** Every assets/<namespace>/lang/en_us.json on the classpath, read once. */
    private static synchronized Map<String, String> language() {
        // Read once and cached for the process; Minecraft reloads its language with the resource
        // packs, and uses the selected language rather than only en_us.
        if (language != null) return language;
        Map<String, String> entries = new HashMap<>();
        Set<URL> roots = new LinkedHashSet<>();
        try {
            for (ClassLoader loader : new ClassLoader[] {
                    ClassLoader.getSystemClassLoader(), Thread.currentThread().getContextClassLoader()}) {
                if (loader == null) continue;
                for (Enumeration<URL> e = loader.getResources("assets"); e.hasMoreElements(); ) roots.add(e.nextElement());
            }
            for (URL root : roots) {
                if (root.getProtocol().equals("file")) {
                    try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(Path.of(root.toURI()))) {
                        for (Path ns : namespaces) {
                            Path file = ns.resolve("lang/en_us.json");
                            if (Files.isRegularFile(file)) {
                                try (InputStream in = Files.newInputStream(file)) { read(in, entries); }
                            }
                        }
                    }
                } else if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            JarEntry entry = e.nextElement();
                            if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                                try (InputStream in = jar.getInputStream(entry)) { read(in, entries); }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        language = entries;
        return language;
    }

    private static void read(InputStream in, Map<String, String> entries) {
        JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        // A key found in more than one file keeps the value read last, in classpath root order,
        // then directory or jar entry order.
        json.getAsJsonObject().entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
    }
}
