// Stand-in for YACL's config class handler: owns the live config instance and loads/saves it.
package dev.isxander.yacl3.config.v2.api;

import java.util.function.Function;

import net.minecraft.class_2960;

public final class ConfigClassHandler<T> {
    private final Class<T> type;
    private final Function<ConfigClassHandler<T>, ConfigSerializer<T>> serializerFactory;
    private ConfigSerializer<T> serializer;
    private T instance;

    private ConfigClassHandler(Class<T> type, Function<ConfigClassHandler<T>, ConfigSerializer<T>> serializerFactory) {
        this.type = type;
        this.serializerFactory = serializerFactory;
        this.instance = defaults();
    }

    public static <T> Builder<T> createBuilder(Class<T> type) {
        return new Builder<>(type);
    }

    public T instance() {
        return instance;
    }

    /** A fresh instance holding only the field initializers' values. */
    public T defaults() {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Config class needs a no-argument constructor: " + type.getName(), e);
        }
    }

    /**
     * Reads the file into a fresh instance, which then becomes the live one; keys the file lacks
     * keep their initializer's value. With no file the defaults become live and are written out
     * (first run) and false is returned. A file that can't be read or parsed throws and leaves the
     * live instance as it was.
     */
    public boolean load() {
        T fresh = defaults();
        boolean read = serializer().load(fresh);
        instance = fresh;
        if (!read) save();
        return read;
    }

    public void save() {
        serializer().save(instance);
    }

    // Made on first use, not at build time: the serializer's path may come from the loader.
    private ConfigSerializer<T> serializer() {
        if (serializer == null) serializer = serializerFactory.apply(this);
        return serializer;
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private Function<ConfigClassHandler<T>, ConfigSerializer<T>> serializerFactory;

        private Builder(Class<T> type) {
            this.type = type;
        }

        /** The id names the handler in the real library; nothing here looks handlers up by it. */
        public Builder<T> id(class_2960 id) {
            return this;
        }

        public Builder<T> serializer(Function<ConfigClassHandler<T>, ConfigSerializer<T>> serializerFactory) {
            this.serializerFactory = serializerFactory;
            return this;
        }

        public ConfigClassHandler<T> build() {
            return new ConfigClassHandler<>(type, serializerFactory);
        }
    }
}
