/*
 * Converts the AFO journal to and from NBT under the root keys nextAfoHistoryId, afoRevisions and
 * afoHistory. afoRevisions holds one revision watermark per UUID, and afoHistory holds the events;
 * each event carries participant changes with a before and an after state. read checks the tag
 * type of every field through type and list before reading it. It throws IllegalStateException on
 * the first missing or mistyped field, a duplicate watermark UUID, a duplicate stock id, or a
 * player byte other than 0 or 1. Only after every check passes does it hand the rebuilt data to
 * AfoHistory.restore. write produces the same layout, keeping the list order of events, changes,
 * stock, recipes and skills.
 */
package dev.mhc.server;

import dev.mhc.server.core.AfoHistory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Fail-closed NBT codec for the AFO stock journal.
 */
final class AfoHistoryNbt {
    private AfoHistoryNbt() {}

    static AfoHistory read(CompoundTag root) {
        // The counter's type is checked before any event is parsed, so a malformed root fails
        // before work is done, although the counter itself is read last.
        type(root, "nextAfoHistoryId", Tag.TAG_LONG);
        List<AfoHistory.Event> events = new ArrayList<>();
        for (Tag value : list(root, "afoHistory", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) value;
            type(tag, "id", Tag.TAG_LONG); type(tag, "timestamp", Tag.TAG_LONG); type(tag, "actor", Tag.TAG_STRING);
            type(tag, "reason", Tag.TAG_STRING); type(tag, "recoveryOf", Tag.TAG_LONG); type(tag, "blockedReason", Tag.TAG_STRING);
            List<AfoHistory.Change> changes = new ArrayList<>();
            for (Tag element : list(tag, "changes", Tag.TAG_COMPOUND)) {
                CompoundTag change = (CompoundTag) element;
                // UUIDs use their own presence check rather than a single tag-type id.
                if (!change.m_128403_("uuid")) throw new IllegalStateException("Invalid AFO participant UUID");
                // The player flag must be exactly 0 or 1. A plain boolean read would accept any
                // nonzero byte, so other values are rejected here.
                type(change, "name", Tag.TAG_STRING); type(change, "player", Tag.TAG_BYTE); if (change.m_128445_("player") != 0 && change.m_128445_("player") != 1)
                    throw new IllegalStateException("Invalid AFO player flag");
                type(change, "type", Tag.TAG_STRING); type(change, "dimension", Tag.TAG_STRING); type(change, "beforeRevision", Tag.TAG_LONG); type(change, "afterRevision", Tag.TAG_LONG);
                type(change, "before", Tag.TAG_COMPOUND); type(change, "after", Tag.TAG_COMPOUND);
                changes.add(new AfoHistory.Change(new AfoHistory.Participant(change.m_128342_("uuid"), change.m_128461_("name"),
                        change.m_128471_("player"), change.m_128461_("type"), change.m_128461_("dimension")),
                        state(change.m_128469_("before")), state(change.m_128469_("after")),
                        change.m_128454_("beforeRevision"), change.m_128454_("afterRevision")));
            }
            events.add(new AfoHistory.Event(tag.m_128454_("id"), tag.m_128454_("timestamp"), tag.m_128461_("actor"),
                    tag.m_128461_("reason"), tag.m_128454_("recoveryOf"), changes, tag.m_128461_("blockedReason")));
        }
        // A LinkedHashMap keeps the stored order. A non-null result from putIfAbsent means the
        // UUID already appeared, which fails the whole read.
        LinkedHashMap<UUID, Long> watermarks = new LinkedHashMap<>();
        for (Tag value : list(root, "afoRevisions", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) value;
            if (!tag.m_128403_("uuid")) throw new IllegalStateException("Invalid AFO watermark UUID");
            type(tag, "revision", Tag.TAG_LONG);
            if (watermarks.putIfAbsent(tag.m_128342_("uuid"), tag.m_128454_("revision")) != null)
                throw new IllegalStateException("Duplicate AFO watermark UUID");
        }
        return AfoHistory.restore(events, root.m_128454_("nextAfoHistoryId"), watermarks);
    }

