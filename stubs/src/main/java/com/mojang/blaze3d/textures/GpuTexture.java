// Stand-in for Minecraft's GPU texture handle.
package com.mojang.blaze3d.textures;

public abstract class GpuTexture {
    public abstract void close();
}
