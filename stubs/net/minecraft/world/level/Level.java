// Stand-in for Minecraft's Level: a flat world (ground up to y=64, air above) with changed blocks, entities and game time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public class Level {
    public static final ResourceKey<Level> f_46428_ = dimension("overworld"); // OVERWORLD
    public static final ResourceKey<Level> f_46429_ = dimension("the_nether"); // NETHER
    public static final ResourceKey<Level> f_46430_ = dimension("the_end"); // END
    /** The top of the ground layer; every level starts as ground up to here and air above. */
    public static final int GROUND_TOP = 64;

    public final boolean f_46443_; // isClientSide
    public final RandomSource f_46441_ = RandomSource.m_216327_(); // random
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> changed = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;

    private static ResourceKey<Level> dimension(String path) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", path));
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public ResourceKey<Level> m_46472_() { return dimension; } // dimension

    public long m_46467_() { return gameTime; } // getGameTime

    /**
     * Null here on every level; a ServerLevel in Minecraft gives its server.
     */
    public MinecraftServer m_7654_() { return null; } // getServer

    public DamageSources m_269111_() { return damageSources; } // damageSources

    // blocks
    public BlockState m_8055_(BlockPos pos) { // getBlockState
        BlockState state = changed.get(pos);
        if (state != null) return state;
        return (pos.m_123342_() <= GROUND_TOP ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_();
    }

    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { // setBlock
        // Flags are ignored: there are no neighbour updates, and the result is true even when the
        // state is unchanged, where Minecraft returns false.
        changed.put(pos, state);
        return true;
    }

    public boolean m_46961_(BlockPos pos, boolean drop) { // destroyBlock
        if (m_8055_(pos).m_60795_()) return false;
        // The drop flag is ignored and no break effects play; Minecraft drops the block's items
        // when the flag is set.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    public boolean m_46805_(BlockPos pos) { return true; } // isLoaded: the whole flat world is loaded

    public boolean m_46832_(BlockPos from, BlockPos to) { return true; } // hasChunksAt

    /** A block that stops entities and rays: anything but air and liquids. */
    public boolean isSolid(BlockPos pos) {
        BlockState state = m_8055_(pos);
        return !state.m_60795_() && !(state.m_60734_() instanceof LiquidBlock);
    }

    /** The first solid block along the ray (liquids are passed through), or a miss at the end. */
    public BlockHitResult m_45547_(ClipContext context) { // clip
        Vec3 from = context.from, delta = context.to.m_82546_(from);
        double length = delta.m_82553_();
        // Samples each 0.05 blocks and treats solid blocks as full cubes; Minecraft walks every
        // crossed block and tests its collision shape.
        int steps = Math.max(1, (int) Math.ceil(length / 0.05));
        BlockPos previous = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.m_82549_(delta.m_82490_((double) i / steps));
            BlockPos pos = new BlockPos((int) Math.floor(at.f_82479_), (int) Math.floor(at.f_82480_), (int) Math.floor(at.f_82481_));
            if (pos.equals(previous)) continue;
            if (isSolid(pos))
                return new BlockHitResult(at, face(previous, pos), pos, previous == null);
            previous = pos;
        }
        // A miss faces UP at the last open block; Minecraft picks a face from the ray direction
        // and uses the end block.
        return BlockHitResult.m_82426_(context.to, face(null, null), previous);
    }

    private static Direction face(BlockPos from, BlockPos into) {
        if (from == null || into == null) return Direction.UP;
        if (into.m_123342_() < from.m_123342_()) return Direction.UP;
        if (into.m_123342_() > from.m_123342_()) return Direction.DOWN;
        if (into.m_123341_() > from.m_123341_()) return Direction.WEST;
        if (into.m_123341_() < from.m_123341_()) return Direction.EAST;
        return into.m_123343_() > from.m_123343_() ? Direction.NORTH : Direction.SOUTH;
    }

    // entities
    public List<Entity> entities() { return new ArrayList<>(entities.values()); }

    public Entity m_6815_(int id) { // getEntity(id)
        for (Entity entity : entities.values()) if (entity.m_19879_() == id) return entity;
        return null;
    }

    public Entity entity(UUID id) { return entities.get(id); }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) { // getEntitiesOfClass
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values())
            if (type.isInstance(entity) && !entity.m_213877_() && entity.m_20191_().m_82381_(box) && filter.test(type.cast(entity)))
                found.add(type.cast(entity));
        return found;
    }

    /** Adds an entity through EntityJoinLevelEvent; false when a listener cancels it. */
    public boolean m_7967_(Entity entity) { // addFreshEntity
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entity.setLevel(this);
        // A duplicate UUID replaces the earlier entity here; Minecraft's server level refuses it.
        entities.put(entity.m_20148_(), entity);
        entity.onAddedToWorld();
        return true;
    }

    /** Takes an entity out of this level (EntityLeaveLevelEvent). */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.m_20148_(), entity)) {
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
            entity.onRemovedFromWorld();
        }
    }
}
