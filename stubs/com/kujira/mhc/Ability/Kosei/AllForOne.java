// Stand-in for the quirk mod's All For One quirk: the custom ("original") skill slots kept in the entity's data.
package com.kujira.mhc.Ability.Kosei;

import com.kujira.mhc.variable.CapabilityRegistry;
import com.kujira.mhc.variable.entity.IEntityData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public final class AllForOne {
    private AllForOne() {}

    private static IEntityData.AllForOneEntry entry(LivingEntity entity, int slot) {
        for (IEntityData.AllForOneEntry entry : CapabilityRegistry.get(entity).getAllForOneEntries())
            if (entry.getOriginalSkillId() == slot) return entry;
        return null;
    }

    /** The quirks combined in a slot; empty when the slot is unset. */
    public static List<String> getOriginalSkillStockList(LivingEntity entity, int slot) {
        IEntityData.AllForOneEntry entry = entry(entity, slot);
        return entry == null ? new ArrayList<>() : new ArrayList<>(entry.getStockSkills());
    }

    public static String getOriginalSkillName(LivingEntity entity, int slot) {
        IEntityData.AllForOneEntry entry = entry(entity, slot);
        return entry == null ? "none" : entry.getOriginalSkillName();
    }

    public static int getOriginalSkillStockMAXCount(LivingEntity entity, int slot) { return getOriginalSkillStockList(entity, slot).size(); }

    public static String getOriginalSkillStockName(LivingEntity entity, int slot, int index) {
        List<String> quirks = getOriginalSkillStockList(entity, slot);
        return index >= 0 && index < quirks.size() ? quirks.get(index) : "";
    }

    /** The attack a combination becomes: "spear" with byototsu, "cannon" with oshidasu, otherwise "none" (a punch). */
    public static String getOriginalSkillType(LivingEntity entity, int slot) {
        List<String> quirks = getOriginalSkillStockList(entity, slot);
        return quirks.contains("byototsu") ? "spear" : quirks.contains("oshidasu") ? "cannon" : "none";
    }

    /** Replaces a slot; the name "none" with no quirks empties it. */
    public static void setOriginalSkill(LivingEntity entity, int slot, String name, List<String> quirks) {
        IEntityData data = CapabilityRegistry.get(entity);
        List<IEntityData.AllForOneEntry> entries = new ArrayList<>(data.getAllForOneEntries());
        entries.removeIf(entry -> entry.getOriginalSkillId() == slot);
        if (!("none".equals(name) && quirks.isEmpty())) entries.add(new IEntityData.AllForOneEntry(slot, name, new ArrayList<>(quirks)));
        data.setAllForOneEntries(entries);
    }
}
