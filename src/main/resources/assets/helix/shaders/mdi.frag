#version 430 core

in vec2 v_uv;
flat in uint v_lightmap;

// Texture unit 0; no sampler uniform is set from the Java side.
layout(binding = 0) uniform sampler2D u_texture;

layout(location = 0) out vec4 fragColor;

void main() {
    vec4 texel = texture(u_texture, v_uv);
    if (texel.a < 0.1) discard;

    // Packed light: block light in the low 16 bits, sky light in the high 16 bits (0..240 each).
    float block = float(v_lightmap & 0xFFFFu) / 240.0;
    float sky   = float(v_lightmap >> 16u) / 240.0;
    float light = clamp(max(block, sky), 0.0, 1.0);

    fragColor = vec4(texel.rgb * mix(0.1, 1.0, light), texel.a);
}
