#version 430 core

// HZB stage 1: copies the scene depth buffer into HZB mip 0.
// Caller: HelixDepthCaptureService (8x8 groups, ceil(width/8) x ceil(height/8)).
//   u_sampler    - scene depth texture, texture unit 0 (compare mode off, so .r is the depth)
//   u_resolution - depth/HZB mip 0 size in pixels
//   image unit 0 - HZB mip 0, r32f, write only

layout(local_size_x = 8, local_size_y = 8, local_size_z = 1) in;

layout(binding = 0) uniform sampler2D u_sampler;
uniform ivec2 u_resolution;

layout(binding = 0, r32f) uniform writeonly image2D u_hzbMip0;

void main() {
    ivec2 p = ivec2(gl_GlobalInvocationID.xy);
    // The last groups overhang the image edge.
    if (p.x >= u_resolution.x || p.y >= u_resolution.y) return;

    float depth = texelFetch(u_sampler, p, 0).r;
    imageStore(u_hzbMip0, p, vec4(depth, 0.0, 0.0, 0.0));
}
