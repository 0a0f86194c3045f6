// Stand-in for YACL's decimal field controller builder: a typed number, held to min/max.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;

public final class DoubleFieldControllerBuilder implements ControllerBuilder<Double> {
    private double min = -Double.MAX_VALUE;
    private double max = Double.MAX_VALUE;

    private DoubleFieldControllerBuilder() {
    }

    /**
     * The option argument is ignored in this stub, unlike YACL, whose builder keeps it to bind the
     * controller.
     */
    public static DoubleFieldControllerBuilder create(Option<Double> option) {
        return new DoubleFieldControllerBuilder();
    }

    public DoubleFieldControllerBuilder min(Double min) {
        this.min = min;
        return this;
    }

    public DoubleFieldControllerBuilder max(Double max) {
        this.max = max;
        return this;
    }

    @Override
    public Controller<Double> build() {
        double lo = min, hi = max;
        return new Controller<>() {
            @Override
            public Double typed(String text) {
                double value = Double.parseDouble(text.trim());
                if (Double.isNaN(value)) throw new NumberFormatException("not a number: " + text);
                return Math.max(lo, Math.min(hi, value));
            }
        };
    }
}
