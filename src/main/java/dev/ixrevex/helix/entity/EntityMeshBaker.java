package dev.ixrevex.helix.entity;

import dev.ixrevex.helix.util.HelixLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_310;
import net.minecraft.class_3730;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_583;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_897;
import net.minecraft.class_898;
import net.minecraft.class_922;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL45;

/**
 * Bakes the root model part of living-entity renderers into a single
 * <strong>shared</strong> VBO + IBO pair.
 *
 * <p>Each baked model occupies a contiguous slice of the shared buffers. The
 * slice is described by a {@link BatchMeta} (index count, first-index, base
 * vertex, texture id, render-layer mask). A draw for that model reduces to:
 *
 * <pre>
 *   glDrawElementsBaseVertex(GL_TRIANGLES, meta.indexCount, GL_UNSIGNED_INT,
 *                            (long)meta.firstIndex * 4L, meta.baseVertex);
 * </pre>
 *
 * Vertices are stored as 5 floats (xyz position + uv). Normals and colors are
 * not recorded.
 *
 * <h3>Capture mechanism</h3>
 * <p>Vertices are obtained via {@link RecordingVertexConsumer}, which
 * implements {@link class_4588} and records what the model part emits.
 *
 * <p>If the baker fails for any reason (renderer incompatible, no level,
 * buffer overflow), {@link #ensureBaked(class_1299)} returns {@code null}.
 *
 * <p>Threading: {@link #ensureBaked} must be called on the render thread.
 */
@Environment(EnvType.CLIENT)
public final class EntityMeshBaker {

	/** Vertex layout: 3 floats pos + 2 floats UV = 5 floats = 20 bytes. */
	public static final int VERTEX_SIZE_BYTES  = 20;
	/**
	 * Must equal VERTEX_SIZE_BYTES / Float.BYTES: 5 floats × 4 bytes = 20 bytes.
	 */
	public static final int FLOATS_PER_VERTEX  = 5;

	/** Fixed buffer capacities. */
	private static final long VBO_CAPACITY_BYTES = 4L * 1024 * 1024; // 4 MB
	/**
	 * The buffers never grow. The VBO holds 4 MB / 20 B = 209,715 vertices in total and the IBO
	 * holds 2 MB / 4 B = 524,288 indices, shared by every baked model.
	 */
	private static final long IBO_CAPACITY_BYTES = 2L * 1024 * 1024; // 2 MB

	/** Meta produced by a successful bake — everything needed to issue a draw. */
	@Environment(EnvType.CLIENT)
	public static final class BatchMeta {
		public final int indexCount;
		public final int firstIndex;
		public final int baseVertex;
		public final int textureId;
		public final int renderLayerMask;

		public BatchMeta(int indexCount, int firstIndex, int baseVertex,
						 int textureId, int renderLayerMask) {
			this.indexCount      = indexCount;
			this.firstIndex      = firstIndex;
			this.baseVertex      = baseVertex;
			this.textureId       = textureId;
			this.renderLayerMask = renderLayerMask;
		}
	}

	// ── Shared buffers ────────────────────────────────────────────────────────

	private static int sharedVboId = 0;
	private static int sharedIboId = 0;

	/**
	 * Byte offsets of the next free slot. They only move forward, and only free() resets them, so
	 * a baked slice is never reclaimed or overwritten.
	 */
	private static long vboCursor = 0;
	private static long iboCursor = 0;

	// ── State maps ────────────────────────────────────────────────────────────

	private static final Map<class_1299<?>, BatchMeta> CACHE = new HashMap<>();
	/**
	 * Holds successful bakes only, so a failed type is baked again on every later call.
	 */
	private static boolean initialised = false;

	private EntityMeshBaker() {}

	// ── Lifecycle ─────────────────────────────────────────────────────────────

