// Stand-in for the quirk mod's hero NPC base: the MHCEntity kind that scores on the villain board when defeated.
package com.kujira.mhc.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HeroEntity extends MHCEntity {
    public HeroEntity(EntityType<? extends HeroEntity> type, Level level) { super(type, level); }
}
