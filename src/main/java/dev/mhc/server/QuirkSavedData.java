/*
 * Holds the ownership ledger, ownership history and AFO journal that QuirkService works on, and
 * converts them to and from one NBT compound. load checks every key and type while it builds fresh
 * objects and returns them only at the end, so a bad save throws instead of yielding partial
 * state. The tag save method writes the same layout. The file save wraps that layout under "data"
 * with a DataVersion and replaces the file through a temporary copy. restoreAuthority runs load on
 * a compound written earlier and swaps the result into the live fields.
 */
package dev.mhc.server;

import dev.mhc.server.core.AfoHistory;
import dev.mhc.server.core.AssignmentLedger;
import dev.mhc.server.core.OwnershipHistory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Ownership ledger, ownership history and AFO journal, saved as data/mhc_server_control.dat.
 * Tag type ids: 1 byte, 3 int, 4 long, 8 string, 9 list, 10 compound. Malformed data is refused.
 */
final class QuirkSavedData extends SavedData {
    /** Minecraft 1.20.1, written next to the data compound as the game's own file save does. */
    private static final int DATA_VERSION = 3465;

    // Not final: restoreAuthority replaces all three, since the ledger has no clear.
    AssignmentLedger ledger = new AssignmentLedger();
    OwnershipHistory history = new OwnershipHistory();
    AfoHistory afoHistory = new AfoHistory();

    static QuirkSavedData loadFromFile(Path path) throws IOException {
        // The root must hold a "data" compound, matching what the file save writes; the
        // DataVersion written beside it is not checked here.
        CompoundTag root = NbtIo.m_128937_(path.toFile());
        if (!root.m_128425_("data", 10)) throw new IllegalStateException("Invalid MHC ownership save root");
        return load(root.m_128469_("data"));
    }

    /** All-or-nothing: any missing key, wrong type or duplicate player throws, and nothing is returned. */
    static QuirkSavedData load(CompoundTag tag) {
        // The version must be an int, and only 1 is accepted; any other value throws before
        // anything is built.
        type(tag, "version", 3);
        if (tag.m_128451_("version") != 1) throw new IllegalStateException("Unsupported MHC ownership save version");
        QuirkSavedData data = new QuirkSavedData();
        for (Tag raw : list(tag, "ledger")) {
            // This cast holds because list only returns empty lists or lists of compounds.
            CompoundTag entry = (CompoundTag) raw;
            UUID player = uuid(entry, "uuid");
            type(entry, "name", 8); type(entry, "quirk", 8);
            // A repeated UUID throws instead of letting the later entry overwrite the earlier one.
            if (data.ledger.find(player).isPresent()) throw new IllegalStateException("Duplicate MHC ownership entry: " + player);
            data.ledger.restore(player, entry.m_128461_("name"), entry.m_128461_("quirk"));
        }
        List<OwnershipHistory.Event> events = new ArrayList<>();
        for (Tag raw : list(tag, "history")) {
            CompoundTag event = (CompoundTag) raw;
            type(event, "id", 4); type(event, "timestamp", 4);
            type(event, "actor", 8); type(event, "reason", 8);
            List<OwnershipHistory.Change> changes = new ArrayList<>();
            for (Tag element : list(event, "changes")) {
                CompoundTag change = (CompoundTag) element;
                UUID player = uuid(change, "uuid");
                // Every change needs name, before and after strings and a byte flag;
                // previouslyEnrolled is read back as a boolean from that byte.
                for (String key : new String[] {"name", "before", "after"}) type(change, key, 8);
                type(change, "previouslyEnrolled", 1);
                changes.add(new OwnershipHistory.Change(player, change.m_128461_("name"), change.m_128461_("before"),
                        change.m_128461_("after"), change.m_128471_("previouslyEnrolled")));
            }
            events.add(new OwnershipHistory.Event(event.m_128454_("id"), event.m_128454_("timestamp"),
                    event.m_128461_("actor"), event.m_128461_("reason"), changes));
        }
        type(tag, "nextHistoryId", 4);
        // The id counter is stored apart from the events and is handed to OwnershipHistory.restore
        // together with them in saved order.
        data.history = OwnershipHistory.restore(events, tag.m_128454_("nextHistoryId"));
        // The AFO journal is stored in the same compound, and AfoHistoryNbt reads it from there.
        data.afoHistory = AfoHistoryNbt.read(tag);
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // The version written here must match the check in load.
        tag.m_128405_("version", 1);
        ListTag entries = new ListTag();
        // Entries are written in the order entries() yields them; load refuses a repeated UUID,
        // and the map keys cannot repeat.
        ledger.entries().forEach((player, entry) -> {
            CompoundTag item = new CompoundTag();
            item.m_128362_("uuid", player);
            item.m_128359_("name", entry.name());
            item.m_128359_("quirk", entry.quirk());
            entries.add(item);
        });
        tag.m_128365_("ledger", entries);
        ListTag events = new ListTag();
        for (OwnershipHistory.Event event : history.events()) {
            CompoundTag item = new CompoundTag();
            item.m_128356_("id", event.id());
            item.m_128356_("timestamp", event.timestamp());
            item.m_128359_("actor", event.actor());
            item.m_128359_("reason", event.reason());
            ListTag changes = new ListTag();
            for (OwnershipHistory.Change change : event.changes()) {
                CompoundTag changeTag = new CompoundTag();
                changeTag.m_128362_("uuid", change.player());
                changeTag.m_128359_("name", change.name());
                changeTag.m_128359_("before", change.before());
                changeTag.m_128359_("after", change.after());
                changeTag.m_128379_("previouslyEnrolled", change.previouslyEnrolled());
                changes.add(changeTag);
            }
            item.m_128365_("changes", changes);
            events.add(item);
        }
        tag.m_128365_("history", events);
        // The counter is written even when the history is empty, because load requires the key.
        tag.m_128356_("nextHistoryId", history.nextId());
        AfoHistoryNbt.write(tag, afoHistory);
        return tag;
    }

