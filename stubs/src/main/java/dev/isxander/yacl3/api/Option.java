// Stand-in for YACL's option: one setting on the screen, editing a pending value bound to a config field.
package dev.isxander.yacl3.api;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import dev.isxander.yacl3.api.controller.ControllerBuilder;
import net.minecraft.class_2561;

public final class Option<T> {
    final class_2561 name;
    final OptionDescription description;
    private final T defaultValue;
    private final Supplier<T> getter;
    private final Consumer<T> setter;
    Controller<T> controller;
    /** The value shown and edited on the screen; it reaches the binding only on save. */
    T pending;

    private Option(class_2561 name, OptionDescription description, T defaultValue, Supplier<T> getter, Consumer<T> setter) {
        this.name = name;
        this.description = description;
        this.defaultValue = defaultValue;
        this.getter = getter;
        this.setter = setter;
        this.pending = getter.get();
    }

    public static <T> Builder<T> createBuilder(Class<T> type) {
        return new Builder<>();
    }

    void reset() {
        pending = defaultValue;
    }

    void apply() {
        setter.accept(pending);
    }

    /**
     * YACL's option builder also offers available, flag, listener and instant settings, among
     * others; only name, description, binding and controller exist here.
     */
    public static final class Builder<T> {
        private class_2561 name;
        private OptionDescription description;
        private T defaultValue;
        private Supplier<T> getter;
        private Consumer<T> setter;
        private Function<Option<T>, ControllerBuilder<T>> controller;

        private Builder() {
        }

        public Builder<T> name(class_2561 name) {
            this.name = name;
            return this;
        }

        public Builder<T> description(OptionDescription description) {
            this.description = description;
            return this;
        }

        public Builder<T> binding(T defaultValue, Supplier<T> getter, Consumer<T> setter) {
            this.defaultValue = defaultValue;
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        public Builder<T> controller(Function<Option<T>, ControllerBuilder<T>> controller) {
            this.controller = controller;
            return this;
        }

        public Option<T> build() {
            Option<T> option = new Option<>(name, description, defaultValue, getter, setter);
            option.controller = controller.apply(option).build();
            return option;
        }
    }
}
