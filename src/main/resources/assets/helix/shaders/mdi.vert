#version 430 core

// Per-vertex (binding 0, stride 20): position at offset 0, UV at offset 12.
layout(location = 0) in vec3 a_position;
layout(location = 2) in vec2 a_uv;

// Per-instance (binding 1, stride 72, divisor 1): matrix columns at locations 3..6
// (offsets 0/16/32/48), then two integer attributes at location 7 (offset 64):
// x = packed lightmap UV, y = packed overlay UV.
layout(location = 3) in mat4 a_instanceMatrix;
layout(location = 7) in uvec2 a_instanceData;

uniform mat4 u_viewProj;

out vec2 v_uv;
flat out uint v_lightmap;

void main() {
    gl_Position = u_viewProj * a_instanceMatrix * vec4(a_position, 1.0);
    v_uv = a_uv;
    v_lightmap = a_instanceData.x;
}
