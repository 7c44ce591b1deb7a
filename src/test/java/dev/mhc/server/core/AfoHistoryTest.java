/*
 * Exercises AfoHistory, a journal of events in which each Change records one participant's state
 * before and after and the revision range it moves across. Appends must chain from the latest
 * recorded revision, and a later event blocks recovery of an earlier one. Pruning to a limit still
 * remembers each player's revision. restore rebuilds the journal from saved events and rejects
 * broken chains, bad ids and mismatched recovery links. The helpers fix admin, time 0 and the
 * AFO_STEAL reason, so each case varies only participants, states and revisions.
 */
package dev.mhc.server.core;

import static org.junit.jupiter.api.Assertions.*;

import dev.mhc.server.core.AfoHistory.Change;
import dev.mhc.server.core.AfoHistory.Event;
import dev.mhc.server.core.AfoHistory.State;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class AfoHistoryTest {
    private static final UUID A = new UUID(0, 1), B = new UUID(0, 2), C = new UUID(0, 3);
    /**
     * AFO and AFO_DEKU are allforone primaries without and with one deku in stock, DEKU is a plain
     * deku holder and NONE has an empty primary, so a steal moves the victim from DEKU to NONE.
     */
    private static final State AFO = state(Map.of()), AFO_DEKU = state(Map.of("deku", 1)), DEKU = new State("deku", Map.of(), List.of()),
            NONE = new State("", Map.of(), List.of());

    private static State state(Map<String, Integer> stock) { return new State("allforone", stock, List.of()); }
    /**
     * Every participant shares the same name, flag, kind and overworld dimension; only the id, the
     * two states and the revision pair from and to differ.
     */
    private static Change change(UUID id, State before, State after, long from, long to) {
        return new Change(new AfoHistory.Participant(id, "p", true, "player", "minecraft:overworld"), before, after, from, to);
    }
    /** The thief takes deku from the victim. */
    private static List<Change> steal(UUID thief, UUID victim, long thiefFrom, long victimFrom, long to) {
        return List.of(change(thief, AFO, AFO_DEKU, thiefFrom, to), change(victim, DEKU, NONE, victimFrom, to));
    }
    /**
     * Builds a saved event at time 0; ordinary events here pass recoveryOf 0, and an undo passes
     * the id of the event it reverses.
     */
    private static Event event(long id, long recoveryOf, List<Change> changes) { return new Event(id, 0, "admin", "AFO_STEAL", recoveryOf, changes, ""); }
    /**
     * The last argument is the retention limit handed to append.
     */
    private static void append(AfoHistory history, List<Change> changes, int limit) { history.append(0, "admin", "AFO_STEAL", 0, changes, limit); }
    private static void bad(Executable call) { assertThrows(IllegalArgumentException.class, call); }
    private static void refused(Executable call) { assertThrows(IllegalStateException.class, call); }

    @Test void appendChecksRevisionsAndBlocksOlderEvents() {
        var history = new AfoHistory();
        append(history, steal(A, B, 0, 0, 1), 10);
        // Reusing revision 0 after A and B were moved to 1 is refused, and the journal keeps its
        // single event.
        refused(() -> append(history, steal(A, B, 0, 0, 2), 10));
        assertEquals(1, history.events().size());
        append(history, steal(A, B, 1, 1, 2), 10);
        // Once event 2 moves both players from 1 to 2, event 1 names it as the blocking later
        // transaction and its recovery is refused.
        assertEquals("Later AFO transaction #2", history.find(1).orElseThrow().blockedReason());
        refused(() -> history.planRecovery(1, Map.of(A, AFO_DEKU, B, NONE), Map.of(A, 1L, B, 1L)));
    }

    @Test void recoveryNeedsTheRecordedStateAndRevision() {
        var history = new AfoHistory();
        append(history, steal(A, B, 0, 0, 1), 10);
        // Recovery is planned only when the live states equal event 1's after states and both
        // revisions equal its to value 1. The next two calls change only A's state or only B's
        // revision, and each is refused.
        assertEquals(1, history.planRecovery(1, Map.of(A, AFO_DEKU, B, NONE), Map.of(A, 1L, B, 1L)).id());
        refused(() -> history.planRecovery(1, Map.of(A, AFO, B, NONE), Map.of(A, 1L, B, 1L)));
        refused(() -> history.planRecovery(1, Map.of(A, AFO_DEKU, B, NONE), Map.of(A, 1L, B, 0L)));
    }

    @Test void pruningKeepsWatermarks() {
        var history = new AfoHistory();
        append(history, steal(A, C, 0, 0, 1), 1);
        append(history, steal(A, B, 1, 0, 2), 1);
        assertEquals(List.of(2L), history.events().stream().map(Event::id).toList());
        // Limit 1 pruned event 1, yet C's revision 1 from it is still remembered, so requiring
        // revision 0 for C is refused.
        refused(() -> history.requireRevision(C, 0));
    }

    @Test void restoreChecksChainsWatermarksAndRecoveryLinks() {
        var first = event(1, 0, steal(A, B, 0, 0, 1));
        // restore takes the events and the next id, and B's latest revision comes from the stored
        // to value 1.
        assertEquals(1L, AfoHistory.restore(List.of(first), 2).latestRevision(B).getAsLong());
        // A next id of 1 does not exceed the stored event id 1 and is rejected.
        bad(() -> AfoHistory.restore(List.of(first), 1));
        // The second event starts again from revision 0 although the first left both players at 1,
        // so the chain is broken.
        bad(() -> AfoHistory.restore(List.of(first, event(2, 0, steal(A, B, 0, 0, 2))), 3));
        // An extra watermark map giving A revision 1 is also rejected for these events.
        bad(() -> AfoHistory.restore(List.of(first), 2, Map.of(A, 1L)));
        // A valid undo carries recoveryOf 1 and moves each participant from event 1's after state
        // back to its before state, with revisions 1 to 2; restore then reports next id 3.
        var undo = event(2, 1, List.of(change(A, AFO_DEKU, AFO, 1, 2), change(B, NONE, DEKU, 1, 2)));
        assertEquals(3, AfoHistory.restore(List.of(first, undo), 3).nextId());
        // Here A stays at AFO_DEKU instead of returning to AFO, so the undo does not mirror event
        // 1 and restore rejects it.
        var wrong = event(2, 1, List.of(change(A, AFO_DEKU, AFO_DEKU, 1, 2), change(B, NONE, DEKU, 1, 2)));
        bad(() -> AfoHistory.restore(List.of(first, wrong), 3));
    }

    @Test void singleParticipantEventsMustBeBoundedGrantsOrTheirRecovery() {
        var reason = AfoAdminGrantPolicy.auditReason("x");
        // A single-participant admin grant is accepted when deku goes from 1 to 65 but not to 66.
        // Its recovery, with recoveryOf 1 and reversed states, is also accepted.
        new Event(1, 0, "admin", reason, 0, List.of(change(A, AFO_DEKU, state(Map.of("deku", 65)), 0, 1)), "");
        new Event(2, 0, "admin", "AFO_RECOVERY_OF_1_JOURNAL_2", 1, List.of(change(A, state(Map.of("deku", 65)), AFO_DEKU, 1, 2)), "");
        bad(() -> new Event(1, 0, "admin", reason, 0, List.of(change(A, AFO_DEKU, state(Map.of("deku", 66)), 0, 1)), ""));
        // A one-participant AFO_STEAL is rejected.
        bad(() -> new Event(1, 0, "admin", "AFO_STEAL", 0, List.of(change(A, AFO, AFO_DEKU, 0, 1)), ""));
        // Stock keys must already be canonical, so the namespaced MHC:deku is refused by the State
        // constructor.
        bad(() -> state(Map.of("MHC:deku", 1)));
    }
}
