// Stand-in for YACL's config screen definition: a title and categories, saved through a config handler.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;

import dev.isxander.yacl3.config.v2.api.ConfigClassHandler;
import net.minecraft.class_2561;
import net.minecraft.class_437;

public final class YetAnotherConfigLib {
    final class_2561 title;
    final List<ConfigCategory> categories;
    final Runnable saveFunction;

    private YetAnotherConfigLib(class_2561 title, List<ConfigCategory> categories, Runnable saveFunction) {
        this.title = title;
        this.categories = categories;
        this.saveFunction = saveFunction;
    }

    /** Builds the definition from the handler's defaults and live instance; saving saves the handler. */
    public static <T> YetAnotherConfigLib create(ConfigClassHandler<T> handler, ConfigBackedBuilder<T> builder) {
        Builder filled = builder.build(handler.defaults(), handler.instance(), new Builder());
        // The save function is always the handler's save here; YACL's own builder also takes one
        // through save(...), which this builder lacks.
        return new YetAnotherConfigLib(filled.title, List.copyOf(filled.categories), handler::save);
    }

    public YACLScreen generateScreen(class_437 parent) {
        return new YACLScreen(this, parent);
    }

    @FunctionalInterface
    public interface ConfigBackedBuilder<T> {
        Builder build(T defaults, T config, Builder builder);
    }

    public static final class Builder {
        private class_2561 title;
        private final List<ConfigCategory> categories = new ArrayList<>();

        private Builder() {
        }

        public Builder title(class_2561 title) {
            this.title = title;
            return this;
        }

        public Builder category(ConfigCategory category) {
            categories.add(category);
            return this;
        }
    }
}
