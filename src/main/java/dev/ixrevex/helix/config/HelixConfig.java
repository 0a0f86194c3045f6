/*
 * Holds the mod's client settings as public fields, persists them as JSON through a YACL
 * ConfigClassHandler, and builds an in-game settings screen over the same values. The static
 * HANDLER owns the live instance. load() fills it from helix.json in the Fabric config directory,
 * get() hands it out, and save() writes it back. buildScreen binds each screen option to one field
 * of the instance returned by get(), through getter and setter lambdas. It takes reset values from
 * a freshly constructed object, so the field initializers serve as the defaults. Fields are public
 * and mutable, so a value set in the screen is visible at once to any code holding that same
 * instance.
 */
package dev.ixrevex.helix.config;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.DoubleFieldControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerFieldControllerBuilder;
import dev.isxander.yacl3.api.controller.TickBoxControllerBuilder;
import dev.isxander.yacl3.config.v2.api.ConfigClassHandler;
import dev.isxander.yacl3.config.v2.api.SerialEntry;
import dev.isxander.yacl3.config.v2.api.serializer.GsonConfigSerializerBuilder;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_437;

/**
 * Marked client-only with Fabric's Environment annotation, which matches its use of the YACL
 * screen builder in buildScreen.
 */
@Environment(EnvType.CLIENT)
public final class HelixConfig {

    /**
     * A single static handler shared by get(), load(), save() and buildScreen, created when the
     * class initializes. The serializer factory lambda calls configPath(), so the file location is
     * resolved from FabricLoader when the handler builds its serializer, not kept in a field.
     * Changing the file name in configPath() means an existing helix.json is no longer the file
     * read. Saved values would then fall back to the field initializers.
     */
    public static final ConfigClassHandler<HelixConfig> HANDLER = ConfigClassHandler.createBuilder(HelixConfig.class)
            .id(class_2960.method_60655("helix", "config"))
            .serializer(config -> GsonConfigSerializerBuilder.create(config)
                    .setPath(configPath())
                    .build())
            .build();

    @SerialEntry public boolean enabled = true;

    /**
     * Off by default, like unifiedFrustum and indirectDraw below. All three are plain tick boxes
     * in the pipeline category, and this class sets no dependency between them or on enabled.
     */
    @SerialEntry public boolean occlusionCulling = false;
    /**
     * Bound in the screen directly after occlusionCulling, with its own tick box and no link to
     * the neighbouring options.
     */
    @SerialEntry public boolean unifiedFrustum = false;
    /**
     * The last boolean in the pipeline category before its two numeric options.
     */
    @SerialEntry public boolean indirectDraw = false;
    /**
     * The screen's integer field accepts 4 through 12 around the default of 8. A number typed
     * straight into helix.json passes through no range check in this class, so it reaches readers
     * as written.
     */
    @SerialEntry public int hzbMipLevels = 8;
    /**
     * Serialized but bound to no screen option, so it changes only when helix.json is edited by
     * hand. A save from the screen still writes it back with whatever value the live instance
     * holds, so a hand-edited value is kept.
     */
    @SerialEntry public int cullingLatencyFrames = 1;
    /**
     * The screen accepts 0.0 through 64.0 here. 0.0 is therefore a reachable value, unlike the
     * minimums of the other distance options in this class.
     */
    @SerialEntry public double alwaysRenderDistance = 16.0;

    /**
     * Serialized with a default of true but bound to no screen option, like cullingLatencyFrames.
     * Editing helix.json is the only way to change it.
     */
    @SerialEntry public boolean disableEntityCullingIfPresent = true;
    /**
     * Appears in the category keyed helix.config.category.safe together with the particle options
     * below, not in the pipeline category next to the other culling switches.
     */
    @SerialEntry public boolean blockEntityCulling = true;
    /**
     * The screen accepts 8.0 through 64.0, so it cannot go as low as alwaysRenderDistance, whose
     * field allows 0.0. The default is 32.0.
     */
    @SerialEntry public double blockEntityRenderDistance = 32.0;