    /**
     * Writes through a temporary file and throws when the write fails, so QuirkService can roll
     * memory back instead of believing an unsaved change was committed.
     */
    @Override
    public void m_77757_(File file) {
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        root.m_128405_("DataVersion", DATA_VERSION);
        Path target = file.toPath();
        // The temporary file is created beside the target so the move stays in one directory,
        // which ATOMIC_MOVE needs.
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.createDirectories(target.toAbsolutePath().getParent());
            NbtIo.m_128944_(root, temporary.toFile());
            // Because the replace is atomic, the target holds either the old save or the complete
            // new one, never a half-written file.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // The leftover temporary file is removed, and the IOException is rethrown unchecked
            // because this overriding method declares no checked exceptions.
            temporary.toFile().delete();
            throw new UncheckedIOException("Cannot write MHC ownership save " + file, e);
        }
    }

    /** Rolls all three back to the given committed state. */
    void restoreAuthority(CompoundTag tag) {
        // load finishes before any field is assigned, so a malformed tag throws and leaves all
        // three fields as they were.
        QuirkSavedData committed = load(tag);
        ledger = committed.ledger;
        history = committed.history;
        afoHistory = committed.afoHistory;
    }

    private static void type(CompoundTag tag, String key, int type) {
        if (!tag.m_128425_(key, type)) throw new IllegalStateException("Missing/invalid MHC ownership field: " + key);
    }

    /** Non-empty lists must hold compounds, which makes the casts in load safe. */
    private static ListTag list(CompoundTag tag, String key) {
        type(tag, key, 9);
        ListTag list = (ListTag) tag.m_128423_(key);
        if (!list.isEmpty() && list.m_7264_() != 10) throw new IllegalStateException("Invalid MHC ownership list: " + key);
        return list;
    }

    private static UUID uuid(CompoundTag tag, String key) {
        // The UUID is checked before it is read, so a missing or malformed value throws instead of
        // producing a UUID.
        if (!tag.m_128403_(key)) throw new IllegalStateException("Invalid MHC ownership UUID: " + key);
        return tag.m_128342_(key);
    }
}
