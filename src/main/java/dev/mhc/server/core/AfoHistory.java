/*
 * Keeps a bounded, in-memory undo journal in which each event records before and after snapshots
 * for one or two participants, plus revision numbers that equal the event ID. The nested records
 * validate themselves when built, so any Event that exists already meets the metadata,
 * distinctness and one-participant audit rules. append checks each participant's stored watermark
 * against the change's beforeRevision, blocks that participant's older events from undo, then adds
 * the event and prunes the oldest ones past the limit. restore rebuilds the same state from saved
 * events, nextId and watermarks, and planRecovery hands back an event only while the live state
 * and revisions still match its after side.
 */
package dev.mhc.server.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/** Finite per-participant undo journal for AFO changes. */
public final class AfoHistory {
    /**
     * List.copyOf makes skills immutable and rejects a null list or null elements; slot is not
     * range-checked here.
     */
    public record Recipe(int slot, String name, List<String> skills) {
        public Recipe {
            Objects.requireNonNull(name, "recipe name"); skills = List.copyOf(skills);
        }
    }

    /**
     * Snapshots are compared by value in planRecovery and validateRecoveryLink. Stock is copied
     * into a TreeMap, so iteration is key-ordered and later edits to the caller's map cannot reach
     * the snapshot.
     */
    public record State(String primary, Map<String, Integer> stock, List<Recipe> recipes) {
        public State {
            Objects.requireNonNull(primary, "primary");
            if (!primary.equals(AfoStockPolicy.canonical(primary))) throw new IllegalArgumentException("Journal primary must be canonical");
            var copied = new TreeMap<>(stock);
            copied.forEach((id, count) -> {
                // Each entry needs a non-blank canonical key and a count of at least 1, so a quirk
                // with zero copies must be absent rather than stored as 0. The TreeMap copy has
                // already rejected null keys.
                if (id.isBlank() || !id.equals(AfoStockPolicy.canonical(id)) || count == null || count <= 0) {
                    throw new IllegalArgumentException("Journal stock must contain only named positive copies");
                }
            });
            stock = Collections.unmodifiableMap(copied);
            recipes = List.copyOf(recipes);
        }
    }

    /**
     * Type and dimension must be non-blank, while name only has to be non-null.
     */
    public record Participant(UUID uuid, String name, boolean player, String type, String dimension) {
        public Participant {
            Objects.requireNonNull(uuid, "uuid"); Objects.requireNonNull(name, "name");
            Objects.requireNonNull(type, "type");
            if (type.isBlank() || Objects.requireNonNull(dimension, "dimension").isBlank()) throw new IllegalArgumentException("Journal participant requires type and dimension");
        }
    }

    /**
     * beforeRevision is 0 for a participant with no earlier journal entry. For example, a first
     * change recorded in event 5 runs from 0 to 5, and Event requires afterRevision to equal its
     * own ID.
     */
    public record Change(Participant participant, State before, State after, long beforeRevision, long afterRevision) {
        public Change {
            Objects.requireNonNull(participant, "participant"); Objects.requireNonNull(before, "before"); Objects.requireNonNull(after, "after");
            if (beforeRevision < 0 || afterRevision <= beforeRevision) throw new IllegalArgumentException("Invalid AFO participant revision");
        }
    }

