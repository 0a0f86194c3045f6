// Stand-in for Minecraft's EntityType: an id, a size and a factory. The field_ types are the
// living mob types Helix names; the upper-case ones are the stand-in level's other kinds.
package net.minecraft;

import java.util.function.BiFunction;

public class class_1299<T extends class_1297> {
    public final String name;
    public final float width, height;
    private final BiFunction<class_1299<T>, class_1937, T> factory;

    public class_1299(String name, float width, float height, BiFunction<class_1299<T>, class_1937, T> factory) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.factory = factory;
    }

    /**
     * Every mob type gets the same 0.6 by 1.8 box, unlike Minecraft, where each type has its own
     * size.
     */
    private static class_1299<class_1309> mob(String field) {
        return new class_1299<>("mob_" + field.substring(6), 0.6f, 1.8f, class_1309::new);
    }

    /**
     * Builds the id from the stub's own name, so field_6042 gives minecraft:mob_6042 rather than
     * the type's registry id in Minecraft.
     */
    public static class_2960 method_5890(class_1299<?> type) {
        return class_2960.method_60655("minecraft", type.name);
    }

    /**
     * Never returns null, unlike Minecraft, which returns null for a type that the level's feature
     * flags do not enable.
     */
    public T method_5883(class_1937 level, class_3730 reason) {
        return factory.apply(this, level);
    }

    public static final class_1299<class_746> PLAYER = new class_1299<>("player", 0.6f, 1.8f, (t, l) -> new class_746(l));
    public static final class_1299<class_1542> ITEM = new class_1299<>("item", 0.25f, 0.25f, class_1542::new);
    public static final class_1299<class_1303> EXPERIENCE_ORB = new class_1299<>("experience_orb", 0.5f, 0.5f, class_1303::new);
    public static final class_1299<class_1540> FALLING_BLOCK = new class_1299<>("falling_block", 0.98f, 0.98f, class_1540::new);
    public static final class_1299<class_1676> ARROW = new class_1299<>("arrow", 0.5f, 0.5f, class_1676::new);
    public static final class_1299<class_1530> PAINTING = new class_1299<>("painting", 1f, 1f, class_1530::new);
    public static final class_1299<class_10255> BOAT = new class_1299<>("boat", 1.375f, 0.5625f, class_10255::new);
    public static final class_1299<class_1688> MINECART = new class_1299<>("minecart", 0.98f, 0.7f, class_1688::new);
    public static final class_1299<class_1309> field_16281 = mob("field_16281");
    public static final class_1299<class_1309> field_17713 = mob("field_17713");
    public static final class_1299<class_1309> field_17714 = mob("field_17714");
    public static final class_1299<class_1309> field_17943 = mob("field_17943");
    public static final class_1299<class_1309> field_20346 = mob("field_20346");
    public static final class_1299<class_1309> field_21973 = mob("field_21973");
    public static final class_1299<class_1309> field_22281 = mob("field_22281");
    public static final class_1299<class_1309> field_23214 = mob("field_23214");
    public static final class_1299<class_1309> field_23696 = mob("field_23696");
    public static final class_1299<class_1309> field_25751 = mob("field_25751");
    public static final class_1299<class_1309> field_28315 = mob("field_28315");
    public static final class_1299<class_1309> field_28402 = mob("field_28402");
    public static final class_1299<class_1309> field_30052 = mob("field_30052");
    public static final class_1299<class_1309> field_37419 = mob("field_37419");
    public static final class_1299<class_1309> field_37420 = mob("field_37420");
    public static final class_1299<class_1309> field_38095 = mob("field_38095");
    public static final class_1299<class_1309> field_38384 = mob("field_38384");
    public static final class_1299<class_1309> field_40116 = mob("field_40116");
    public static final class_1299<class_1309> field_42622 = mob("field_42622");
    public static final class_1299<class_1309> field_47244 = mob("field_47244");
    public static final class_1299<class_1309> field_47754 = mob("field_47754");
    public static final class_1299<class_1309> field_49148 = mob("field_49148");
    public static final class_1299<class_1309> field_54560 = mob("field_54560");
    public static final class_1299<class_1309> field_59668 = mob("field_59668");
    public static final class_1299<class_1309> field_6042 = mob("field_6042");
    public static final class_1299<class_1309> field_6046 = mob("field_6046");
    public static final class_1299<class_1309> field_6047 = mob("field_6047");
    public static final class_1299<class_1309> field_6048 = mob("field_6048");
    public static final class_1299<class_1309> field_6050 = mob("field_6050");
    public static final class_1299<class_1309> field_6051 = mob("field_6051");
    public static final class_1299<class_1309> field_6054 = mob("field_6054");
    public static final class_1299<class_1309> field_6055 = mob("field_6055");
    public static final class_1299<class_1309> field_6057 = mob("field_6057");
    public static final class_1299<class_1309> field_6059 = mob("field_6059");
    public static final class_1299<class_1309> field_6062 = mob("field_6062");
    public static final class_1299<class_1309> field_6065 = mob("field_6065");
    public static final class_1299<class_1309> field_6067 = mob("field_6067");
    public static final class_1299<class_1309> field_6069 = mob("field_6069");
    public static final class_1299<class_1309> field_6070 = mob("field_6070");
    public static final class_1299<class_1309> field_6071 = mob("field_6071");
    public static final class_1299<class_1309> field_6073 = mob("field_6073");
    public static final class_1299<class_1309> field_6074 = mob("field_6074");
    public static final class_1299<class_1309> field_6075 = mob("field_6075");
    public static final class_1299<class_1309> field_6076 = mob("field_6076");
    public static final class_1299<class_1309> field_6077 = mob("field_6077");
    public static final class_1299<class_1309> field_6078 = mob("field_6078");
    public static final class_1299<class_1309> field_6081 = mob("field_6081");
    public static final class_1299<class_1309> field_6085 = mob("field_6085");
    public static final class_1299<class_1309> field_6086 = mob("field_6086");
    public static final class_1299<class_1309> field_6087 = mob("field_6087");
    public static final class_1299<class_1309> field_6090 = mob("field_6090");
    public static final class_1299<class_1309> field_6091 = mob("field_6091");
    public static final class_1299<class_1309> field_6093 = mob("field_6093");
    public static final class_1299<class_1309> field_6095 = mob("field_6095");
    public static final class_1299<class_1309> field_6098 = mob("field_6098");
    public static final class_1299<class_1309> field_6099 = mob("field_6099");
    public static final class_1299<class_1309> field_6102 = mob("field_6102");
    public static final class_1299<class_1309> field_6104 = mob("field_6104");
    public static final class_1299<class_1309> field_6105 = mob("field_6105");
    public static final class_1299<class_1309> field_6107 = mob("field_6107");
    public static final class_1299<class_1309> field_6108 = mob("field_6108");
    public static final class_1299<class_1309> field_6109 = mob("field_6109");
    public static final class_1299<class_1309> field_6111 = mob("field_6111");
    public static final class_1299<class_1309> field_6113 = mob("field_6113");
    public static final class_1299<class_1309> field_6114 = mob("field_6114");
    public static final class_1299<class_1309> field_6115 = mob("field_6115");
    public static final class_1299<class_1309> field_6117 = mob("field_6117");
    public static final class_1299<class_1309> field_6118 = mob("field_6118");
    public static final class_1299<class_1309> field_61221 = mob("field_61221");
    public static final class_1299<class_1309> field_6123 = mob("field_6123");
    public static final class_1299<class_1309> field_6125 = mob("field_6125");
    public static final class_1299<class_1309> field_6128 = mob("field_6128");
    public static final class_1299<class_1309> field_6131 = mob("field_6131");
    public static final class_1299<class_1309> field_6132 = mob("field_6132");
    public static final class_1299<class_1309> field_6134 = mob("field_6134");
    public static final class_1299<class_1309> field_6137 = mob("field_6137");
    public static final class_1299<class_1309> field_6139 = mob("field_6139");
    public static final class_1299<class_1309> field_6140 = mob("field_6140");
    public static final class_1299<class_1309> field_6143 = mob("field_6143");
    public static final class_1299<class_1309> field_6145 = mob("field_6145");
    public static final class_1299<class_1309> field_6146 = mob("field_6146");
    public static final class_1299<class_1309> field_6147 = mob("field_6147");
    public static final class_1299<class_1309> field_62515 = mob("field_62515");
    public static final class_1299<class_1309> field_63289 = mob("field_63289");
    public static final class_1299<class_1309> field_63290 = mob("field_63290");
    public static final class_1299<class_1309> field_64132 = mob("field_64132");
}
