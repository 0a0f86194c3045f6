package dev.ixrevex.helix.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Pure-math utilities for occlusion culling.
 *
 * All methods are static.
 */
@Environment(EnvType.CLIENT)
public final class MathUtil {
	private MathUtil() {
	}

	/**
	 * Mutable 2D vector for out-parameter returns.
	 */
	@Environment(EnvType.CLIENT)
	public static final class Vector2fMut {
		public float x, y;
		public void set(float x, float y) { this.x = x; this.y = y; }
	}

	/**
	 * Projects a world-space AABB through a view-projection matrix to screen-space
	 * UV [0,1] coordinates and returns the closest depth (NDC z in ~[-1,1]).
	 *
	 * @return closest NDC depth, or {@link Float#NaN} if any corner is behind the camera
	 */
	public static float projectAABBToScreenUV(
			Vector3f aabbMin, Vector3f aabbMax,
			Matrix4f viewProj,
			Vector2fMut outUVMin, Vector2fMut outUVMax) {

		float minU = Float.POSITIVE_INFINITY, minV = Float.POSITIVE_INFINITY;
		float maxU = Float.NEGATIVE_INFINITY, maxV = Float.NEGATIVE_INFINITY;
		float closestZ = Float.POSITIVE_INFINITY;

		Vector4f corner = new Vector4f();

		for (int i = 0; i < 8; i++) {
			// Bits 0, 1 and 2 of i choose min or max for x, y and z, covering all 8 corners.
			float x = (i & 1) == 0 ? aabbMin.x : aabbMax.x;
			float y = (i & 2) == 0 ? aabbMin.y : aabbMax.y;
			float z = (i & 4) == 0 ? aabbMin.z : aabbMax.z;

			corner.set(x, y, z, 1.0f);
			viewProj.transform(corner);

			// A corner with w <= 0 is at or behind the camera plane, and dividing by w would flip
			// it. Callers must test for NaN with isNaN, since NaN compares false.
			if (corner.w <= 0.0f) {
				return Float.NaN;
			}

			float invW = 1.0f / corner.w;
			// NDC -1 maps to 0 and 1 maps to 1. Off-screen corners can fall outside [0,1], and no
			// clamping is done.
			float u = corner.x * invW * 0.5f + 0.5f;
			float v = corner.y * invW * 0.5f + 0.5f;

			minU = Math.min(minU, u);
			minV = Math.min(minV, v);
			maxU = Math.max(maxU, u);
			maxV = Math.max(maxV, v);
			closestZ = Math.min(closestZ, corner.z * invW);
		}

		outUVMin.set(minU, minV);
		outUVMax.set(maxU, maxV);
		return closestZ;
	}

	/**
	 * Selects the mip level for Hi-Z lookup based on screen-space UV quad size, in pixels of the
	 * HZB's mip 0 (width × height).
	 */
	public static int selectMipLevel(float minU, float minV, float maxU, float maxV, int width, int height, int maxMip) {
		float w = (maxU - minU) * width;
		float h = (maxV - minV) * height;
		float maxDim = Math.max(w, h);
		// A zero or inverted extent selects the coarsest mip.
		if (maxDim <= 0.0f) {
			return maxMip;
		}
		// This is floor(log2(maxDim)). For example, 0.25 pixels gives -2, which is clamped to 0,
		// and 4 gives 2.
		int mip = (int) Math.floor(Math.log(maxDim) / Math.log(2.0));
		return Math.max(0, Math.min(maxMip, mip));
	}
}
