/*
 * Converts an AfoProfile to and from NBT. write always emits version 3 with every field present.
 * read accepts versions 1 to 3 and requires each field with its exact tag type. It caps list sizes
 * and throws IllegalArgumentException on duplicate loadout names or binding slots. For older
 * versions, version 1 slots get an empty move, version 1 gets no bindings, and versions before 3
 * get no passives.
 */
package dev.mhc.server;

import dev.mhc.server.core.AfoProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Versioned serializer for per-player AFO preferences. */
final class AfoProfileNbt {
    private AfoProfileNbt() {}

    static AfoProfile read(CompoundTag tag) {
        required(tag, "version", Tag.TAG_INT);
        int version = tag.m_128451_("version");
        if (version < 1 || version > 3)
            throw new IllegalArgumentException("Unsupported AFO profile version.");
        // Size caps: 64 favorites, 32 loadouts, 7 slots per loadout, 32 components per slot, 7
        // bindings and 4 passives; going over any of them throws.
        List<String> favorites = strings(tag, "favorites", 64);
        ListTag saved = list(tag, "loadouts", Tag.TAG_COMPOUND, 32);
        LinkedHashMap<String, AfoProfile.Loadout> loadouts = new LinkedHashMap<>();
        for (Tag value : saved) {
            // The cast holds because list has checked that the elements are compound tags.
            CompoundTag entry = (CompoundTag) value;
            required(entry, "name", Tag.TAG_STRING);
            required(entry, "mode", Tag.TAG_STRING);
            ListTag sequence = list(entry, "slots", Tag.TAG_COMPOUND,
                    7);
            List<AfoProfile.Slot> slots = new ArrayList<>();
            for (Tag item : sequence) {
                CompoundTag slot = (CompoundTag) item;
                required(slot, "name", Tag.TAG_STRING);
                // Version 1 slots have no move field, so it is required only from version 2 on.
                if (version >= 2) required(slot, "move", Tag.TAG_STRING);
                slots.add(new AfoProfile.Slot(slot.m_128461_("name"),
                    strings(slot, "components", 32),
                    version == 1 ? "" : slot.m_128461_("move")));
            }
            String name = entry.m_128461_("name");
            // putIfAbsent returns the earlier entry, so a second loadout with the same name
            // throws. LinkedHashMap keeps the saved order.
            if (loadouts.putIfAbsent(name, new AfoProfile.Loadout(
                    entry.m_128461_("mode"), slots)) != null)
                throw new IllegalArgumentException("Duplicate saved AFO loadout: " + name);
        }
        LinkedHashMap<Integer, String> bindings = new LinkedHashMap<>();
        // Version 1 profiles skip this loop and keep an empty binding map. Slot numbers are
        // checked only for duplicates, not for range.
        if (version >= 2) for (Tag item : list(tag, "bindings", Tag.TAG_COMPOUND, 7)) {
            CompoundTag binding = (CompoundTag) item;
            required(binding, "slot", Tag.TAG_INT);
            required(binding, "move", Tag.TAG_STRING);
            if (bindings.putIfAbsent(binding.m_128451_("slot"),
                    binding.m_128461_("move")) != null)
                throw new IllegalArgumentException("Duplicate saved move slot.");
        }
        // The 4-passive cap here is fixed and does not depend on the configured slot count.
        return new AfoProfile(favorites, loadouts, bindings,
                version >= 3 ? strings(tag, "passives", 4) : List.of());
    }

    /**
     * Every list is written even when empty, so read's required checks pass on this method's own
     * output.
     */
    static CompoundTag write(AfoProfile profile) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("version", 3);
        tag.m_128365_("passives", strings(profile.passives()));
        tag.m_128365_("favorites", strings(profile.favorites()));
        ListTag loadouts = new ListTag();
        profile.loadouts().forEach((name, loadout) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("name", name); entry.m_128359_("mode", loadout.mode());
            ListTag slots = new ListTag();
            for (AfoProfile.Slot slot : loadout.slots()) {
                CompoundTag item = new CompoundTag();
                item.m_128359_("name", slot.name());
                item.m_128365_("components", strings(slot.components()));
                // move is always written, even when empty, because version 2 and later reads
                // require it.
                item.m_128359_("move", slot.move());
                slots.add(item);
            }
            entry.m_128365_("slots", slots); loadouts.add(entry);
        });
        tag.m_128365_("loadouts", loadouts);
        ListTag bindings = new ListTag();
        profile.bindings().forEach((slot, move) -> {
            CompoundTag item = new CompoundTag();
            item.m_128405_("slot", slot); item.m_128359_("move", move); bindings.add(item);
        });
        tag.m_128365_("bindings", bindings);
        return tag;
    }

    private static ListTag strings(List<String> values) {
        ListTag list = new ListTag();
        values.forEach(value -> list.add(StringTag.m_129297_(value)));
        return list;
    }

    private static List<String> strings(CompoundTag tag, String key, int max) {
        List<String> result = new ArrayList<>();
        // List.copyOf returns an unmodifiable list for the profile.
        for (Tag value : list(tag, key, Tag.TAG_STRING, max)) result.add(value.m_7916_());
        return List.copyOf(result);
    }

    private static ListTag list(CompoundTag tag, String key, int type, int max) {
        required(tag, key, Tag.TAG_LIST);
        ListTag result = (ListTag) tag.m_128423_(key);
        // An empty list is accepted whatever its recorded element type; a non-empty list must
        // match the type exactly.
        if ((!result.isEmpty() && result.m_7264_() != type) || result.size() > max)
            throw new IllegalArgumentException("Invalid AFO profile list: " + key);
        return result;
    }

    private static void required(CompoundTag tag, String key, int type) {
        // A key that is present but has a different tag type is rejected the same way as a missing
        // key.
        if (!tag.m_128425_(key, type))
            throw new IllegalArgumentException("Missing or invalid AFO profile field: " + key);
    }
}
