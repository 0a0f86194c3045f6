// Stand-in for Fabric Loader's FabricLoaderImpl: game/config dirs and fabric.mod.json entrypoints and mixin configs.
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;
import net.fabricmc.loader.api.FabricLoader;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private List<JsonObject> mods;

    private FabricLoaderImpl() {
    }

    @Override
    public Path getGameDir() {
        // Reads the helix.gameDir system property, defaulting to run, resolved against the working
        // directory; Fabric Loader takes the game directory from the launch arguments instead.
        return Paths.get(System.getProperty("helix.gameDir", "run")).toAbsolutePath().normalize();
    }

    @Override
    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (String name : strings("entrypoints", key)) {
            try {
                Class<?> cls = Class.forName(name, true, loader());
                // Each entry must name a class with a no-argument constructor, and every call
                // makes new instances; Fabric Loader also accepts member references and reuses the
                // instances it created.
                result.add(type.cast(cls.getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create entrypoint " + name + " for " + key, e);
            }
        }
        return result;
    }

    public static <T> void invokeEntrypoints(String key, Class<T> type, Consumer<T> call) {
        INSTANCE.getEntrypoints(key, type).forEach(call);
    }

    /** Mixin config resource names listed under "mixins" in every fabric.mod.json. */
    public List<String> getMixinConfigs() {
        return strings(null, "mixins");
    }

    private List<String> strings(String section, String key) {
        List<String> result = new ArrayList<>();
        for (JsonObject mod : mods()) {
            JsonObject obj = section == null ? mod : mod.getAsJsonObject(section);
            JsonArray array = obj == null ? null : obj.getAsJsonArray(key);
            if (array != null) {
                for (JsonElement e : array) {
                    result.add(e.getAsString());
                }
            }
        }
        return result;
    }

    private synchronized List<JsonObject> mods() {
        if (mods == null) {
            List<JsonObject> found = new ArrayList<>();
            try {
                Enumeration<URL> urls = loader().getResources("fabric.mod.json");
                for (URL url : Collections.list(urls)) {
                    try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        found.add(JsonParser.parseReader(r).getAsJsonObject());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            mods = found;
        }
        return mods;
    }

    private static ClassLoader loader() {
        return ClassLoader.getSystemClassLoader();
    }
}