    /**
     * Rebuilds one participant state. Stock keeps its stored order in a LinkedHashMap and rejects
     * repeated ids, and recipes and their skill lists keep list order.
     */
    private static AfoHistory.State state(CompoundTag tag) {
        type(tag, "primary", Tag.TAG_STRING);
        LinkedHashMap<String, Integer> stock = new LinkedHashMap<>();
        for (Tag value : list(tag, "stock", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) value; type(entry, "id", Tag.TAG_STRING); type(entry, "count", Tag.TAG_INT);
            if (stock.putIfAbsent(entry.m_128461_("id"), entry.m_128451_("count")) != null) throw new IllegalStateException("Duplicate AFO stock ID");
        }
        List<AfoHistory.Recipe> recipes = new ArrayList<>();
        for (Tag value : list(tag, "recipes", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) value; type(entry, "slot", Tag.TAG_INT); type(entry, "name", Tag.TAG_STRING);
            List<String> skills = new ArrayList<>();
            // The list call guarantees string elements, so each skill is taken as its string
            // value.
            for (Tag skill : list(entry, "skills", Tag.TAG_STRING)) skills.add(skill.m_7916_());
            recipes.add(new AfoHistory.Recipe(entry.m_128451_("slot"), entry.m_128461_("name"), skills));
        }
        return new AfoHistory.State(tag.m_128461_("primary"), stock, recipes);
    }

    /**
     * Writes into the given root, replacing any existing values under the three keys. Every field
     * that read checks is written here with the matching tag type, so a written journal reads back
     * under the same checks.
     */
    static void write(CompoundTag root, AfoHistory history) {
        root.m_128356_("nextAfoHistoryId", history.nextId());
        ListTag revisions = new ListTag();
        history.watermarks().forEach((uuid, revision) -> {
            CompoundTag revisionTag = new CompoundTag();
            revisionTag.m_128362_("uuid", uuid);
            revisionTag.m_128356_("revision", revision);
            revisions.add(revisionTag);
        });
        root.m_128365_("afoRevisions", revisions);
        ListTag events = new ListTag();
        for (AfoHistory.Event event : history.events()) {
            CompoundTag eventTag = new CompoundTag();
            eventTag.m_128356_("id", event.id());
            eventTag.m_128356_("timestamp", event.timestamp());
            eventTag.m_128359_("actor", event.actor());
            eventTag.m_128359_("reason", event.reason());
            eventTag.m_128356_("recoveryOf", event.recoveryOf());
            eventTag.m_128359_("blockedReason", event.blockedReason());
            ListTag changes = new ListTag();
            for (AfoHistory.Change change : event.changes()) {
                CompoundTag entry = new CompoundTag();
                AfoHistory.Participant participant = change.participant();
                entry.m_128362_("uuid", participant.uuid());
                entry.m_128359_("name", participant.name());
                // The boolean is stored as a byte, which is what read's 0-or-1 check expects.
                entry.m_128379_("player", participant.player());
                entry.m_128359_("type", participant.type());
                entry.m_128359_("dimension", participant.dimension());
                entry.m_128356_("beforeRevision", change.beforeRevision());
                entry.m_128356_("afterRevision", change.afterRevision());
                entry.m_128365_("before", writeState(change.before()));
                entry.m_128365_("after", writeState(change.after()));
                changes.add(entry);
            }
            eventTag.m_128365_("changes", changes);
            events.add(eventTag);
        }
        root.m_128365_("afoHistory", events);
    }

    private static CompoundTag writeState(AfoHistory.State state) {
        CompoundTag tag = new CompoundTag(); tag.m_128359_("primary", state.primary());
        ListTag stock = new ListTag();
        state.stock().forEach((id, count) -> { CompoundTag stockEntry = new CompoundTag(); stockEntry.m_128359_("id", id); stockEntry.m_128405_("count", count); stock.add(stockEntry); });
        tag.m_128365_("stock", stock);
        ListTag recipes = new ListTag();
        for (AfoHistory.Recipe recipe : state.recipes()) {
            CompoundTag entry = new CompoundTag(); entry.m_128405_("slot", recipe.slot()); entry.m_128359_("name", recipe.name());
            ListTag skills = new ListTag(); recipe.skills().forEach(id -> skills.add(StringTag.m_129297_(id))); entry.m_128365_("skills", skills);
            recipes.add(entry);
        }
        tag.m_128365_("recipes", recipes);
        return tag;
    }

    /**
     * Shared guard: the key must exist with exactly the expected tag type, otherwise the field
     * name is reported in the exception.
     */
    private static void type(CompoundTag tag, String key, int expected) {
        if (!tag.m_128425_(key, expected)) throw new IllegalStateException("Missing or invalid AFO history field: " + key);
    }

    /**
     * An empty list is accepted whatever its element type, because it has no elements to mismatch.
     * A non-empty list must hold exactly the requested element type, which makes the casts in the
     * callers' loops hold.
     */
    private static ListTag list(CompoundTag tag, String key, int elementType) {
        type(tag, key, Tag.TAG_LIST);
        ListTag list = (ListTag) tag.m_128423_(key);
        if (!list.isEmpty() && list.m_7264_() != elementType) throw new IllegalStateException("Invalid AFO " + key + " list elements");
        return list;
    }
}