    /**
     * recoveryOf is 0 for an ordinary event, or the ID of an earlier event that this one undoes,
     * so it must be below id. blockedReason stays empty while the event can still be undone.
     */
    public record Event(long id, long timestamp, String actor, String reason, long recoveryOf, List<Change> changes, String blockedReason) {
        public Event {
            if (id <= 0 || timestamp < 0 || recoveryOf < 0 || recoveryOf >= id) throw new IllegalArgumentException("Invalid AFO event metadata");
            Objects.requireNonNull(actor, "actor");
            if (actor.isBlank() || Objects.requireNonNull(reason, "reason").isBlank()) throw new IllegalArgumentException("Missing AFO event actor/reason");
            Objects.requireNonNull(blockedReason, "blockedReason"); changes = List.copyOf(changes);
            if (changes.isEmpty() || changes.size() > 2) throw new IllegalArgumentException("AFO events require one or two participants");
            var ids = new HashSet<UUID>();
            // HashSet.add returns false on a repeated UUID, which flags a participant listed
            // twice.
            if (changes.stream().anyMatch(change -> !ids.add(change.participant().uuid()))) throw new IllegalArgumentException("AFO event participants must be distinct");
            // Every participant's new revision is the event ID, so revisions advance in step with
            // nextId.
            for (var change : changes) if (change.afterRevision() != id) throw new IllegalArgumentException("AFO revision must match event ID");
            // Two-participant events get no further audit here. A one-participant event must be
            // either a bounded administrator grant or the recovery of one.
            if (changes.size() == 1) validateSingleParticipantEvent(id, reason, recoveryOf, changes.get(0));
        }
    }

    /**
     * Kept in increasing ID order; append trims from the front, so the oldest events are pruned
     * first.
     */
    private final List<Event> events = new ArrayList<>();
    /**
     * Survives pruning, so a participant can hold a watermark with no retained events.
     */
    private final Map<UUID, Long> latestRevisions = new HashMap<>();
    private long nextId = 1;

    /** Derives watermarks from the retained events only; participants whose events were all pruned get none. */
    public static AfoHistory restore(List<Event> retained, long nextId) {
        // Later events overwrite earlier ones, so each UUID ends at the afterRevision of its last
        // retained event.
        var watermarks = new HashMap<UUID, Long>();
        retained.forEach(event -> event.changes().forEach(change ->
                watermarks.put(change.participant().uuid(), change.afterRevision())));
        return restore(retained, nextId, watermarks);
    }

    public static AfoHistory restore(List<Event> retained, long nextId, Map<UUID, Long> watermarks) {
        var history = new AfoHistory(); long previous = 0; var revisions = new HashMap<UUID, Long>();
        var retainedById = new HashMap<Long, Event>();
        for (var event : retained) {
            if (event.id() <= previous) throw new IllegalArgumentException("AFO event IDs are not increasing");
            // A recovery whose source was pruned is accepted without link checks; only a source
            // that is still retained is compared.
            var recovered = event.recoveryOf() == 0 ? null : retainedById.get(event.recoveryOf());
            if (recovered != null) validateRecoveryLink(recovered, event);
            for (var change : event.changes()) {
                // Consecutive retained events for one participant must chain, with the previous
                // afterRevision equal to this beforeRevision. A participant's first retained event
                // is not checked, because its predecessor may have been pruned.
                var last = revisions.put(change.participant().uuid(), change.afterRevision());
                if (last != null && last != change.beforeRevision()) throw new IllegalArgumentException("Broken AFO participant revision sequence");
            }
            history.events.add(event); retainedById.put(event.id(), event); previous = event.id();
        }
        // nextId must be above every retained ID, so the next append cannot reuse one.
        if (nextId <= previous) throw new IllegalArgumentException("Invalid next AFO history ID");
        watermarks.forEach((uuid, revision) -> { Objects.requireNonNull(uuid, "watermark UUID");
            // Each watermark must lie strictly between 0 and nextId, like any real event ID.
            if (revision == null || revision <= 0 || revision >= nextId) throw new IllegalArgumentException("Invalid AFO watermark"); });
        // Every participant seen in retained events needs a watermark equal to its last retained
        // revision. A missing watermark yields null and fails, while extra watermarks for fully
        // pruned participants are allowed.
        revisions.forEach((uuid, revision) -> { if (!revision.equals(watermarks.get(uuid))) throw new IllegalArgumentException("Retained AFO history and watermark disagree"); });
        history.nextId = nextId; history.latestRevisions.putAll(watermarks); return history;
    }

    public long nextId() { return nextId; }
    public List<Event> events() { return List.copyOf(events); }

