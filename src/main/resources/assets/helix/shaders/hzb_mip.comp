#version 430 core

// HZB stage 2: builds one mip level from the level above it.
// Caller: HelixDepthCaptureService, once per level (8x8 groups over the destination size).
//   image unit 0 - source level (level - 1), r32f, read only
//   image unit 1 - destination level, r32f, write only
//   u_srcSize    - source level size
//   u_dstSize    - destination level size, max(1, src / 2) per axis
//
// Each texel keeps the farthest depth (max) of its 2x2 footprint. On an odd source side
// the last destination column/row also takes the extra source column/row, so every source
// texel is covered and a box is only found hidden behind everything that covers it.

layout(local_size_x = 8, local_size_y = 8, local_size_z = 1) in;

layout(binding = 0, r32f) uniform readonly image2D u_srcLevel;
layout(binding = 1, r32f) uniform writeonly image2D u_dstLevel;

uniform ivec2 u_srcSize;
uniform ivec2 u_dstSize;

void main() {
    ivec2 p = ivec2(gl_GlobalInvocationID.xy);
    if (p.x >= u_dstSize.x || p.y >= u_dstSize.y) return;

    ivec2 srcMax = max(u_srcSize - 1, ivec2(0));
    ivec2 lo = min(p * 2, srcMax);
    // Footprint is 2x2; the last column/row reaches to the source edge (3 wide on an odd side,
    // 1 wide when the side is already 1).
    ivec2 hi = min(p * 2 + 1, srcMax);
    if (p.x == u_dstSize.x - 1) hi.x = srcMax.x;
    if (p.y == u_dstSize.y - 1) hi.y = srcMax.y;

    float farthest = 0.0;
    for (int y = lo.y; y <= hi.y; y++) {
        for (int x = lo.x; x <= hi.x; x++) {
            farthest = max(farthest, imageLoad(u_srcLevel, ivec2(x, y)).r);
        }
    }
    imageStore(u_dstLevel, p, vec4(farthest, 0.0, 0.0, 0.0));
}
