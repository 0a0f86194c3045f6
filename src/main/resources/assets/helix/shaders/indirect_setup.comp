#version 430 core

// Builds the per-batch instance lists for the multi-draw-indirect entity pass.
// One invocation per captured entity; dispatched as ceil(u_entityCount / 64) groups.

layout(local_size_x = 64, local_size_y = 1, local_size_z = 1) in;

const uint CAPTURE_WORDS   = 22u;   // 88-byte capture record
const uint INSTANCE_WORDS  = 18u;   // 72-byte instance record
const uint MAX_BATCHES     = 128u;
const uint SLOTS_PER_BATCH = 64u;   // 8192 instances / 128 batches
const uint MAX_INSTANCES   = 8192u;

// Capture record (88 bytes, tightly packed, so read as words):
//   0  mat4  modelMatrix (column-major)
//   64 uint  lightmapUV
//   68 uint  overlayUV
//   72 int   entityTypeId (batch index)
//   76 int   visibilityIndex (-1 = no visibility data)
//   80 int   entityId (-1 = none)
//   84 uint  pad
layout(std430, binding = 3) readonly buffer CaptureBuffer {
    uint captureWords[];
};

// Batch metadata record (32 bytes).
struct BatchMeta {
    uint indexCount;      // 0
    uint firstIndex;      // 4
    int  baseVertex;      // 8
    uint baseInstance;    // 12
    uint textureId;       // 16
    uint renderLayerMask; // 20
    uint pad0;            // 24
    uint pad1;            // 28
};
layout(std430, binding = 4) readonly buffer BatchMetaBuffer {
    BatchMeta batchMeta[];
};

// GL DrawElementsIndirectCommand (20 bytes).
struct DrawCommand {
    uint count;           // 0
    uint instanceCount;   // 4
    uint firstIndex;      // 8
    int  baseVertex;      // 12
    uint baseInstance;    // 16
};
layout(std430, binding = 5) readonly buffer DrawCommands {
    DrawCommand commands[];
};

// One counter per batch, cleared to 0 each frame.
layout(std430, binding = 6) buffer BatchCounters {
    uint batchCounters[];
};

// Instance record (72 bytes, tightly packed, so written as words):
//   0  mat4 instanceMatrix (column-major)
//   64 uint lightmapUV
//   68 uint overlayUV
layout(std430, binding = 7) writeonly buffer InstanceBuffer {
    uint instanceWords[];
};

// Visibility bits: bit (i % 32) of word (i / 32), set = visible.
layout(std430, binding = 8) readonly buffer VisibilityBits {
    uint visibilityBits[];
};

uniform uint u_entityCount;
uniform uint u_batchCount;
uniform uint u_visibilityEntityCount;

void main() {
    uint captureIndex = gl_GlobalInvocationID.x;
    if (captureIndex >= u_entityCount) return;

    uint src = captureIndex * CAPTURE_WORDS;
    uint lightmapUV = captureWords[src + 16u];
    uint overlayUV  = captureWords[src + 17u];
    int  batch      = int(captureWords[src + 18u]);
    int  visIndex   = int(captureWords[src + 19u]);

    if (batch < 0 || uint(batch) >= u_batchCount || uint(batch) >= MAX_BATCHES) return;

    // A negative or out-of-range index carries no visibility data: the entity is kept.
    if (visIndex >= 0
            && uint(visIndex) < u_visibilityEntityCount
            && uint(visIndex) < uint(visibilityBits.length()) * 32u) {
        uint word = visibilityBits[uint(visIndex) >> 5u];
        if ((word & (1u << (uint(visIndex) & 31u))) == 0u) return;
    }

    uint slot = atomicAdd(batchCounters[batch], 1u);
    if (slot >= SLOTS_PER_BATCH) return;

    uint instanceIndex = commands[batch].baseInstance + slot;
    if (instanceIndex >= MAX_INSTANCES) return;

    uint dst = instanceIndex * INSTANCE_WORDS;
    for (uint k = 0u; k < 16u; ++k) {
        instanceWords[dst + k] = captureWords[src + k];
    }
    instanceWords[dst + 16u] = lightmapUV;
    instanceWords[dst + 17u] = overlayUV;
}
