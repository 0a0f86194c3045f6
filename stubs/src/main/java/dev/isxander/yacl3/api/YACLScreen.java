// Stand-in for YACL's generated settings screen: options edited by name, drawn as a text listing.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_437;

public final class YACLScreen extends class_437 {
    private final YetAnotherConfigLib config;
    private final class_437 parent;

    YACLScreen(YetAnotherConfigLib config, class_437 parent) {
        super(config.title);
        this.config = config;
        this.parent = parent;
    }

    /** The categories' names, in builder order. */
    public List<String> categories() {
        List<String> names = new ArrayList<>();
        for (ConfigCategory category : config.categories) names.add(category.name.getString());
        return names;
    }

    /** The pending value of the option with this name, as the screen shows the name. */
    public Object value(String option) {
        return find(option).pending;
    }

    /** Types the text into the option's field; a number past the field's bounds becomes the bound. */
    public void type(String option, String text) {
        typeInto(find(option), text);
    }

    /** Clicks the option's tick box. */
    public void toggle(String option) {
        toggle(find(option));
    }

    /** Puts the option's default back as its pending value. */
    public void reset(String option) {
        find(option).reset();
    }

    /** Applies every pending value to its binding, then saves through the config handler. */
    public void save() {
        for (ConfigCategory category : config.categories) {
            for (Option<?> option : category.options) option.apply();
        }
        config.saveFunction.run();
    }

    /** Back to the parent screen; unsaved pending values are dropped. */
    @Override
    public void method_25419() {
        class_310 client = class_310.method_1551();
        if (client != null) client.method_1507(parent);
    }

    @Override
    public List<String> listing() {
        List<String> lines = new ArrayList<>();
        lines.add(field_22785.getString());
        for (ConfigCategory category : config.categories) {
            lines.add("== " + category.name.getString() + " ==");
            for (Option<?> option : category.options) {
                lines.add("  " + option.name.getString() + ": " + option.pending
                        + "  (" + option.description.text.getString() + ")");
            }
        }
        return lines;
    }

    private Option<?> find(String name) {
        for (ConfigCategory category : config.categories) {
            for (Option<?> option : category.options) {
                if (option.name.getString().equals(name)) return option;
            }
        }
        throw new IllegalArgumentException("No option named " + name);
    }

    private static <T> void typeInto(Option<T> option, String text) {
        option.pending = option.controller.typed(text);
    }

    private static <T> void toggle(Option<T> option) {
        option.pending = option.controller.toggled(option.pending);
    }
}
