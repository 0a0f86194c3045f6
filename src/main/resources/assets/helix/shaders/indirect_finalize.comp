#version 430 core

// Copies each batch's instance count into its draw command, capped at the batch's slots.
// Dispatched as a single workgroup covering up to 128 batches.

layout(local_size_x = 128, local_size_y = 1, local_size_z = 1) in;

const uint MAX_BATCHES     = 128u;
const uint SLOTS_PER_BATCH = 64u;   // 8192 instances / 128 batches

// GL DrawElementsIndirectCommand (20 bytes).
struct DrawCommand {
    uint count;           // 0
    uint instanceCount;   // 4
    uint firstIndex;      // 8
    int  baseVertex;      // 12
    uint baseInstance;    // 16
};
layout(std430, binding = 5) buffer DrawCommands {
    DrawCommand commands[];
};

layout(std430, binding = 6) readonly buffer BatchCounters {
    uint batchCounters[];
};

uniform uint u_batchCount;

void main() {
    uint batch = gl_LocalInvocationID.x;
    if (batch >= u_batchCount || batch >= MAX_BATCHES) return;

    commands[batch].instanceCount = min(batchCounters[batch], SLOTS_PER_BATCH);
}
