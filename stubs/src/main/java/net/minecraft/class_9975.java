// Stand-in for Minecraft's sky renderer: the sun, the moon and the stars.
package net.minecraft;

public class class_9975 {
    public void method_62307(class_4587 poseStack, float sunAngle, float moonAngle, float starAngle,
                             class_12131 phase, float sunIntensity, float starBrightness) {
        // The angles are ignored and nothing is drawn: each body only records its name.
        method_62303(sunIntensity, poseStack);
        method_62304(phase, sunIntensity, poseStack);
        method_62310(starBrightness, poseStack);
    }

    public void method_62303(float sunIntensity, class_4587 poseStack) { class_310.method_1551().report.sky.add("sun"); }

    public void method_62304(class_12131 phase, float moonIntensity, class_4587 poseStack) { class_310.method_1551().report.sky.add("moon"); }

    public void method_62310(float starBrightness, class_4587 poseStack) { class_310.method_1551().report.sky.add("stars"); }
}