    /**
     * Linear scan; pruned IDs give an empty result.
     */
    public Optional<Event> find(long id) { return events.stream().filter(event -> event.id() == id).findFirst(); }

    public List<Event> eventsFor(UUID uuid) {
        return events.stream().filter(event -> event.changes().stream().anyMatch(change -> change.participant().uuid().equals(uuid))).toList();
    }

    public OptionalLong latestRevision(UUID uuid) {
        var revision = latestRevisions.get(uuid);
        return revision == null ? OptionalLong.empty() : OptionalLong.of(revision);
    }

    public Map<UUID, Long> watermarks() { return Map.copyOf(latestRevisions); }

    /**
     * A participant with no watermark is expected at revision 0. Example: with watermark 7 and
     * nextId 10, actual 7 passes, while 6 or 10 throws.
     */
    public void requireRevision(UUID uuid, long actual) {
        var expected = latestRevision(uuid);
        if (actual < 0 || actual != expected.orElse(0) || actual >= nextId) {
            throw new IllegalStateException("AFO journal/entity save revision mismatch for " + uuid
                    + "; restore a consistent world backup");
        }
    }

    /**
     * Replaces each unblocked event that touches any listed participant with a copy carrying this
     * reason. Events that are already blocked keep their first reason.
     */
    public void invalidate(Set<UUID> participants, String reason) {
        // An empty set returns before the reason is checked, so a blank reason is accepted in that
        // case.
        if (participants.isEmpty()) return;
        if (reason.isBlank()) throw new IllegalArgumentException("Missing invalidation reason");
        for (int i = 0; i < events.size(); i++) {
            var old = events.get(i);
            if (old.blockedReason().isEmpty() && old.changes().stream().anyMatch(change -> participants.contains(change.participant().uuid()))) {
                events.set(i, new Event(old.id(), old.timestamp(), old.actor(), old.reason(),
                        old.recoveryOf(), old.changes(), reason));
            }
        }
    }

    public Event append(long timestamp, String actor, String reason, long recoveryOf,
                        List<Change> changes, int limit) {
        if (limit < 1) throw new IllegalArgumentException("AFO history limit must be positive");
        // IDs stay below Long.MAX_VALUE, so nextId++ cannot overflow.
        if (nextId == Long.MAX_VALUE) throw new IllegalStateException("AFO journal IDs exhausted");
        // Building the Event first runs every record check before any state changes.
        var event = new Event(nextId, timestamp, actor, reason, recoveryOf, changes, "");
        // A stale beforeRevision fails here, while the journal is still unchanged.
        for (var change : changes) requireRevision(change.participant().uuid(), change.beforeRevision());
        var peers = new HashSet<UUID>(); changes.forEach(change -> peers.add(change.participant().uuid()));
        // Older events for these participants can no longer be undone, because their after states
        // are superseded. The new event is added only after this call, so it stays unblocked.
        invalidate(peers, "Later AFO transaction #" + nextId);
        events.add(event); nextId++;
        // Example: with limit 3 and four events, the first one is removed.
        if (events.size() > limit) events.subList(0, events.size() - limit).clear();
        changes.forEach(change -> latestRevisions.put(change.participant().uuid(), change.afterRevision()));
        return event;
    }

    /**
     * Only checks and returns the source event; the journal itself is not changed.
     */
    public Event planRecovery(long id, Map<UUID, State> current, Map<UUID, Long> revisions) {
        var event = find(id).orElseThrow(() -> new IllegalStateException("AFO event missing or pruned: " + id));
        if (event.recoveryOf() != 0) throw new IllegalStateException("Recovery events cannot themselves be undone");
        if (!event.blockedReason().isEmpty()) throw new IllegalStateException("AFO recovery refused: " + event.blockedReason());
        for (var change : event.changes()) {
            var uuid = change.participant().uuid();
            // A UUID missing from current gives null, which never equals a State, so an absent
            // participant fails.
            if (!change.after().equals(current.get(uuid))) throw new IllegalStateException("Current primary, stock, or custom recipes differ for " + change.participant().name());
            // Objects.equals also fails when revisions has no entry for the participant.
            if (!Objects.equals(revisions.get(uuid), change.afterRevision())) {
                throw new IllegalStateException("AFO save revision mismatch for " + change.participant().name() + "; restore a consistent world backup");
            }
        }
        return event;
    }

