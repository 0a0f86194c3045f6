// Stand-in for YACL's tick box controller builder: a click flips the value.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;

public final class TickBoxControllerBuilder implements ControllerBuilder<Boolean> {
    private TickBoxControllerBuilder() {
    }

    /**
     * The option is ignored here, unlike YACL, which keeps it.
     */
    public static TickBoxControllerBuilder create(Option<Boolean> option) {
        return new TickBoxControllerBuilder();
    }

    @Override
    public Controller<Boolean> build() {
        return new Controller<>() {
            @Override
            public Boolean toggled(Boolean current) {
                return !current;
            }
        };
    }
}
