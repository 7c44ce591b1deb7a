// Stand-in for Minecraft's SpawnPlacements: each entity type's spawn rule, checked through MobSpawnEvent.SpawnPlacementCheck.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;

/**
 * Placement type and heightmap are ignored in this stub, and a second registration replaces the
 * first, unlike Minecraft, which keeps both and throws on a duplicate type.
 */
public final class SpawnPlacements {
    public enum Type { ON_GROUND }

    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random);
    }

    private static final Map<EntityType<?>, SpawnPredicate<?>> RULES = new HashMap<>();

    private SpawnPlacements() {}

    /** Sets (or replaces) the spawn rule of a type. */
    public static <T extends Entity> void m_21754_(EntityType<T> type, Type placement, Heightmap.Types heightmap, SpawnPredicate<T> predicate) { // register
        RULES.put(type, predicate);
    }

    /** The type's rule (true without one), then SpawnPlacementCheck: ALLOW or DENY overrides it. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> boolean m_217074_(EntityType<T> type, ServerLevel level, MobSpawnType reason, BlockPos pos, RandomSource random) { // checkSpawnRules
        SpawnPredicate<T> rule = (SpawnPredicate<T>) RULES.get(type);
        boolean result = rule == null || rule.test(type, level, reason, pos, random);
        MobSpawnEvent.SpawnPlacementCheck event = new MobSpawnEvent.SpawnPlacementCheck(type, level, reason, pos, random, result);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult() == Event.Result.DEFAULT ? result : event.getResult() == Event.Result.ALLOW;
    }
}