    private static void validateSingleParticipantEvent(long id, String reason, long recoveryOf, Change change) {
        // An ordinary one-participant event must be an administrator grant whose reason is exactly
        // the audit string rebuilt from its own suffix.
        if (recoveryOf == 0) {
            var prefix = "ADMIN_AFO_STOCK_GRANT: ";
            if (reason.startsWith(prefix)
                    && reason.equals(AfoAdminGrantPolicy.auditReason(reason.substring(prefix.length())))
                    && isBoundedAdminStockIncrease(change.participant(), change.before(), change.after())) return;
            throw new IllegalArgumentException("Invalid one-participant AFO administrator grant");
        }
        // Example: recoveryOf 12 in event 15 requires the reason AFO_RECOVERY_OF_12_JOURNAL_15.
        var expected = "AFO_RECOVERY_OF_" + recoveryOf + "_JOURNAL_" + id;
        // after and before are passed swapped, so the recovery must be the exact shape of a grant
        // reversed, a bounded stock decrease.
        if (reason.equals(expected) && isBoundedAdminStockIncrease(change.participant(), change.after(), change.before())) return;
        throw new IllegalArgumentException("Invalid one-participant AFO recovery audit");
    }

    private static boolean isBoundedAdminStockIncrease(Participant participant, State before, State after) {
        // Only a player whose primary stays allforone and whose recipes are unchanged can qualify.
        if (!participant.player() || !before.primary().equals("allforone")
                || !after.primary().equals("allforone") || !before.recipes().equals(after.recipes())) return false;
        var ids = new HashSet<>(before.stock().keySet());
        ids.addAll(after.stock().keySet());
        var changed = 0; long total = 0;
        for (var id : ids) {
            int oldCount = before.stock().getOrDefault(id, 0);
            int newCount = after.stock().getOrDefault(id, 0);
            // total sums the new counts over the union of keys, so it is the whole after-stock,
            // checked against the cap as it grows.
            total += newCount;
            if (total > AfoAdminGrantPolicy.MAX_TOTAL_STOCK) return false;
            if (oldCount == newCount) continue;
            long increase = (long) newCount - oldCount;
            // A new key counts as an increase from 0, and a removed key gives a negative increase
            // and fails. Example: before {a:2}, after {a:5} has one change with an increase of 3,
            // which passes if it is within both caps.
            if (++changed > 1 || increase < 1 || increase > AfoAdminGrantPolicy.MAX_GRANT_AMOUNT) return false;
        }
        // Requiring exactly one change rejects a no-op event.
        return changed == 1;
    }

    /**
     * The recovery must swap before and after for each source participant and start from the
     * source's afterRevision. UUID, player flag and type must match; name and dimension are not
     * compared.
     */
    private static void validateRecoveryLink(Event source, Event recovery) {
        if (source.recoveryOf() != 0 || source.changes().size() != recovery.changes().size())
            throw new IllegalArgumentException("AFO recovery does not match its retained source event");
        var reversed = new HashMap<UUID, Change>();
        for (var change : recovery.changes()) reversed.put(change.participant().uuid(), change);
        for (var original : source.changes()) {
            var undo = reversed.get(original.participant().uuid());
            if (undo == null || undo.participant().player() != original.participant().player()
                    || !undo.participant().type().equals(original.participant().type())
                    || !undo.before().equals(original.after()) || !undo.after().equals(original.before())
                    || undo.beforeRevision() != original.afterRevision()) {
                throw new IllegalArgumentException("AFO recovery participant does not invert its retained source event");
            }
        }
    }
}
