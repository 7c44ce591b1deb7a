// Stand-in for the quirk mod's look-ray helper: the entity an entity is aiming at.
package com.kujira.mhc.Math;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Utils {
    private Utils() {}

    /**
     * The nearest other non-spectator entity whose box, grown by inflate, the look ray from the
     * eyes meets within reach; a MISS at the ray's end otherwise. Blocks do not stop the ray, and
     * the flag is not used by this stand-in.
     */
    public static HitResult raycastForEntity(Level level, Entity entity, float reach, boolean flag, float inflate) {
        Vec3 eye = entity.m_20299_(1f), end = eye.m_82549_(entity.m_20252_(1f).m_82490_(reach));
        Entity best = null;
        Vec3 bestAt = null;
        for (Entity other : level.m_6443_(Entity.class, entity.m_20191_().m_82400_(reach + inflate + 2), other -> other != entity && !(other instanceof Player player && player.m_5833_()))) {
            Optional<Vec3> at = other.m_20191_().m_82400_(inflate).m_82371_(eye, end);
            if (at.isPresent() && (bestAt == null || eye.m_82557_(at.get()) < eye.m_82557_(bestAt))) {
                best = other;
                bestAt = at.get();
            }
        }
        return best != null ? new EntityHitResult(best, bestAt) : BlockHitResult.m_82426_(end, Direction.UP, BlockPos.m_274446_(end));
    }
}