	/** Allocate the shared VBO + IBO. Idempotent. */
	public static synchronized void init() {
		if (initialised) return;
		sharedVboId = GL45.glCreateBuffers();
		sharedIboId = GL45.glCreateBuffers();
		// Immutable storage: the size is fixed here, and DYNAMIC_STORAGE_BIT is what permits the
		// later glNamedBufferSubData uploads.
		GL45.glNamedBufferStorage(sharedVboId, VBO_CAPACITY_BYTES, GL45.GL_DYNAMIC_STORAGE_BIT);
		GL45.glNamedBufferStorage(sharedIboId, IBO_CAPACITY_BYTES, GL45.GL_DYNAMIC_STORAGE_BIT);
		initialised = true;
		HelixLogger.info("EntityMeshBaker initialised — VBO={} ({}KB), IBO={} ({}KB)",
				sharedVboId, VBO_CAPACITY_BYTES / 1024, sharedIboId, IBO_CAPACITY_BYTES / 1024);
	}

	public static int sharedVboId() { return sharedVboId; }
	public static int sharedIboId() { return sharedIboId; }

	// ── Bake API ──────────────────────────────────────────────────────────────

	/**
	 * Bake {@code type} into the shared buffers if not yet baked.
	 *
	 * @return Its {@link BatchMeta}, or {@code null} if baking failed
	 *         (incompatible renderer, no level, buffer overflow, etc.).
	 *         Failures are not cached.
	 */
	public static synchronized BatchMeta ensureBaked(class_1299<?> type) {
		if (type == null) return null;
		BatchMeta cached = CACHE.get(type);
		if (cached != null) return cached;

		// Lazy allocation on the first cache miss, so init() must run on the thread that owns the
		// GL context.
		if (!initialised) init();

		try {
			// A null result is not cached, so a type that keeps failing repeats the entity
			// creation and capture on each call.
			BatchMeta meta = bake(type);
			if (meta != null) {
				CACHE.put(type, meta);
				HelixLogger.debug("Baked mesh for {} → indexCount={}, firstIndex={}, baseVertex={}",
						class_1299.method_5890(type),
						meta.indexCount, meta.firstIndex, meta.baseVertex);
			}
			return meta;
		} catch (Throwable t) {
			HelixLogger.warn("Failed to bake mesh for {}: {}",
					class_1299.method_5890(type), t.getMessage());
			return null;
		}
	}

	/**
	 * Cache lookup only. It never bakes and returns null for types not yet baked.
	 */
	public static BatchMeta metaFor(class_1299<?> type) { return CACHE.get(type); }

	/** Release shared resources and clear the cache. */
	public static synchronized void free() {
		if (sharedVboId != 0) { GL15.glDeleteBuffers(sharedVboId); sharedVboId = 0; }
		if (sharedIboId != 0) { GL15.glDeleteBuffers(sharedIboId); sharedIboId = 0; }
		// Metas returned before free() point into deleted buffers. After init() runs again, their
		// offsets may overlap new bakes.
		vboCursor = 0;
		iboCursor = 0;
		CACHE.clear();
		initialised = false;
	}

	// ── Bake logic ────────────────────────────────────────────────────────────

