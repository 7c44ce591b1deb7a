/*
 * Checks OwnershipHistory, a journal of quirk ownership changes recording each player's quirk
 * before and after. append trims to a limit, and restore checks saved ids. recordChanges builds an
 * event from two ledger snapshots. planRecovery maps an event back onto current AssignmentLedger
 * entries. It refuses when a later event, an AFO-only reason, a family conflict or changed state
 * makes the plan unsafe.
 */
package dev.mhc.server.core;

import static org.junit.jupiter.api.Assertions.*;

import dev.mhc.server.core.AssignmentLedger.Entry;
import dev.mhc.server.core.OwnershipHistory.Change;
import java.util.*;
import org.junit.jupiter.api.Test;

class OwnershipHistoryTest {
    private static final UUID A = new UUID(0, 1), B = new UUID(0, 2), C = new UUID(0, 3), D = new UUID(0, 4);

    private static void append(OwnershipHistory history, String reason, UUID player, String before, String after, boolean enrolled, int limit) {
        // Wraps a single change into an event at time 0 by admin.
        history.append(0, "admin", reason, List.of(new Change(player, "p", before, after, enrolled)), limit);
    }

    @Test void appendTrimsTheOldestAndRestoreChecksIds() {
        var history = new OwnershipHistory();
        append(history, "SET", A, "", "deku", true, 1);
        append(history, "SET", A, "deku", "hado", true, 1);
        // With limit 1 the second append drops event 1.
        assertTrue(history.find(1).isEmpty());
        var kept = history.events().get(0);
        // The kept event has id 2, so next id 2 is rejected, and the same event stored twice is
        // rejected as well.
        assertThrows(IllegalArgumentException.class, () -> OwnershipHistory.restore(List.of(kept), 2));
        assertThrows(IllegalArgumentException.class, () -> OwnershipHistory.restore(List.of(kept, kept), 5));
    }

    @Test void recordChangesKeepsChangedNewAndForcedPlayers() {
        var history = new OwnershipHistory();
        var before = Map.of(A, new Entry("a", "deku"), B, new Entry("b", "hado"));
        var after = new LinkedHashMap<>(before);
        after.put(C, new Entry("c", ""));
        // A is unchanged but listed as forced, so it is kept with enrolled true; C is new and
        // appears with enrolled false; unchanged B is left out.
        var event = history.recordChanges(0, "admin", "REROLL", before, after, Set.of(A), 10).orElseThrow();
        assertEquals(Set.of(new Change(A, "a", "deku", "deku", true), new Change(C, "c", "", "", false)), Set.copyOf(event.changes()));
        // Identical snapshots give no event.
        assertTrue(history.recordChanges(1, "admin", "NOOP", before, before, Set.of(), 10).isEmpty());
        // Dropping B from the after snapshot is rejected.
        assertThrows(IllegalArgumentException.class, () -> history.recordChanges(1, "admin", "DROP", before, Map.of(A, new Entry("a", "")), Set.of(), 10));
    }

    @Test void recoveryRestoresBeforeOrQuirkless() {
        var ledger = new AssignmentLedger();
        ledger.restore(A, "a", "hado");
        ledger.restore(B, "b", "deku");
        var history = new OwnershipHistory();
        history.append(0, "admin", "SWAP", List.of(new Change(A, "p", "bakugo", "hado", true), new Change(B, "p", "", "deku", false)), 10);
        // A returns to its before quirk bakugo, and B's empty before quirk leaves B quirkless.
        assertEquals(Map.of(A, new Entry("a", "bakugo"), B, new Entry("b", "")), history.planRecovery(1, ledger, true));
    }

    @Test void recoveryRefusesUnsafeCases() {
        var ledger = new AssignmentLedger();
        ledger.restore(A, "a", "hado");
        ledger.restore(B, "b", "allmight");
        ledger.restore(C, "c", "z");
        var history = new OwnershipHistory();
        // Event 1 is an AFO_STEAL for D, and events 2 and 3 move B to bakugo and then to allmight.
        // Event 4 moves A from deku to hado, and event 5 moves C from x to y while the ledger
        // holds z.
        append(history, "AFO_STEAL", D, "", "x", false, 10);
        append(history, "SET", B, "", "bakugo", false, 10);
        append(history, "SET", B, "bakugo", "allmight", true, 10);
        append(history, "SET", A, "deku", "hado", true, 10);
        append(history, "SET", C, "x", "y", true, 10);
        // Event 1 is AFO primary-only, and event 2 is followed by event 3 on B. Restoring deku to
        // A in event 4 conflicts with B's allmight when the last argument is true and plans with
        // false. Event 5 differs from the ledger's z, and id 99 is missing.
        refused(history, ledger, 1, "AFO primary-only");
        refused(history, ledger, 2, "later ownership event");
        refused(history, ledger, 4, "conflicts");
        assertEquals(Map.of(A, new Entry("a", "deku")), history.planRecovery(4, ledger, false));
        refused(history, ledger, 5, "differs");
        refused(history, ledger, 99, "missing");
    }

    private static void refused(OwnershipHistory history, AssignmentLedger ledger, long id, String text) {
        // Expects an IllegalStateException whose message contains the given text.
        var error = assertThrows(IllegalStateException.class, () -> history.planRecovery(id, ledger, true));
        assertTrue(error.getMessage().contains(text), error.getMessage());
    }
}
