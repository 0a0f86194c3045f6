// Stand-in for Minecraft's MatrixStack: a stack of model transforms.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() { stack.push(new class_4665(new Matrix4f())); }

    public class_4665 method_23760() { return stack.peek(); }

    public void push() { stack.push(new class_4665(new Matrix4f(stack.peek().pose))); }

    public void pop() { stack.pop(); }

    public void translate(double x, double y, double z) { stack.peek().pose.translate((float) x, (float) y, (float) z); }

    /** One entry of the stack: its pose matrix. */
    public static final class class_4665 {
        private final Matrix4f pose;

        class_4665(Matrix4f pose) { this.pose = pose; }

        public Matrix4f method_23761() { return pose; }
    }
}
