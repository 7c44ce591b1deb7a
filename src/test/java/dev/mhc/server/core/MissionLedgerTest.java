/*
 * Checks MissionLedger, which keeps each player's active mission and the next time a mission may
 * start. start refuses while a mission is active or cooling down. credit counts a defeated NPC
 * only when board, faction, dimension, radius and the per-cell area limit allow. On completion
 * credit clears the mission and pushes the next start out by the cooldown.
 */
package dev.mhc.server.core;

import static org.junit.jupiter.api.Assertions.*;

import dev.mhc.server.core.MissionLedger.Mission;
import dev.mhc.server.core.ReputationLedger.Board;
import dev.mhc.server.core.ReputationLedger.Faction;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class MissionLedgerTest {
    private static final UUID P = new UUID(0, 1), V1 = new UUID(1, 1), V2 = new UUID(1, 2), V3 = new UUID(1, 3);
    private static final String DIM = "minecraft:overworld";

    /** A hero mission at 0,0 radius 64 for ten minutes, with a one-minute cooldown. */
    private static Mission mission(long started, int required) {
        // After the end time come the required count, a progress field at 0, reward 50 and the
        // cooldown in milliseconds.
        return new Mission(new UUID(2, 2), Faction.HERO, 1, DIM, 0, 0, 64, started, started + 600_000, required, 0, 50, 60_000);
    }
    private static MissionLedger.Credit credit(MissionLedger ledger, UUID victim, int x, long now, int areaLimit) {
        // Credits P on the hero board in the overworld at x,0, with 300000 ms cell lifetime and
        // the given area limit.
        return ledger.credit(P, victim, Board.HERO, Faction.HERO, 1, DIM, x, 0, now, 300_000, areaLimit);
    }

    @Test void startRefusesWhileActiveAndDuringTheCooldown() {
        var ledger = new MissionLedger();
        ledger.start(P, mission(1_000, 2), 1_000);
        assertThrows(IllegalStateException.class, () -> ledger.start(P, mission(2_000, 2), 2_000));
        // cancel returns true once and false when nothing is active.
        assertTrue(ledger.cancel(P));
        assertFalse(ledger.cancel(P));
        // The cooldown runs from the start at 1000 to 61000, so at 2000 there are 59 seconds left.
        assertEquals("Mission cooldown: 59 seconds.", assertThrows(IllegalStateException.class, () -> ledger.start(P, mission(2_000, 2), 2_000)).getMessage());
        // Past the cooldown, a mission whose start time 61000 differs from now 61001 is rejected
        // as bad input.
        assertThrows(IllegalArgumentException.class, () -> ledger.start(P, mission(61_000, 2), 61_001));
    }

    @Test void creditCountsEachVictimOnceAndCompletionExtendsTheCooldown() {
        var ledger = new MissionLedger();
        ledger.start(P, mission(0, 2), 0);
        // A villain-board credit does not count for a hero mission.
        assertFalse(ledger.credit(P, V1, Board.VILLAIN, Faction.HERO, 1, DIM, 0, 0, 10, 300_000, 5).counted());
        // x 65 lies outside the radius of 64.
        assertFalse(credit(ledger, V1, 65, 10, 5).counted());
        assertEquals("Mission progress 1/2", credit(ledger, V1, 0, 10, 5).reason());
        assertEquals("This NPC has already counted", credit(ledger, V1, 0, 20, 5).reason());
        // The second victim brings progress to 2 of 2 and completes the mission with reward 50.
        assertEquals(50, credit(ledger, V2, 0, 30, 5).completed().reward());
        assertNull(ledger.state(P).active());
        // Completion at 30 sets the next start to 30 plus 60000.
        assertEquals(60_030, ledger.state(P).nextStart());
    }

    @Test void areaLimitUsesFloorDivCellsThatExpire() {
        var ledger = new MissionLedger();
        ledger.start(P, mission(0, 5), 0);
        // With area limit 1, x -1 and x 0 fall into different cells under floor division, so both
        // count. x 5 shares x 0's cell and is refused until that credit expires 300000 ms later,
        // at 300020.
        assertTrue(credit(ledger, V1, -1, 10, 1).counted());
        assertTrue(credit(ledger, V2, 0, 20, 1).counted());
        assertFalse(credit(ledger, V3, 5, 30, 1).counted());
        assertTrue(credit(ledger, V3, 5, 300_020, 1).counted());
    }

    @Test void staleMissionIsClearedOnCredit() {
        var ledger = new MissionLedger();
        ledger.start(P, mission(0, 2), 0);
        // Faction VILLAIN does not match the hero mission, so the credit reports a change without
        // counting and the mission is cleared.
        var credit = ledger.credit(P, V1, Board.HERO, Faction.VILLAIN, 1, DIM, 0, 0, 10, 300_000, 5);
        assertTrue(credit.changed() && !credit.counted());
        assertNull(ledger.state(P).active());
    }

    @Test void savedMissionsAreBounded() {
        // Setting the field after the required count to 2, equal to it, is rejected.
        assertThrows(IllegalArgumentException.class, () -> new Mission(V1, Faction.HERO, 1, DIM, 0, 0, 64, 0, 600_000, 2, 2, 50, 60_000));
    }
}
