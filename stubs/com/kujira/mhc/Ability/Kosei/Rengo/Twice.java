// Stand-in for the quirk mod's Twice quirk: remembers whom a Twice user can make doubles of.
package com.kujira.mhc.Ability.Kosei.Rengo;

import com.kujira.mhc.variable.CapabilityRegistry;
import com.kujira.mhc.variable.entity.IEntityData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public final class Twice {
    private Twice() {}

    /** Adds the target's name to the user's list of people it can double. */
    public static void setTwice(LivingEntity user, LivingEntity target) {
        IEntityData data = CapabilityRegistry.get(user);
        String name = target.m_7755_().getString();
        if (data.getTwiceEntries().contains(name)) return;
        List<String> entries = new ArrayList<>(data.getTwiceEntries());
        entries.add(name);
        data.setTwiceEntries(entries);
    }
}
