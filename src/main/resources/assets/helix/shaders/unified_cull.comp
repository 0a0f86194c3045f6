#version 430 core

// Entity visibility: always-render distance, render distance, frustum, then HZB occlusion.
// Caller: HelixCullingService, ceil(entityCount / 64) groups of 64.
//   uniform block 0 (std140) - FrameUniformsUbo, 208 bytes
//   storage 0                - EntityCollector records, 32 bytes each
//   storage 1                - visibility bits: bit (i % 32) of word (i / 32), set = visible
//   storage 2                - five uint counters, zeroed before each dispatch
//   u_hzb                    - HZB pyramid (r32f, max depth per texel), texture unit 0

layout(local_size_x = 64, local_size_y = 1, local_size_z = 1) in;

layout(std140, binding = 0) uniform FrameUniforms {
    vec4 u_frustumPlanes[6];     //   0: normalised, normal pointing inwards (inside: dot >= 0)
    vec4 u_cameraPos;            //  96: xyz = camera world position
    // 112: viewProj written row by row, so this default column-major mat4 is its transpose;
    //      clip = vec4(world, 1.0) * u_viewProjT.
    mat4 u_viewProjT;
    int  u_renderDistanceBlocks; // 176
    int  u_alwaysRenderBlocks;   // 180
    int  u_screenWidth;          // 184
    int  u_screenHeight;         // 188
    int  u_hzbWidth;             // 192
    int  u_hzbHeight;            // 196
    int  u_maxMipLevel;          // 200: highest HZB mip index
    int  u_entityCount;          // 204
};

struct EntityAabb {
    vec4 minAndRadius; // xyz = box min, w = bounding radius (half diagonal)
    vec4 maxAndPad;    // xyz = box max
};

layout(std430, binding = 0) readonly buffer EntityAabbs {
    EntityAabb entities[];
};

layout(std430, binding = 1) buffer VisibilityBits {
    uint visibilityBits[];
};

// Same order as HelixFrameStats.setCullingStats after its total (the entity count):
// visible (forced ones included), then culled by occlusion, frustum and distance, then forced.
layout(std430, binding = 2) buffer CullStats {
    uint statVisible;
    uint statCulledOcclusion;
    uint statCulledFrustum;
    uint statCulledDistance;
    uint statForcedAlwaysRender;
};

layout(binding = 0) uniform sampler2D u_hzb;

bool outsideFrustum(vec3 bmin, vec3 bmax) {
    for (int i = 0; i < 6; i++) {
        vec4 plane = u_frustumPlanes[i];
        // Corner furthest along the plane normal; if even it is outside, the whole box is.
        vec3 positive = vec3(plane.x >= 0.0 ? bmax.x : bmin.x,
                             plane.y >= 0.0 ? bmax.y : bmin.y,
                             plane.z >= 0.0 ? bmax.z : bmin.z);
        if (dot(plane.xyz, positive) + plane.w < 0.0) return true;
    }
    return false;
}

// True when the box lies behind everything the HZB holds over its screen rectangle.
bool occludedByHzb(vec3 bmin, vec3 bmax) {
    if (u_hzbWidth <= 0 || u_hzbHeight <= 0) return false;

    vec2 uvMin = vec2(1.0e30);
    vec2 uvMax = vec2(-1.0e30);
    float nearestDepth = 1.0e30;

    for (int i = 0; i < 8; i++) {
        vec3 corner = vec3((i & 1) == 0 ? bmin.x : bmax.x,
                           (i & 2) == 0 ? bmin.y : bmax.y,
                           (i & 4) == 0 ? bmin.z : bmax.z);
        vec4 clip = vec4(corner, 1.0) * u_viewProjT;
        // A corner at/behind the camera or in front of the near plane: the box crosses the near
        // plane, so it counts as visible.
        if (clip.w <= 0.0 || clip.z < -clip.w) return false;
        vec3 ndc = clip.xyz / clip.w;
        uvMin = min(uvMin, ndc.xy * 0.5 + 0.5);
        uvMax = max(uvMax, ndc.xy * 0.5 + 0.5);
        // Window depth with the default depth range: 0 near, 1 far.
        nearestDepth = min(nearestDepth, ndc.z * 0.5 + 0.5);
    }

    // Nothing on screen to test against: keep it visible.
    if (uvMax.x < 0.0 || uvMax.y < 0.0 || uvMin.x > 1.0 || uvMin.y > 1.0) return false;

    // Screen rectangle in HZB mip-0 pixels, limited to the screen.
    vec2 hzbSize = vec2(u_hzbWidth, u_hzbHeight);
    vec2 pxMin = clamp(uvMin, 0.0, 1.0) * hzbSize;
    vec2 pxMax = clamp(uvMax, 0.0, 1.0) * hzbSize;

    // MathUtil.selectMipLevel: floor(log2(larger side)) clamped to [0, maxMip];
    // an empty rectangle takes the coarsest level.
    float maxDim = max(pxMax.x - pxMin.x, pxMax.y - pxMin.y);
    int level = maxDim <= 0.0 ? u_maxMipLevel
                              : clamp(int(floor(log2(maxDim))), 0, u_maxMipLevel);

    // Every texel of that level covering the rectangle. The last texel of a level also holds
    // the folded-in odd edge, so indices are clamped to the level size.
    // GL mip sizes, computed rather than queried: level differs between invocations.
    ivec2 levelSize = max(ivec2(u_hzbWidth, u_hzbHeight) >> level, ivec2(1));
    ivec2 lo = clamp(ivec2(floor(pxMin)) >> level, ivec2(0), levelSize - 1);
    ivec2 hi = clamp(ivec2(floor(pxMax)) >> level, ivec2(0), levelSize - 1);

    float farthest = 0.0;
    for (int y = lo.y; y <= hi.y; y++) {
        for (int x = lo.x; x <= hi.x; x++) {
            farthest = max(farthest, texelFetch(u_hzb, ivec2(x, y), level).r);
        }
    }
    return nearestDepth > farthest;
}

void main() {
    uint idx = gl_GlobalInvocationID.x;
    if (idx >= uint(max(u_entityCount, 0))) return;

    EntityAabb e = entities[idx];
    vec3 bmin = e.minAndRadius.xyz;
    vec3 bmax = e.maxAndPad.xyz;
    float radius = e.minAndRadius.w;

    // Distance to the nearest point of the bounding sphere (0 when the camera is inside it).
    float dist = max(length((bmin + bmax) * 0.5 - u_cameraPos.xyz) - radius, 0.0);

    bool visible;
    if (dist <= float(u_alwaysRenderBlocks)) {
        visible = true;
        atomicAdd(statForcedAlwaysRender, 1u);
    } else if (dist > float(u_renderDistanceBlocks)) {
        visible = false;
        atomicAdd(statCulledDistance, 1u);
    } else if (outsideFrustum(bmin, bmax)) {
        visible = false;
        atomicAdd(statCulledFrustum, 1u);
    } else if (occludedByHzb(bmin, bmax)) {
        visible = false;
        atomicAdd(statCulledOcclusion, 1u);
    } else {
        visible = true;
    }

    if (visible) {
        atomicAdd(statVisible, 1u);
        atomicOr(visibilityBits[idx >> 5u], 1u << (idx & 31u));
    }
}