	private static BatchMeta bake(class_1299<?> type) {
		class_310 mc = class_310.method_1551();
		class_638 level = mc.field_1687;
		if (level == null) {
			HelixLogger.debug("Cannot bake {} — no level loaded",
					class_1299.method_5890(type));
			return null;
		}

		// Create a throw-away entity instance to obtain its renderer.
		class_1297 entity;
		try {
			// The entity is used only to look up its renderer. This method does not add it to the
			// level.
			entity = type.method_5883(level, class_3730.field_16462);
		} catch (Throwable t) {
			HelixLogger.debug("EntityType.create failed for {}: {}",
					class_1299.method_5890(type), t.getMessage());
			return null;
		}
		if (entity == null) return null;

		class_898 dispatcher = mc.method_1561();
		class_897<?, ?> renderer;
		try {
			renderer = dispatcher.method_3953(entity);
		} catch (Throwable t) {
			HelixLogger.debug("getRenderer failed for {}: {}",
					class_1299.method_5890(type), t.getMessage());
			return null;
		}

		if (!(renderer instanceof class_922<?, ?, ?> livingRenderer)) {
			HelixLogger.debug("Renderer for {} is not a LivingEntityRenderer — skipping",
					class_1299.method_5890(type));
			return null;
		}

		// Capture model geometry via recording consumer.
		RecordingVertexConsumer recorder = new RecordingVertexConsumer();
		// A fresh pose stack is used so captured positions are in the model's own space, with no
		// entity transform applied.
		class_4587 poseStack = new class_4587();

		try {
			class_583<?> model = livingRenderer.method_4038();
			if (model == null) return null;
			class_630 root = model.method_63512();
			if (root == null) return null;

			// The light and overlay arguments have no effect on the result because the recorder
			// discards them.
			root.method_22698(poseStack, recorder, 0xF000F0, 0);
		} catch (Throwable t) {
			HelixLogger.debug("root.render failed for {}: {}",
					class_1299.method_5890(type), t.getMessage());
			return null;
		}

		if (recorder.vertexCount() == 0) {
			HelixLogger.debug("Bake produced 0 vertices for {}",
					class_1299.method_5890(type));
			return null;
		}

		// ── Append the captured vertices to the shared buffers ───────────────────
		int vertexCount = recorder.vertexCount();
		long vertexBytes = (long) vertexCount * VERTEX_SIZE_BYTES;
		// Checked before any upload. A rejected model leaves both cursors untouched, so a smaller
		// model may still fit afterwards.
		if (vboCursor + vertexBytes > VBO_CAPACITY_BYTES) {
			HelixLogger.warn("VBO overflow baking {} — skipping", class_1299.method_5890(type));
			return null;
		}

		// Assumes the part emits quads. Integer division drops any trailing 1–3 vertices from the
		// index list. Example: 26 vertices → 6 quads → 36 indices.
		int quadCount  = vertexCount / 4;
		int indexCount = quadCount * 6;
		long indexBytes = (long) indexCount * Integer.BYTES;
		if (iboCursor + indexBytes > IBO_CAPACITY_BYTES) {
			HelixLogger.warn("IBO overflow baking {} — skipping", class_1299.method_5890(type));
			return null;
		}

		// Offsets are captured before the cursors advance. They become this model's slice start.
		long vboOffset = vboCursor;
		long iboOffset = iboCursor;

		// Upload vertex data.
		GL45.glNamedBufferSubData(sharedVboId, vboOffset, recorder.vertexData());

		// Upload index data: convert quad index pattern to triangles.
		IntBuffer idxBuf = quadToTriangleIndices(quadCount);
		GL45.glNamedBufferSubData(sharedIboId, iboOffset, idxBuf);

		// Cursors advance only after both uploads have been issued.
		vboCursor += vertexBytes;
		iboCursor += indexBytes;

		// Texture id is not tracked by the baker. Store 0.
		int textureId = 0;

		// Exact division, because vboCursor is always a multiple of 20. Example: vboOffset 4800 →
		// baseVertex 240; iboOffset 144 → firstIndex 36. Indices start at 0 for each model, and
		// baseVertex is added at draw time.
		int baseVertex = (int) (vboOffset / VERTEX_SIZE_BYTES);
		int firstIndex = (int) (iboOffset / Integer.BYTES);
		// -1 sets every bit of the render-layer mask.
		return new BatchMeta(indexCount, firstIndex, baseVertex, textureId, -1);
	}

	// ── Index conversion ─────────────────────────────────────────────────────

