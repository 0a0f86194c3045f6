// Stand-in for Minecraft's Particle: lives for a number of ticks.
package net.minecraft;

public class class_703 {
    private int age;
    private final int lifetime;

    public class_703(int lifetime) { this.lifetime = lifetime; }

    /** Ages the particle one tick; false once it has died. */
    public boolean tick() { return ++age < lifetime; }
}
