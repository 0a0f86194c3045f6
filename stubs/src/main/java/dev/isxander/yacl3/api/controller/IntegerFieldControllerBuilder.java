// Stand-in for YACL's integer field controller builder: a typed number, held to min/max.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;

public final class IntegerFieldControllerBuilder implements ControllerBuilder<Integer> {
    private int min = Integer.MIN_VALUE;
    private int max = Integer.MAX_VALUE;

    private IntegerFieldControllerBuilder() {
    }

    /**
     * The option argument is ignored in this stub, unlike YACL, whose builder keeps it to bind the
     * controller.
     */
    public static IntegerFieldControllerBuilder create(Option<Integer> option) {
        return new IntegerFieldControllerBuilder();
    }

    public IntegerFieldControllerBuilder min(Integer min) {
        this.min = min;
        return this;
    }

    public IntegerFieldControllerBuilder max(Integer max) {
        this.max = max;
        return this;
    }

    @Override
    public Controller<Integer> build() {
        int lo = min, hi = max;
        return new Controller<>() {
            @Override
            public Integer typed(String text) {
                long value = Long.parseLong(text.trim()); // a number past int range still clamps
                return (int) Math.max(lo, Math.min(hi, value));
            }
        };
    }
}