    /**
     * A tick box in the safe category. The screen sets no availability link to maxParticles, so
     * the count stays editable even while this box is cleared.
     */
    @SerialEntry public boolean particleCap = true;
    /**
     * The integer field in the screen accepts 100 through 10000, with 1000 as the default and the
     * reset target.
     */
    @SerialEntry public int maxParticles = 1000;
    /**
     * A boolean paired with weatherParticleDensity below. As with the particle cap, the two
     * options are bound independently.
     */
    @SerialEntry public boolean weatherParticleReduction = true;
    /**
     * A fraction that the screen limits to 0.0 through 1.0, with 0.3 as the default. Both ends of
     * the range, including 0.0, can be entered.
     */
    @SerialEntry public double weatherParticleDensity = 0.3;

    /**
     * Fields from here through vignetteRenderSkip belong to the sky_weather_memory category. They
     * appear in the screen in this same order, except that textureCacheEvictionIntervalTicks has
     * no option.
     */
    @SerialEntry public boolean sunMoonRenderSkip = true;
    /**
     * One tick box. Its threshold lives in cloudLodThresholdChunks and is bound separately.
     */
    @SerialEntry public boolean cloudLodSimplification = true;
    /**
     * The option key is cloud_lod_threshold, which differs from the field name, while the JSON key
     * still follows the field name. The screen accepts 4 through 32, and the default is 16.
     */
    @SerialEntry public int cloudLodThresholdChunks = 16;
    /**
     * Off by default. It is bound independently of weatherRadiusMax, so the maximum remains
     * editable while the override is off.
     */
    @SerialEntry public boolean weatherRadiusOverride = false;
    /**
     * The screen accepts 4 through 32, the same range as cloudLodThresholdChunks, and the default
     * is 16.
     */
    @SerialEntry public int weatherRadiusMax = 16;
    /**
     * Off by default. It sits in front of two tick-count fields, of which only the age has a
     * screen option.
     */
    @SerialEntry public boolean textureCacheEviction = false;
    /**
     * Serialized with a default of 1200 but bound to no screen option. It changes only by editing
     * helix.json, and screen saves write back whatever the instance holds.
     */
    @SerialEntry public int textureCacheEvictionIntervalTicks = 1200;
    /**
     * The screen accepts 200 through 12000, keyed texture_cache_eviction_age. If the unit is game
     * ticks at 20 per second, the default of 1200 is 60 seconds, and the range spans 10 seconds to
     * 10 minutes.
     */
    @SerialEntry public int textureCacheEvictionAgeTicks = 1200;
    /**
     * Off by default. It is bound to its own tick box separately from the entry limit below.
     */
    @SerialEntry public boolean soundBufferEviction = false;
    /**
     * The screen accepts 32 through 2048 entries, and the default is 256. The option key ends in
     * sound_buffer_eviction_max rather than following the field name.
     */
    @SerialEntry public int soundBufferEvictionMaxEntries = 256;
    /**
     * Off by default. It is paired with fontGlyphCacheMaxCodepoints, whose option stays editable
     * regardless of this box.
     */
    @SerialEntry public boolean fontGlyphCacheLimit = false;
    /**
     * The screen accepts 256 through 65536, with a default of 4096. The key font_glyph_cache_max
     * is shorter than the field name, but the JSON key is the field name.
     */
    @SerialEntry public int fontGlyphCacheMaxCodepoints = 4096;
    /**
     * On by default. It is a plain tick box with no numeric companion.
     */
    @SerialEntry public boolean chunkCompileQueueCleanup = true;
    /**
     * On by default. It is a plain tick box in the sky_weather_memory category.
     */
    @SerialEntry public boolean blockUpdateOffscreenSkip = true;
    /**
     * Off by default, unlike most of the skip switches around it.
     */
    @SerialEntry public boolean entityOutlineSkip = false;
    /**
     * On by default. This field is separate from disableVignette further down: each has its own
     * JSON key and its own option, in different categories.
     */
    @SerialEntry public boolean vignetteRenderSkip = true;

