/*
 * Keeps a bounded, ordered log of ownership change events, each listing per-player before and
 * after values under an ID that increases by one per append. recordChanges diffs two
 * AssignmentLedger snapshots into Change rows and hands them to append, which assigns the next ID
 * and drops the oldest events beyond the limit. planRecovery builds the entries that would undo
 * one event, after checking that no later retained event touches its players and that the ledger
 * still shows the recorded outcomes. Instance methods synchronize on the history object, while
 * restore builds a fresh instance from saved events.
 */
package dev.mhc.server.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class OwnershipHistory {
    /**
     * before is "" for a player who was not enrolled, as recordChanges fills it.
     */
    public record Change(UUID player, String name, String before, String after, boolean previouslyEnrolled) {
        public Change {
            Objects.requireNonNull(player, "player");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(before, "before");
            Objects.requireNonNull(after, "after");
        }
    }

    /**
     * Each player may appear in an event at most once, and the change list is copied so later
     * edits to the caller's list do not reach it.
     */
    public record Event(long id, long timestamp, String actor, String reason, List<Change> changes) {
        public Event {
            if (id <= 0) throw new IllegalArgumentException("History event IDs must be positive");
            validateMetadata(timestamp, actor, reason);
            changes = List.copyOf(changes);
            if (changes.isEmpty()) throw new IllegalArgumentException("History events must contain a change");
            Set<UUID> players = new HashSet<>();
            for (Change change : changes) {
                if (!players.add(change.player()))
                    throw new IllegalArgumentException("Duplicate player in history event: " + change.player());
            }
        }
    }

    /**
     * Events stay in ascending ID order, and nextId is always greater than every retained ID.
     */
    private final ArrayList<Event> events = new ArrayList<>();
    private long nextId = 1;

    private static void validateMetadata(long timestamp, String actor, String reason) {
        if (timestamp < 0) throw new IllegalArgumentException("History timestamps cannot be negative");
        if (Objects.requireNonNull(actor, "actor").isBlank())
            throw new IllegalArgumentException("History actor cannot be blank");
        if (Objects.requireNonNull(reason, "reason").isBlank())
            throw new IllegalArgumentException("History reason cannot be blank");
    }

    /**
     * An empty saved list leaves previousId at 0, so nextId must still be at least 1.
     */
    public static OwnershipHistory restore(List<Event> retainedEvents, long nextId) {
        List<Event> snapshot = List.copyOf(retainedEvents);
        long previousId = 0;
        for (Event event : snapshot) {
            if (event.id() <= previousId)
                throw new IllegalArgumentException("History event IDs must be strictly increasing");
            previousId = event.id();
        }
        if (nextId <= previousId)
            throw new IllegalArgumentException("Next history ID must be positive and greater than every retained ID");
        OwnershipHistory restored = new OwnershipHistory();
        restored.events.addAll(snapshot);
        restored.nextId = nextId;
        return restored;
    }

    public synchronized Event append(long timestamp, String actor, String reason,
                                     List<Change> changes, int maxEntries) {
        if (maxEntries < 1) throw new IllegalArgumentException("History limit must be positive");
        // Guards nextId++ below against wrapping.
        if (nextId == Long.MAX_VALUE) throw new IllegalStateException("History event IDs are exhausted");
        // The Event is built before anything changes, so invalid input throws with the history
        // untouched.
        Event event = new Event(nextId, timestamp, actor, reason, changes);
        events.add(event);
        nextId++;
        // Trims from the front: 11 events with a limit of 10 removes the oldest one; removed IDs
        // are never reused because nextId keeps rising.
        if (events.size() > maxEntries) events.subList(0, events.size() - maxEntries).clear();
        return event;
    }

    public synchronized Optional<Event> recordChanges(long timestamp, String actor, String reason,
                                                      Map<UUID, AssignmentLedger.Entry> before,
                                                      Map<UUID, AssignmentLedger.Entry> after,
                                                      Set<UUID> participants, int maxEntries) {
        // Checked up front so bad metadata fails even when no change would be recorded and the
        // Event constructor is never reached.
        validateMetadata(timestamp, actor, reason);
        if (maxEntries < 1) throw new IllegalArgumentException("History limit must be positive");
        Map<UUID, AssignmentLedger.Entry> previous = validatedSnapshot(before, "before");
        Map<UUID, AssignmentLedger.Entry> current = validatedSnapshot(after, "after");
        Set<UUID> forced = Set.copyOf(participants);
        // Every player present before must still be present after.
        if (!current.keySet().containsAll(previous.keySet()))
            throw new IllegalArgumentException("Ownership history cannot remove a recorded enrollment");
        if (!current.keySet().containsAll(forced))
            throw new IllegalArgumentException("Every explicit history participant must have an after record");
        List<Change> changes = new ArrayList<>();
        // Changes follow the iteration order of the after snapshot, which the copy preserves.
        current.forEach((uuid, entry) -> {
            AssignmentLedger.Entry old = previous.get(uuid);
            // New players, changed quirks and forced participants are recorded; a forced player
            // whose quirk stays "x" yields an x to x change marked previously enrolled.
            if (old == null || !old.quirk().equals(entry.quirk()) || forced.contains(uuid))
                changes.add(new Change(uuid, entry.name(), old == null ? "" : old.quirk(),
                    entry.quirk(), old != null));
        });
        // No event is appended and nextId is unchanged.
        if (changes.isEmpty()) return Optional.empty();
        return Optional.of(append(timestamp, actor, reason, changes, maxEntries));
    }

    private static Map<UUID, AssignmentLedger.Entry> validatedSnapshot(
            Map<UUID, AssignmentLedger.Entry> snapshot, String name) {
        // The copy is checked entry by entry because LinkedHashMap accepts null keys and values.
        LinkedHashMap<UUID, AssignmentLedger.Entry> copy =
            new LinkedHashMap<>(Objects.requireNonNull(snapshot, name));
        copy.forEach((uuid, entry) -> {
            Objects.requireNonNull(uuid, name + " UUID");
            Objects.requireNonNull(entry, name + " entry");
        });
        return copy;
    }

    public synchronized long nextId() { return nextId; }
    public synchronized List<Event> events() { return List.copyOf(events); }
    public synchronized Optional<Event> find(long eventId) {
        return events.stream().filter(event -> event.id() == eventId).findFirst();
    }
    public synchronized List<Event> eventsFor(UUID player) {
        Objects.requireNonNull(player, "player");
        return events.stream().filter(event -> event.changes().stream()
            .anyMatch(change -> change.player().equals(player))).toList();
    }

    /**
     * Only reads the ledger through entries() and returns the proposed entries; callers apply
     * them.
     */
    public synchronized Map<UUID, AssignmentLedger.Entry> planRecovery(long eventId, AssignmentLedger ledger,
                                                                        boolean unique) {
        Objects.requireNonNull(ledger, "ledger");
        Event event = find(eventId)
            .orElseThrow(() -> new IllegalStateException("History event is missing or was pruned: " + eventId));
        // Events with these reasons are refused with the message below.
        if (event.reason().startsWith("AFO_"))
            throw new IllegalStateException("AFO primary-only recovery would duplicate or lose stock. "
                + "Use /quirkadmin afo recover for a linked stock journal event; legacy primary-only AFO events "
                + "require a consistent backup.");
        // These two reasons record adopted ownership and are refused.
        if (event.reason().equals("IMPORT_OFFLINE") || event.reason().equals("ENROLL_PRESERVED"))
            throw new IllegalStateException("Adopted ownership has no recoverable pre-installation baseline");
        Set<UUID> participants = new HashSet<>();
        for (Change change : event.changes()) participants.add(change.player());
        // Any later retained event for any participant blocks recovery, so only a player's latest
        // retained event can be undone.
        for (Event later : events) {
            if (later.id() > eventId && later.changes().stream()
                    .anyMatch(change -> participants.contains(change.player())))
                throw new IllegalStateException("A participant has a later ownership event: " + later.id());
        }
        Map<UUID, AssignmentLedger.Entry> current = ledger.entries();
        LinkedHashMap<UUID, AssignmentLedger.Entry> proposed = new LinkedHashMap<>();
        for (Change change : event.changes()) {
            AssignmentLedger.Entry entry = current.get(change.player());
            if (entry == null)
                throw new IllegalStateException("Cannot recover an unmanaged player: " + change.player());
            // The ledger must still hold the outcome this event recorded.
            if (!entry.quirk().equals(change.after()))
                throw new IllegalStateException("Current primary differs from the recorded outcome for " + entry.name());
            // The current name is kept; the quirk returns to its before value, or to "" if the
            // player was newly enrolled.
            proposed.put(change.player(), new AssignmentLedger.Entry(entry.name(),
                change.previouslyEnrolled() ? change.before() : ""));
        }
        // With unique set, a restored quirk's family may not be held by any other player in the
        // ledger as it would stand after recovery; empty restorations are skipped.
        if (unique) {
            LinkedHashMap<UUID, AssignmentLedger.Entry> prospective = new LinkedHashMap<>(current);
            prospective.putAll(proposed);
            for (Map.Entry<UUID, AssignmentLedger.Entry> restoration : proposed.entrySet()) {
                String quirk = restoration.getValue().quirk();
                if (quirk.isEmpty()) continue;
                String family = AssignmentLedger.family(quirk);
                for (Map.Entry<UUID, AssignmentLedger.Entry> owner : prospective.entrySet()) {
                    if (!owner.getKey().equals(restoration.getKey())
                            && AssignmentLedger.family(owner.getValue().quirk()).equals(family))
                        throw new IllegalStateException("Recovery conflicts with another owner of " + quirk);
                }
            }
        }
        // An unmodifiable view in the event's change order.
        return Collections.unmodifiableMap(proposed);
    }
}
