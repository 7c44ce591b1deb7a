/*
 * Converts a MissionLedger to and from NBT. save writes one compound per player holding nextStart,
 * an optional active mission, an areas list and a victims list. load expects that list under the
 * root key missions. Loading is strict: each field's tag type is checked before it is read, lists
 * are capped in size and must hold compounds, and a duplicate area key or victim id throws
 * IllegalStateException. A malformed save therefore fails as a whole and no ledger is returned.
 */
package dev.mhc.server;

import dev.mhc.server.core.MissionLedger;
import dev.mhc.server.core.ReputationLedger;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

final class MissionNbt {
    private MissionNbt() {}

    static ListTag save(MissionLedger ledger) {
        ListTag entries = new ListTag();
        // Entries follow the iteration order of ledger.states(). The faction is stored by its id
        // string, which Faction.parse reads back on load, and cooldownMillis is stored under the
        // key cooldown.
        ledger.states().forEach((uuid, state) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("player", uuid);
            entry.m_128356_("nextStart", state.nextStart());
            // With no active mission the active tag is omitted, and load turns a missing active
            // key back into null.
            if (state.active() != null) {
                MissionLedger.Mission m = state.active();
                CompoundTag tag = new CompoundTag();
                tag.m_128362_("id", m.id());
                tag.m_128359_("faction", m.faction().id());
                tag.m_128405_("season", m.season());
                tag.m_128359_("dimension", m.dimension());
                tag.m_128405_("x", m.x());
                tag.m_128405_("z", m.z());
                tag.m_128405_("radius", m.radius());
                tag.m_128356_("started", m.started());
                tag.m_128356_("expires", m.expires());
                tag.m_128405_("required", m.required());
                tag.m_128405_("progress", m.progress());
                tag.m_128356_("reward", m.reward());
                tag.m_128356_("cooldown", m.cooldownMillis());
                entry.m_128365_("active", tag);
            }
            // Each area is stored as key, since and count; each victim as id and time. Both lists
            // keep map order.
            ListTag areas = new ListTag();
            state.areas().forEach((key, cell) -> {
                CompoundTag tag = new CompoundTag();
                tag.m_128359_("key", key);
                tag.m_128356_("since", cell.since());
                tag.m_128405_("count", cell.count());
                areas.add(tag);
            });
            entry.m_128365_("areas", areas);
            ListTag victims = new ListTag();
            state.victims().forEach((id, time) -> {
                CompoundTag tag = new CompoundTag();
                tag.m_128362_("id", id);
                tag.m_128356_("time", time);
                victims.add(tag);
            });
            entry.m_128365_("victims", victims);
            entries.add(entry);
        });
        return entries;
    }

    static MissionLedger load(CompoundTag root) {
        MissionLedger ledger = new MissionLedger();
        // Accepts at most 1,000,000 player entries. The CompoundTag cast relies on list having
        // rejected lists whose elements aren't compounds.
        for (Tag raw : list(root, "missions", 1_000_000)) {
            CompoundTag entry = (CompoundTag) raw;
            UUID player = uuid(entry, "player");
            // nextStart is only type-checked here and is read at the end, when the State is built.
            type(entry, "nextStart", Tag.TAG_LONG);
            MissionLedger.Mission mission = null;
            // Every mission field is type-checked in groups before the Mission constructor reads
            // any of them, so a missing or mistyped field throws instead of being read.
            if (entry.m_128441_("active")) {
                type(entry, "active", Tag.TAG_COMPOUND);
                CompoundTag m = entry.m_128469_("active");
                for (String key : new String[] {"faction", "dimension"}) type(m, key, Tag.TAG_STRING);
                for (String key : new String[] {"season", "x", "z", "radius", "required", "progress"}) {
                    type(m, key, Tag.TAG_INT);
                }
                for (String key : new String[] {"started", "expires", "reward", "cooldown"}) {
                    type(m, key, Tag.TAG_LONG);
                }
                // Argument order must match the Mission constructor's parameters. The mission id
                // goes through uuid like the player id.
                mission = new MissionLedger.Mission(uuid(m, "id"),
                        ReputationLedger.Faction.parse(m.m_128461_("faction")), m.m_128451_("season"),
                        m.m_128461_("dimension"), m.m_128451_("x"), m.m_128451_("z"), m.m_128451_("radius"),
                        m.m_128454_("started"), m.m_128454_("expires"), m.m_128451_("required"),
                        m.m_128451_("progress"), m.m_128454_("reward"), m.m_128454_("cooldown"));
            }
            // Each player may hold at most 64 areas and 256 victims. putIfAbsent returning
            // non-null marks a repeated key; for example, two areas both keyed a throw Duplicate
            // mission area.
            LinkedHashMap<String, MissionLedger.Cell> areas = new LinkedHashMap<>();
            for (Tag item : list(entry, "areas", 64)) {
                CompoundTag tag = (CompoundTag) item;
                type(tag, "key", Tag.TAG_STRING);
                type(tag, "since", Tag.TAG_LONG);
                type(tag, "count", Tag.TAG_INT);
                if (areas.putIfAbsent(tag.m_128461_("key"),
                        new MissionLedger.Cell(tag.m_128454_("since"), tag.m_128451_("count"))) != null) {
                    throw new IllegalStateException("Duplicate mission area");
                }
            }
            LinkedHashMap<UUID, Long> victims = new LinkedHashMap<>();
            for (Tag item : list(entry, "victims", 256)) {
                CompoundTag tag = (CompoundTag) item;
                type(tag, "time", Tag.TAG_LONG);
                if (victims.putIfAbsent(uuid(tag, "id"), tag.m_128454_("time")) != null) {
                    throw new IllegalStateException("Duplicate mission victim");
                }
            }
            // Each player's State is handed to ledger.restore once all of that player's fields
            // have passed their checks.
            ledger.restore(player, new MissionLedger.State(mission, entry.m_128454_("nextStart"), areas, victims));
        }
        return ledger;
    }

    /**
     * Checks that the key holds a list, then enforces the size cap and the compound element type.
     * An empty list passes whatever element type it reports.
     */
    private static ListTag list(CompoundTag tag, String key, int max) {
        type(tag, key, Tag.TAG_LIST);
        ListTag list = (ListTag) tag.m_128423_(key);
        if (list.size() > max || (!list.isEmpty() && list.m_7264_() != Tag.TAG_COMPOUND)) {
            throw new IllegalStateException("Invalid mission list: " + key);
        }
        return list;
    }

    /**
     * Throws when the m_128403_ check fails, before m_128342_ reads the value.
     */
    private static UUID uuid(CompoundTag tag, String key) {
        if (!tag.m_128403_(key)) throw new IllegalStateException("Invalid mission UUID: " + key);
        return tag.m_128342_(key);
    }

    /**
     * Turns every missing or mistyped field into the same exception, naming the key.
     */
    private static void type(CompoundTag tag, String key, int type) {
        if (!tag.m_128425_(key, type)) throw new IllegalStateException("Missing/invalid mission field: " + key);
    }
}
