/*
 * Checks WantedHeat's decay over time, the cooldown and cap on incidents, the floor on the
 * response cooldown, and the heat values where tiers change.
 */
package dev.mhc.server.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WantedHeatTest {
    @Test void decaysOnePointPerFullPeriodDownToZero() {
        // Starting from 50 at 1000, the 2500 ms that pass at 1000 ms per point cover two full
        // periods, so the heat is 48.
        assertEquals(48, new WantedHeat(50, 1_000, 0, 0).at(3_500, 1_000));
        assertEquals(0, new WantedHeat(1, 0, 0, 0).at(10_000, 1_000));
    }

    @Test void incidentsAreIgnoredDuringTheCooldownAndCapAt100() {
        var heat = WantedHeat.EMPTY.incident(0, 95, 1_000);
        assertSame(heat, heat.incident(9_999, 0, 1_000));
        // 9999 still falls inside the cooldown after the incident at 0, but 10000 does not. The
        // sum 95 + 20 is capped at 100.
        assertEquals(new WantedHeat(100, 10_000, 20_000, 0), heat.incident(10_000, 20, 1_000));
        assertThrows(IllegalArgumentException.class, () -> heat.incident(10_000, 101, 1_000));
    }

    @Test void responseCooldownHasAFloorAndTiersHaveEdges() {
        assertThrows(IllegalArgumentException.class, () -> WantedHeat.EMPTY.responded(0, 999));
        // Each pair is a heat value and its expected tier, so tiers begin at 10, 30 and 60.
        int[][] tiers = {{9, 0}, {10, 1}, {29, 1}, {30, 2}, {59, 2}, {60, 3}};
        for (int[] tier : tiers) assertEquals(tier[1], WantedHeat.tier(tier[0]), "heat " + tier[0]);
    }
}