	/** Convert N quads (4 verts each) into 2*N triangles. */
	private static IntBuffer quadToTriangleIndices(int quadCount) {
		// Native-order direct buffer for the LWJGL upload. Example: 2 quads → 12 ints → 48 bytes.
		IntBuffer buf = ByteBuffer.allocateDirect(quadCount * 6 * Integer.BYTES)
				.order(ByteOrder.nativeOrder())
				.asIntBuffer();
		// Each quad v0..v3 becomes triangles (v0,v1,v2) and (v0,v2,v3), which share the v0–v2
		// diagonal.
		for (int q = 0; q < quadCount; q++) {
			int base = q * 4;
			// Triangle 1: 0, 1, 2
			buf.put(base + 0);
			buf.put(base + 1);
			buf.put(base + 2);
			// Triangle 2: 0, 2, 3
			buf.put(base + 0);
			buf.put(base + 2);
			buf.put(base + 3);
		}
		// Sets position 0 and limit = written count, so the upload sends exactly quadCount × 6
		// ints.
		buf.flip();
		return buf;
	}

	// ── Recording vertex consumer ─────────────────────────────────────────────

	/**
	 * Captures vertices emitted by ModelPart.render() into a flat float buffer.
	 * No GL calls are made while recording (the buffers are uploaded separately).
	 *
	 * <p>Only position and UV are recorded; each normal call commits one vertex.
	 */
	@Environment(EnvType.CLIENT)
	static final class RecordingVertexConsumer implements class_4588 {

		// Per-vertex scratch
		private float pendingX, pendingY, pendingZ;
		private float pendingU, pendingV;

		// Output accumulators
		private final FloatBuffer vertices;
		private final int          maxVertices;
		private int                vertexCount = 0;

		/**
		 * Each recorder allocates 65,536 × 20 B = 1,310,720 bytes of direct memory.
		 */
		RecordingVertexConsumer() {
			// Fixed capacity of 64K vertices; further vertices are dropped.
			this.maxVertices = 64 * 1024;
			this.vertices    = ByteBuffer.allocateDirect(maxVertices * FLOATS_PER_VERTEX * Float.BYTES)
					.order(ByteOrder.nativeOrder())
					.asFloatBuffer();
		}

		int vertexCount() { return vertexCount; }

		ByteBuffer vertexData() {
			int floatCount = vertexCount * FLOATS_PER_VERTEX;
			int byteLen    = vertexCount * VERTEX_SIZE_BYTES;
			ByteBuffer dst = ByteBuffer.allocateDirect(byteLen).order(ByteOrder.nativeOrder());
			// Copy the recorded floats, then reset the recorder's buffer position/limit.
			vertices.position(0).limit(floatCount);
			FloatBuffer dstF = dst.asFloatBuffer();
			dstF.put(vertices);
			vertices.clear();
			dst.position(0);
			return dst;
		}

		/**
		 * Resetting UV makes a vertex without a uv call record (0,0). A position with no following
		 * normal call is never recorded.
		 */
		@Override public class_4588 method_22912(float x, float y, float z) {
			pendingX = x; pendingY = y; pendingZ = z;
			// Position is stored immediately; uv arrives later and the
			// vertex is committed on the normal call.
			pendingU = 0f; pendingV = 0f;
			return this;
		}

		@Override public class_4588 method_1336(int r, int g, int b, int a) {
			// Vertex color is not recorded.
			return this;
		}
		@Override public class_4588 method_39415(int rgba) { return this; }

		@Override public class_4588 method_22913(float u, float v) {
			pendingU = u; pendingV = v;
			return this;
		}
		@Override public class_4588 method_60796(int j, int k) { return this; }
		@Override public class_4588 method_22921(int overlay, int light) { return this; }

		/**
		 * Assumes the order position → uv → normal. A uv set after the normal call is lost for
		 * this vertex.
		 */
		@Override public class_4588 method_22914(float normalX, float normalY, float normalZ) {
			// Normal arrives AFTER uv in the call chain.  Commit the vertex here.
			if (vertexCount >= maxVertices) return this;     // overflow guard
			vertices.put(pendingX).put(pendingY).put(pendingZ);
			vertices.put(pendingU).put(pendingV);
			// Normal is not recorded.
			vertexCount++;
			return this;
		}

		@Override
		public class_4588 method_75298(float v) {
			return this;
		}
	}
}
