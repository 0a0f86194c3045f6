// Part of the client stand-in: what the last frame did, for the periodic summary and for tests.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FrameReport {
    public int entitiesPresent, entitiesAllowed, submitRequests;
    public final Set<Integer> allowed = new LinkedHashSet<>();
    public final Set<Integer> submitted = new LinkedHashSet<>();
    public int blockEntitiesPresent, blockEntityStates, blockEntitiesSubmitted;
    public int shadowsExtracted;
    public boolean outlinePass, vignette, rain, lightUpdated, debugRenderer;
    public final Set<String> sky = new LinkedHashSet<>();
    public final Set<String> overlays = new LinkedHashSet<>();
    public class_4063 clouds;
    public final List<String> hud = new ArrayList<>();
    // Kept across frames: set by the last tick.
    public int particles, weatherParticles, weatherRadius, textures, sounds, compileQueue;

    void beginFrame() {
        entitiesPresent = entitiesAllowed = submitRequests = 0;
        allowed.clear();
        submitted.clear();
        blockEntitiesPresent = blockEntityStates = blockEntitiesSubmitted = shadowsExtracted = 0;
        outlinePass = vignette = rain = lightUpdated = debugRenderer = false;
        sky.clear();
        overlays.clear();
        clouds = null;
        hud.clear();
    }

    public String summary() {
        return String.format("entities %d/%d rendered (%d submitted one by one, %d through the indirect path, %d shadows, outline %s); "
                        + "block entities %d/%d; particles %d; sky %s; weather %s, %d particles, radius %d; clouds %s; "
                        + "overlays %s%s; light %s; debug renderer %s; textures %d; sounds %d; compile queue %d",
                entitiesAllowed, entitiesPresent, submitted.size(), submitRequests - submitted.size(), shadowsExtracted, outlinePass ? "on" : "off",
                blockEntitiesSubmitted, blockEntitiesPresent, particles, sky.isEmpty() ? "none" : String.join("+", sky),
                rain ? "rain drawn" : "no rain", weatherParticles, weatherRadius, clouds,
                vignette ? "vignette " : "", overlays.isEmpty() && !vignette ? "none" : String.join(" ", overlays),
                lightUpdated ? "updated" : "kept", debugRenderer ? "ran" : "skipped", textures, sounds, compileQueue);
    }
}
