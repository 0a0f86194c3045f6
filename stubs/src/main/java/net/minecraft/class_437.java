// Stand-in for Minecraft's Screen (class_437): a titled screen whose drawing is a plain text listing.
package net.minecraft;

import java.util.List;

public class class_437 {
    protected final class_2561 field_22785;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    /** Closes the screen: the client shows no screen afterwards. */
    public void method_25419() {
        class_310 client = class_310.method_1551();
        if (client != null) client.method_1507(null);
    }

    /** What the screen draws, one line each: here just its title. */
    public List<String> listing() {
        return List.of(field_22785.getString());
    }
}
