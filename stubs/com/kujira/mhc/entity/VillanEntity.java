// Stand-in for the quirk mod's villain NPC base: the MHCEntity kind that scores on the hero board when defeated.
package com.kujira.mhc.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class VillanEntity extends MHCEntity {
    public VillanEntity(EntityType<? extends VillanEntity> type, Level level) { super(type, level); }
}