    /**
     * Fields from here through disablePumpkinOverlay are bound in the last category, lighting_hud.
     * The screen lists that category after sky_rain_overlays, so the field order here and the
     * screen order differ.
     */
    @SerialEntry public boolean lightTextureThrottle = true;
    /**
     * On by default. It is the second tick box in the lighting_hud category.
     */
    @SerialEntry public boolean debugRenderSkip = true;
    /**
     * The three overlay switches start out false, so those overlays are unaffected until a user
     * ticks them.
     */
    @SerialEntry public boolean disableHurtOverlay = false;
    /**
     * Off by default. It is bound between disableHurtOverlay and disablePumpkinOverlay in the
     * screen.
     */
    @SerialEntry public boolean disableFireOverlay = false;
    /**
     * Off by default. It is the final option of the final category in buildScreen.
     */
    @SerialEntry public boolean disablePumpkinOverlay = false;

    /**
     * Fields from here through experienceOrbRenderDistance make up the entities category, in the
     * same order as in the screen.
     */
    @SerialEntry public boolean entityScreenSizeCulling = true;
    /**
     * The screen accepts 0.5 through 10.0, with 2.0 as the default. A fractional value such as
     * 0.75 is allowed because the field is a double.
     */
    @SerialEntry public double entityScreenSizeThreshold = 2.0;
    /**
     * On by default. This switch and the two per-type distances below are bound separately, so the
     * distances stay editable when it is off.
     */
    @SerialEntry public boolean entityTypeRenderDistance = true;
    /**
     * Off by default. It is a plain tick box in the entities category.
     */
    @SerialEntry public boolean skipEntityShadows = false;
    /**
     * The screen accepts 4.0 through 64.0, and the default is 16.0.
     */
    @SerialEntry public double droppedItemRenderDistance = 16.0;
    /**
     * It shares the 4.0 through 64.0 range of droppedItemRenderDistance, but its default is lower,
     * at 12.0.
     */
    @SerialEntry public double experienceOrbRenderDistance = 12.0;

    /**
     * Fields from here through disableUnderwaterOverlay make up the sky_rain_overlays category,
     * bound in the same order.
     */
    @SerialEntry public boolean rainCullingBehindTerrain = true;
    /**
     * On by default, as is starFieldCache below. Each is a separate tick box.
     */
    @SerialEntry public boolean skyCache = true;
    /**
     * On by default. It is bound independently of skyCache.
     */
    @SerialEntry public boolean starFieldCache = true;
    /**
     * Off by default, and independent of vignetteRenderSkip: the two fields are saved and shown
     * separately.
     */
    @SerialEntry public boolean disableVignette = false;
    /**
     * Off by default. It is the last field serialized to helix.json and the last option of the
     * sky_rain_overlays category.
     */
    @SerialEntry public boolean disableUnderwaterOverlay = false;

    /**
     * Returns whatever instance HANDLER holds at the time of the call. If the handler replaces its
     * instance, for example on a later load, only fresh calls to get() see the new object, while a
     * previously cached reference keeps the old one.
     */
    public static HelixConfig get() {
        return HANDLER.instance();
    }

    /**
     * Reads helix.json through the Gson serializer into the handler and passes the handler's
     * boolean result back unchanged. Nothing here logs, retries or falls back, so the caller
     * decides how to react to a false result. It should run before the saved values are relied on
     * through get().
     */
    public static boolean load() {
        return HANDLER.load();
    }

    public static void save() {
        HANDLER.save();
    }

