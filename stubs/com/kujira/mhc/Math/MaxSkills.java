// Stand-in for the quirk mod's move-slot unlocks: how many move slots of a quirk an entity's level opens.
package com.kujira.mhc.Math;

import com.kujira.mhc.variable.CapabilityRegistry;

import net.minecraft.world.entity.LivingEntity;

public final class MaxSkills {
    private MaxSkills() {}

    /**
     * The highest usable move slot: slot 1 is the plain attack and move n sits in slot n + 1.
     * Level 0 opens move 1 and every 10 levels one more, up to 8 moves for All For One and 5 for
     * other quirks; no quirk leaves only the plain attack.
     */
    public static int getMaxSkills(LivingEntity entity, String quirk) {
        if (quirk == null || quirk.isEmpty()) return 1;
        int moves = quirk.equals("allforone") ? 8 : 5;
        return 1 + Math.min(moves, 1 + Math.max(0, CapabilityRegistry.get(entity).getLevel()) / 10);
    }
}
