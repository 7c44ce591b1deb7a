// Stand-in for the quirk mod's level rewards: what a quirk grants for the entity's level.
package com.kujira.mhc.Math;

import com.kujira.mhc.variable.CapabilityRegistry;
import com.kujira.mhc.variable.entity.IEntityData;

import net.minecraft.world.entity.LivingEntity;

public final class LevelUp {
    private LevelUp() {}

    /** One For All's usable output: one percent per level, at least 1 and at most 100. */
    public static void Deku(LivingEntity entity) {
        IEntityData data = CapabilityRegistry.get(entity);
        data.setPercent(Math.max(1, Math.min(100, data.getLevel())));
    }
}
