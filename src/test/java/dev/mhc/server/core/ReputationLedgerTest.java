/*
 * Exercises ReputationLedger: per-kill and per-window caps on NPC awards, replay keys remembered
 * only while they remain in the bounded audit, season scores that never go negative, ranking with
 * UUID tie-breaks, and restore's checks on event order and the next event id. Each test starts
 * from a new ledger.
 */
package dev.mhc.server.core;

import static org.junit.jupiter.api.Assertions.*;

import dev.mhc.server.core.ReputationLedger.Award;
import dev.mhc.server.core.ReputationLedger.AwardResult;
import dev.mhc.server.core.ReputationLedger.Board;
import dev.mhc.server.core.ReputationLedger.Faction;
import dev.mhc.server.core.ReputationLedger.RankedProfile;
import java.util.*;
import org.junit.jupiter.api.Test;

class ReputationLedgerTest {
    /**
     * These UUIDs differ only in their low bits, so they compare in the order A < B < C < D < E.
     */
    private static final UUID A = new UUID(0, 1), B = new UUID(0, 2), C = new UUID(0, 3), D = new UUID(0, 4), E = new UUID(0, 5);

    /** 10 per kill, 15 per 1000 ms window. */
    private static AwardResult award(ReputationLedger ledger, UUID key, long now, int auditLimit) {
        // The 50 requested is above both caps, so granted shows whichever cap binds.
        return ledger.applyNpcEvent(key, now, "NPC", List.of(new Award(A, "a", Board.HERO, 50)), 10, 1000, 15, auditLimit);
    }

    @Test void awardsAreCappedPerKillAndPerWindow() {
        var ledger = new ReputationLedger();
        assertEquals(Map.of(A, 10L), award(ledger, UUID.randomUUID(), 0, 100).granted());
        // At 0 the kill cap gives 10. At 999 the window has 5 of its 15 left, and a second kill
        // then gets none. At 1000 a new window opens, and the per-kill 10 applies again.
        assertEquals(Map.of(A, 5L), award(ledger, UUID.randomUUID(), 999, 100).granted());
        assertEquals(Map.of(), award(ledger, UUID.randomUUID(), 999, 100).granted());
        assertEquals(Map.of(A, 10L), award(ledger, UUID.randomUUID(), 1000, 100).granted());
        // Four kills gave three grants, and activity reads 3, so the kill that granted nothing
        // added no activity.
        assertEquals(3, ledger.find(A).orElseThrow().heroActivity());
    }

    @Test void replayedKeyIsIgnoredUntilPrunedFromTheAudit() {
        var ledger = new ReputationLedger();
        var key = UUID.randomUUID();
        assertTrue(award(ledger, key, 0, 1).processed());
        assertFalse(award(ledger, key, 0, 1).processed());
        // With an audit limit of 1, this note displaces the first award's audit entry, so the same
        // key is processed again.
        ledger.note("admin", "NOTE", 1, 1);
        assertTrue(award(ledger, key, 2, 1).processed());
    }

    @Test void scoresStayNonNegativeAcrossSeasons() {
        var ledger = new ReputationLedger();
        ledger.setScore(A, "a", Board.VILLAIN, 7, 0, "admin", "ADMIN_SET", 10);
        assertEquals(1, ledger.find(A).orElseThrow().villainActivity());
        // A new season keeps the lifetime 7 and clears the season score and the activity count.
        ledger.newSeason(1, "admin", 10);
        var profile = ledger.find(A).orElseThrow();
        assertEquals(List.of(7L, 0L), List.of(profile.villainNotoriety(), profile.seasonVillainNotoriety()));
        assertEquals(0, profile.villainActivity());
        // The season score is 0, so -1 would make it negative and is refused, while the following
        // +3 is applied in full.
        assertThrows(IllegalArgumentException.class, () -> ledger.adjustScore(A, "a", Board.VILLAIN, -1, 2, "admin", "ADMIN_ADJUST", 10));
        assertEquals(3, ledger.adjustScore(A, "a", Board.VILLAIN, 3, 2, "admin", "ADMIN_ADJUST", 10).changes().get(0).delta());
        ledger.adjustScore(A, "a", Board.VILLAIN, -3, 3, "admin", "ADMIN_ADJUST", 10);
        assertEquals(0, ledger.find(A).orElseThrow().villainActivity());
    }

    @Test void rankingFiltersAndBreaksTiesByUuid() {
        var ledger = new ReputationLedger();
        for (var id : List.of(B, A, C, D, E)) {
            var name = "p" + id.getLeastSignificantBits();
            if (id != D) ledger.setFaction(id, name, Faction.HERO, 0, "admin", 10);
            ledger.setScore(id, name, Board.HERO, id == E ? 4 : id == C || id == D ? 9 : 5, 0, "admin", "ADMIN_SET", 10);
        }
        ledger.setEligibility(C, "p3", false, 0, "admin", 10);
        // D has no faction and C was made ineligible, and E with 4 is left out too. A and B tie at
        // 5, and A ranks first by UUID although B was added first.
        assertEquals(List.of(new RankedProfile(1, A, "p1", 5, 5, 1), new RankedProfile(2, B, "p2", 5, 5, 1)), ledger.ranking(Board.HERO, 5));
        assertThrows(IllegalStateException.class, () -> ledger.setFaction(A, "p1", Faction.HERO, 0, "admin", 10));
    }

    @Test void restoreRejectsBrokenSequences() {
        var ledger = new ReputationLedger();
        var first = ledger.note("admin", "NOTE", 0, 10);
        var second = ledger.note("admin", "NOTE", 0, 10);
        // The two notes take consecutive ids. Restore accepts 3 as the next id but rejects 2, and
        // it also rejects the events in reverse order.
        assertEquals(3, ReputationLedger.restore(1, List.of(), List.of(first, second), 3).nextEventId());
        assertThrows(IllegalArgumentException.class, () -> ReputationLedger.restore(1, List.of(), List.of(second, first), 3));
        assertThrows(IllegalArgumentException.class, () -> ReputationLedger.restore(1, List.of(), List.of(first, second), 2));
    }
}
