// Stand-in for the quirk mod's Mt. Lady pro hero NPC, whose body can grow giant.
package com.kujira.mhc.entity.Hero.Pro;

import com.kujira.mhc.entity.HeroEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Pro_MtLady extends HeroEntity {
    public Pro_MtLady(EntityType<? extends Pro_MtLady> type, Level level) { super(type, level); }
}