    /**
     * Builds the YACL settings screen, with parent passed to generateScreen as the screen the new
     * one belongs under. Six categories are added in a fixed order: pipeline, safe,
     * sky_weather_memory, entities, sky_rain_overlays and lighting_hud. Each category is built
     * completely before the next one is chained.
     */
    public static class_437 buildScreen(class_437 parent) {
        // A throwaway instance that is never saved. Its field initializers supply the default in
        // each binding, which is the value an option returns to when reset in the screen.
        HelixConfig defaults = new HelixConfig();
        // Captured once. Every getter and setter lambda below reads and writes this object, so
        // screen edits land on the instance that get() returned when buildScreen ran.
        HelixConfig config = get();
        // Passing HANDLER ties the generated screen to the same handler that load() and save()
        // use. Every option follows one pattern: a name key helix.config.option.<name>, the same
        // key with .description appended, a binding of default, getter and setter on a single
        // field, and a controller. Booleans get tick boxes; ints and doubles get field controllers
        // with fixed min and max. Adding a setting means a new @SerialEntry field plus an option
        // block here with both keys, placed in the category where it should appear.
        return YetAnotherConfigLib.create(HANDLER, (def, cfg, builder) -> builder
                .title(class_2561.method_43471("helix.config.title"))
                .category(ConfigCategory.createBuilder()
                        .name(class_2561.method_43471("helix.config.category.pipeline"))
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.enabled"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.enabled.description")))
                                .binding(defaults.enabled, () -> config.enabled, value -> config.enabled = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.occlusion_culling"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.occlusion_culling.description")))
                                .binding(defaults.occlusionCulling, () -> config.occlusionCulling, value -> config.occlusionCulling = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.unified_frustum"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.unified_frustum.description")))
                                .binding(defaults.unifiedFrustum, () -> config.unifiedFrustum, value -> config.unifiedFrustum = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.indirect_draw"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.indirect_draw.description")))
                                .binding(defaults.indirectDraw, () -> config.indirectDraw, value -> config.indirectDraw = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(int.class)
                                .name(class_2561.method_43471("helix.config.option.hzb_mip_levels"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.hzb_mip_levels.description")))
                                .binding(defaults.hzbMipLevels, () -> config.hzbMipLevels, value -> config.hzbMipLevels = value)
                                .controller(opt -> IntegerFieldControllerBuilder.create(opt).min(4).max(12))
                                .build())
                        .option(Option.createBuilder(double.class)
                                .name(class_2561.method_43471("helix.config.option.always_render_distance"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.always_render_distance.description")))
                                .binding(defaults.alwaysRenderDistance, () -> config.alwaysRenderDistance, value -> config.alwaysRenderDistance = value)
                                .controller(opt -> DoubleFieldControllerBuilder.create(opt).min(0.0).max(64.0))
                                .build())
                        .build())
                .category(ConfigCategory.createBuilder()
                        .name(class_2561.method_43471("helix.config.category.safe"))
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.block_entity_culling"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.block_entity_culling.description")))
                                .binding(defaults.blockEntityCulling, () -> config.blockEntityCulling, value -> config.blockEntityCulling = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(double.class)
                                .name(class_2561.method_43471("helix.config.option.block_entity_render_distance"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.block_entity_render_distance.description")))
                                .binding(defaults.blockEntityRenderDistance, () -> config.blockEntityRenderDistance, value -> config.blockEntityRenderDistance = value)
                                .controller(opt -> DoubleFieldControllerBuilder.create(opt).min(8.0).max(64.0))
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.particle_cap"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.particle_cap.description")))
                                .binding(defaults.particleCap, () -> config.particleCap, value -> config.particleCap = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(int.class)
                                .name(class_2561.method_43471("helix.config.option.max_particles"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.max_particles.description")))
                                .binding(defaults.maxParticles, () -> config.maxParticles, value -> config.maxParticles = value)
                                .controller(opt -> IntegerFieldControllerBuilder.create(opt).min(100).max(10000))
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.weather_particle_reduction"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.weather_particle_reduction.description")))
                                .binding(defaults.weatherParticleReduction, () -> config.weatherParticleReduction, value -> config.weatherParticleReduction = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(double.class)
                                .name(class_2561.method_43471("helix.config.option.weather_particle_density"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.weather_particle_density.description")))
                                .binding(defaults.weatherParticleDensity, () -> config.weatherParticleDensity, value -> config.weatherParticleDensity = value)
                                .controller(opt -> DoubleFieldControllerBuilder.create(opt).min(0.0).max(1.0))
                                .build())
                        .build())
                .category(ConfigCategory.createBuilder()
                        .name(class_2561.method_43471("helix.config.category.sky_weather_memory"))
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.sun_moon_render_skip"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.sun_moon_render_skip.description")))
                                .binding(defaults.sunMoonRenderSkip, () -> config.sunMoonRenderSkip, value -> config.sunMoonRenderSkip = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.cloud_lod_simplification"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.cloud_lod_simplification.description")))
                                .binding(defaults.cloudLodSimplification, () -> config.cloudLodSimplification, value -> config.cloudLodSimplification = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(int.class)
                                .name(class_2561.method_43471("helix.config.option.cloud_lod_threshold"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.cloud_lod_threshold.description")))
                                .binding(defaults.cloudLodThresholdChunks, () -> config.cloudLodThresholdChunks, value -> config.cloudLodThresholdChunks = value)
                                .controller(opt -> IntegerFieldControllerBuilder.create(opt).min(4).max(32))
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.weather_radius_override"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.weather_radius_override.description")))
                                .binding(defaults.weatherRadiusOverride, () -> config.weatherRadiusOverride, value -> config.weatherRadiusOverride = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(int.class)
                                .name(class_2561.method_43471("helix.config.option.weather_radius_max"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.weather_radius_max.description")))
                                .binding(defaults.weatherRadiusMax, () -> config.weatherRadiusMax, value -> config.weatherRadiusMax = value)
                                .controller(opt -> IntegerFieldControllerBuilder.create(opt).min(4).max(32))
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.texture_cache_eviction"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.texture_cache_eviction.description")))
                                .binding(defaults.textureCacheEviction, () -> config.textureCacheEviction, value -> config.textureCacheEviction = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(int.class)
                                .name(class_2561.method_43471("helix.config.option.texture_cache_eviction_age"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.texture_cache_eviction_age.description")))
                                .binding(defaults.textureCacheEvictionAgeTicks, () -> config.textureCacheEvictionAgeTicks, value -> config.textureCacheEvictionAgeTicks = value)
                                .controller(opt -> IntegerFieldControllerBuilder.create(opt).min(200).max(12000))
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.sound_buffer_eviction"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.sound_buffer_eviction.description")))
                                .binding(defaults.soundBufferEviction, () -> config.soundBufferEviction, value -> config.soundBufferEviction = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(int.class)
                                .name(class_2561.method_43471("helix.config.option.sound_buffer_eviction_max"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.sound_buffer_eviction_max.description")))
                                .binding(defaults.soundBufferEvictionMaxEntries, () -> config.soundBufferEvictionMaxEntries, value -> config.soundBufferEvictionMaxEntries = value)
                                .controller(opt -> IntegerFieldControllerBuilder.create(opt).min(32).max(2048))
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.font_glyph_cache_limit"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.font_glyph_cache_limit.description")))
                                .binding(defaults.fontGlyphCacheLimit, () -> config.fontGlyphCacheLimit, value -> config.fontGlyphCacheLimit = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(int.class)
                                .name(class_2561.method_43471("helix.config.option.font_glyph_cache_max"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.font_glyph_cache_max.description")))
                                .binding(defaults.fontGlyphCacheMaxCodepoints, () -> config.fontGlyphCacheMaxCodepoints, value -> config.fontGlyphCacheMaxCodepoints = value)
                                .controller(opt -> IntegerFieldControllerBuilder.create(opt).min(256).max(65536))
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.chunk_compile_queue_cleanup"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.chunk_compile_queue_cleanup.description")))
                                .binding(defaults.chunkCompileQueueCleanup, () -> config.chunkCompileQueueCleanup, value -> config.chunkCompileQueueCleanup = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.block_update_offscreen_skip"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.block_update_offscreen_skip.description")))
                                .binding(defaults.blockUpdateOffscreenSkip, () -> config.blockUpdateOffscreenSkip, value -> config.blockUpdateOffscreenSkip = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.entity_outline_skip"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.entity_outline_skip.description")))
                                .binding(defaults.entityOutlineSkip, () -> config.entityOutlineSkip, value -> config.entityOutlineSkip = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.vignette_render_skip"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.vignette_render_skip.description")))
                                .binding(defaults.vignetteRenderSkip, () -> config.vignetteRenderSkip, value -> config.vignetteRenderSkip = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .build())
                .category(ConfigCategory.createBuilder()
                        .name(class_2561.method_43471("helix.config.category.entities"))
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.entity_screen_size_culling"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.entity_screen_size_culling.description")))
                                .binding(defaults.entityScreenSizeCulling, () -> config.entityScreenSizeCulling, value -> config.entityScreenSizeCulling = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(double.class)
                                .name(class_2561.method_43471("helix.config.option.entity_screen_size_threshold"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.entity_screen_size_threshold.description")))
                                .binding(defaults.entityScreenSizeThreshold, () -> config.entityScreenSizeThreshold, value -> config.entityScreenSizeThreshold = value)
                                .controller(opt -> DoubleFieldControllerBuilder.create(opt).min(0.5).max(10.0))
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.entity_type_render_distance"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.entity_type_render_distance.description")))
                                .binding(defaults.entityTypeRenderDistance, () -> config.entityTypeRenderDistance, value -> config.entityTypeRenderDistance = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.skip_entity_shadows"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.skip_entity_shadows.description")))
                                .binding(defaults.skipEntityShadows, () -> config.skipEntityShadows, value -> config.skipEntityShadows = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(double.class)
                                .name(class_2561.method_43471("helix.config.option.dropped_item_render_distance"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.dropped_item_render_distance.description")))
                                .binding(defaults.droppedItemRenderDistance, () -> config.droppedItemRenderDistance, value -> config.droppedItemRenderDistance = value)
                                .controller(opt -> DoubleFieldControllerBuilder.create(opt).min(4.0).max(64.0))
                                .build())
                        .option(Option.createBuilder(double.class)
                                .name(class_2561.method_43471("helix.config.option.experience_orb_render_distance"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.experience_orb_render_distance.description")))
                                .binding(defaults.experienceOrbRenderDistance, () -> config.experienceOrbRenderDistance, value -> config.experienceOrbRenderDistance = value)
                                .controller(opt -> DoubleFieldControllerBuilder.create(opt).min(4.0).max(64.0))
                                .build())
                        .build())
                .category(ConfigCategory.createBuilder()
                        .name(class_2561.method_43471("helix.config.category.sky_rain_overlays"))
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.rain_culling_behind_terrain"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.rain_culling_behind_terrain.description")))
                                .binding(defaults.rainCullingBehindTerrain, () -> config.rainCullingBehindTerrain, value -> config.rainCullingBehindTerrain = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.sky_cache"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.sky_cache.description")))
                                .binding(defaults.skyCache, () -> config.skyCache, value -> config.skyCache = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.star_field_cache"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.star_field_cache.description")))
                                .binding(defaults.starFieldCache, () -> config.starFieldCache, value -> config.starFieldCache = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.disable_vignette"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.disable_vignette.description")))
                                .binding(defaults.disableVignette, () -> config.disableVignette, value -> config.disableVignette = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.disable_underwater_overlay"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.disable_underwater_overlay.description")))
                                .binding(defaults.disableUnderwaterOverlay, () -> config.disableUnderwaterOverlay, value -> config.disableUnderwaterOverlay = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .build())
                .category(ConfigCategory.createBuilder()
                        .name(class_2561.method_43471("helix.config.category.lighting_hud"))
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.light_texture_throttle"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.light_texture_throttle.description")))
                                .binding(defaults.lightTextureThrottle, () -> config.lightTextureThrottle, value -> config.lightTextureThrottle = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.debug_render_skip"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.debug_render_skip.description")))
                                .binding(defaults.debugRenderSkip, () -> config.debugRenderSkip, value -> config.debugRenderSkip = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.disable_hurt_overlay"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.disable_hurt_overlay.description")))
                                .binding(defaults.disableHurtOverlay, () -> config.disableHurtOverlay, value -> config.disableHurtOverlay = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.disable_fire_overlay"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.disable_fire_overlay.description")))
                                .binding(defaults.disableFireOverlay, () -> config.disableFireOverlay, value -> config.disableFireOverlay = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.createBuilder(boolean.class)
                                .name(class_2561.method_43471("helix.config.option.disable_pumpkin_overlay"))
                                .description(OptionDescription.of(class_2561.method_43471("helix.config.option.disable_pumpkin_overlay.description")))
                                .binding(defaults.disablePumpkinOverlay, () -> config.disablePumpkinOverlay, value -> config.disablePumpkinOverlay = value)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .build())
        ).generateScreen(parent);
    }

    /**
     * Resolves helix.json inside FabricLoader's config directory each time it is called. Here it
     * is called from the serializer factory in HANDLER, so the path is computed when the handler
     * builds its serializer.
     */
    private static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("helix.json");
    }
}
