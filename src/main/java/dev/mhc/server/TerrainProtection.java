/*
 * Guards block writes, explosions and falling debris against a TerrainPolicy parsed from server
 * config rules. Each check first requires a server-side level and the addon enabled, then asks the
 * policy by dimension id and, where it matters, block coordinates. The parsed policy is cached and
 * rebuilt whenever the dimension or area rule lists change, so config edits apply on the next
 * check. Debris joining a protected level is marked so that it neither lands as a block nor drops
 * loot, even if its level later stops being protected.
 */
package dev.mhc.server;

import dev.mhc.server.core.TerrainPolicy;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Server-side destruction gates for protected terrain. */
public final class TerrainProtection {
    private static final ResourceLocation DEBRIS =
            new ResourceLocation("mhc", "falling_block");
    private static final ResourceLocation BARRIER =
            new ResourceLocation("mhc", "barrier");
    private static final String PROTECTED_DEBRIS = "mhc_server_control:protected_debris";
    /**
     * Volatile so a rebuilt snapshot is seen by other threads; a race only causes an extra
     * rebuild.
     */
    private static volatile Settings cached;

    private record Settings(List<? extends String> dimensions, List<? extends String> areas,
                            TerrainPolicy policy) {}

    private TerrainProtection() {}

    public static boolean enabled(Level level) {
        // This is a level-wide check through hasProtection, while enabledAt decides per position.
        return !level.f_46443_ && ServerConfig.ENABLED.get()
                && policy().hasProtection(level.m_46472_().m_135782_().toString(),
                        ServerConfig.PROTECT_TERRAIN.get());
    }

    private static TerrainPolicy policy() {
        List<? extends String> dimensions = ServerConfig.TERRAIN_DIMENSION_RULES.get();
        List<? extends String> areas = ServerConfig.TERRAIN_AREA_RULES.get();
        Settings current = cached;
        // The live config lists are compared with stored copies, so the policy is parsed again
        // only when the rules actually differ.
        if (current == null || !current.dimensions.equals(dimensions)
                || !current.areas.equals(areas)) {
            current = new Settings(List.copyOf(dimensions), List.copyOf(areas),
                    TerrainPolicy.parse(dimensions, areas));
            cached = current;
        }
        return current.policy;
    }

    public static void validateConfiguration() {
        // Builds and caches the policy now instead of on the first block check.
        policy();
    }

    public static TerrainPolicy.Decision decision(Level level, BlockPos pos) {
        if (level.f_46443_ || !ServerConfig.ENABLED.get()) {
            // On the client side, or with the addon off, the decision is always not protected,
            // with this reason.
            return new TerrainPolicy.Decision(false, "addon disabled");
        }
        return policy().at(level.m_46472_().m_135782_().toString(),
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), ServerConfig.PROTECT_TERRAIN.get());
    }

    public static boolean enabledAt(Level level, BlockPos pos) {
        return decision(level, pos).protect();
    }

    /** Whether an extraction of the given radius around this position touches protected terrain. */
    public static boolean protectsExtraction(Level level, BlockPos pos, int radius) {
        return !level.f_46443_ && ServerConfig.ENABLED.get()
                && policy().protectsExtraction(level.m_46472_().m_135782_().toString(),
                        pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), radius,
                        ServerConfig.PROTECT_TERRAIN.get());
    }

    /** Writes the block only where terrain is not protected. */
    public static boolean destructiveWrite(Level level, BlockPos pos, BlockState state, int flags) {
        // On protected positions the write is never attempted and false is returned; destroyBlock
        // below works the same way.
        return !enabledAt(level, pos) && level.m_7731_(pos, state, flags);
    }

    public static boolean destroyBlock(Level level, BlockPos pos, boolean drops) {
        return !enabledAt(level, pos) && level.m_46961_(pos, drops);
    }

    /** On protected terrain only air may be filled, and never with fire, liquids or falling blocks. */
    public static boolean mayConstruct(Level level, BlockPos pos, BlockState state) {
        if (!enabledAt(level, pos)) return true;
        BlockState previous = level.m_8055_(pos);
        // Writing back the identical state is allowed even on protected terrain.
        if (previous.equals(state)) return true;
        return previous.m_60795_()
                && !(state.m_60734_() instanceof BaseFireBlock)
                && !(state.m_60734_() instanceof LiquidBlock)
                && !(state.m_60734_() instanceof FallingBlock);
    }

    public static boolean constructiveWrite(Level level, BlockPos pos, BlockState state, int flags) {
        return mayConstruct(level, pos, state) && level.m_7731_(pos, state, flags);
    }

    /**
     * On protected terrain, only rewrites an unchanged block or clears an MHC barrier back to saved air.
     */
    public static boolean restoreBarrier(Level level, BlockPos pos, BlockState state, int flags) {
        // Outside protection any state may be written.
        if (!enabledAt(level, pos)) return level.m_7731_(pos, state, flags);
        BlockState current = level.m_8055_(pos);
        return mayRestoreBarrier(current.equals(state), state.m_60795_(),
                BARRIER.equals(BuiltInRegistries.f_256975_.m_7981_(current.m_60734_())))
                && level.m_7731_(pos, state, flags);
    }

    static boolean mayRestoreBarrier(boolean unchanged, boolean savedAir, boolean currentBarrier) {
        // Since && binds tighter than ||, a changed block is allowed only when the saved state is
        // air and the current block is the MHC barrier.
        return unchanged || savedAir && currentBarrier;
    }

    public static boolean landDebris(Entity debris, Level level, BlockPos pos,
                                     BlockState state, int flags) {
        // Debris lands only in an unprotected level and only if it was not marked on joining a
        // protected one.
        return !enabled(level) && !debris.getPersistentData().m_128471_(PROTECTED_DEBRIS)
                && level.m_7731_(pos, state, flags);
    }

    /** Marks MHC debris spawned in protected levels so it never lands as a block. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void markDebris(
            net.minecraftforge.event.entity.EntityJoinLevelEvent event) {
        if (enabled(event.getLevel()) && isDebris(event.getEntity())) {
            event.getEntity().getPersistentData().m_128379_(PROTECTED_DEBRIS, true);
        }
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void preventDebrisLoot(
            net.minecraftforge.event.entity.living.LivingDropsEvent event) {
        Entity entity = event.getEntity();
        if (isDebris(entity) && (enabled(entity.m_9236_())
                || entity.getPersistentData().m_128471_(PROTECTED_DEBRIS))) {
            // Running at LOWEST priority lets this clear drops that earlier handlers added.
            event.getDrops().clear();
        }
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent(
            priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void protectExplosion(
            net.minecraftforge.event.level.ExplosionEvent.Detonate event) {
        if (!enabled(event.getLevel())) return;
        Entity direct = event.getExplosion().m_253049_();
        // An explosion counts as MHC when its direct entity's type or its damage type key lies in
        // the mhc namespace; other explosions are left alone.
        boolean mhcEntity = direct != null && "mhc".equals(
                BuiltInRegistries.f_256780_.m_7981_(direct.m_6095_()).m_135827_());
        boolean mhcDamage = event.getExplosion().m_46077_().m_269150_().m_203543_()
                .map(key -> "mhc".equals(key.m_135782_().m_135827_())).orElse(false);
        // Only protected block positions are filtered; the rest of the explosion is untouched.
        if (mhcEntity || mhcDamage) {
            event.getAffectedBlocks().removeIf(pos -> enabledAt(event.getLevel(), pos));
        }
    }

    private static boolean isDebris(Entity entity) {
        // Debris is recognised only by the mhc:falling_block entity type.
        return DEBRIS.equals(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()));
    }
}
