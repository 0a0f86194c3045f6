// Stand-in for YACL's Gson-backed config serializer builder: stores @SerialEntry fields as pretty JSON.
package dev.isxander.yacl3.config.v2.api.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import dev.isxander.yacl3.config.v2.api.ConfigClassHandler;
import dev.isxander.yacl3.config.v2.api.ConfigSerializer;
import dev.isxander.yacl3.config.v2.api.SerialEntry;

public final class GsonConfigSerializerBuilder<T> {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private Path path;

    private GsonConfigSerializerBuilder() {
    }

    /**
     * The handler is ignored in this stub, and the stored fields are found by reflection on the
     * instance instead. YACL's builder keeps the handler and gets the fields from it.
     */
    public static <T> GsonConfigSerializerBuilder<T> create(ConfigClassHandler<T> handler) {
        return new GsonConfigSerializerBuilder<>();
    }

    public GsonConfigSerializerBuilder<T> setPath(Path path) {
        this.path = path;
        return this;
    }

    public ConfigSerializer<T> build() {
        Path file = path;
        return new ConfigSerializer<>() {
            @Override
            public boolean load(T fresh) {
                if (!Files.exists(file)) return false;
                try {
                    JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                    if (!root.isJsonObject()) throw new JsonParseException("not a JSON object");
                    JsonObject json = root.getAsJsonObject();
                    for (Field field : entries(fresh)) {
                        JsonElement value = json.get(field.getName());
                        if (value == null) continue; // keeps the initializer's value
                        Object parsed = GSON.fromJson(value, field.getGenericType());
                        if (parsed == null && field.getType().isPrimitive()) {
                            throw new JsonParseException("null for " + field.getName());
                        }
                        field.set(fresh, parsed);
                    }
                    return true;
                } catch (IOException | RuntimeException | IllegalAccessException e) {
                    throw new IllegalStateException("cannot read " + file + ": " + e.getMessage(), e);
                }
            }

            @Override
            public void save(T instance) {
                try {
                    JsonObject json = new JsonObject();
                    for (Field field : entries(instance)) {
                        json.add(field.getName(), GSON.toJsonTree(field.get(instance), field.getGenericType()));
                    }
                    if (file.getParent() != null) Files.createDirectories(file.getParent());
                    Files.writeString(file, GSON.toJson(json), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new UncheckedIOException("cannot write " + file, e);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /** The instance's @SerialEntry fields, in declaration order. */
    private static List<Field> entries(Object instance) {
        List<Field> fields = new ArrayList<>();
        for (Field field : instance.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(SerialEntry.class) && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
