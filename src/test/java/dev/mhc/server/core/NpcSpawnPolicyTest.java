/*
 * Checks NpcSpawnPolicy. It groups NPCs by exact namespaced entity id, combines factors into a
 * spawn probability, checks local and dimension caps and strictly parses per-id overrides.
 */
package dev.mhc.server.core;

import static dev.mhc.server.core.NpcSpawnPolicy.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class NpcSpawnPolicyTest {
    @Test void groupsByExactNamespacedId() {
        assertEquals(Group.PRO_HERO, group("mhc:pro_hawks"));
        assertEquals(Group.GENERIC_VILLAIN, group("mhc:villan_mob"));
        // Without the mhc namespace the id falls to OTHER.
        assertEquals(Group.OTHER, group("pro_hawks"));
        assertTrue(hero(group(REGULAR_HERO)));
    }

    @Test void probabilityNeedsUnitFactors() {
        // 0.5 times 0.5 times 0.8 gives 0.2, while a factor above 1 or NaN throws.
        assertEquals(0.2, probability(0.5, 0.5, 0.8), 1e-12);
        assertThrows(IllegalArgumentException.class, () -> probability(1, 1.1, 1));
        assertThrows(IllegalArgumentException.class, () -> probability(1, 1, Double.NaN));
    }

    @Test void capsReportLocalFirstAndZeroDisables() {
        // When both caps are hit, LOCAL_CAP is reported, and caps of 0 disable the limits.
        assertEquals(Denial.LOCAL_CAP, cap(5, 50, 5, 50));
        assertEquals(Denial.DIMENSION_CAP, cap(4, 50, 5, 50));
        assertEquals(Denial.NONE, cap(99, 99, 0, 0));
    }

    @Test void overridesParseStrictly() {
        assertEquals(Map.of("mhc:pro_hawks", 0.5), overrides(List.of(" mhc:pro_hawks = 0.5")));
        // An empty value, a missing namespace, a value of 2 and a repeated id are each rejected.
        for (var bad : List.of(List.of("mhc:a="), List.of("pro_hawks=0.5"), List.of("mhc:a=2"), List.of("mhc:a=0.1", "mhc:a=0.2")))
            assertThrows(IllegalArgumentException.class, () -> overrides(bad), bad.toString());
    }
}
