/*
 * Checks CombatPolicy. It parses per-quirk multiplier settings, and its lookup prefers an exact
 * quirk over its family. It also maps move ids to quirks, counts the collection bonus and scales
 * damage and cooldowns.
 */
package dev.mhc.server.core;

import static dev.mhc.server.core.CombatPolicy.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.Test;

class CombatPolicyTest {
    private static final Set<String> CATALOG = Set.of("deku", "allforone", "hado");

    @Test void parseCanonicalisesAndRejectsSpellingDuplicates() {
        // Case, the mhc namespace and hyphens are folded, so MHC:All-For-One becomes allforone and
        // one-for-all becomes one_for_all.
        assertEquals(Map.of("allforone", 2.0, "one_for_all", 0.0), parse(List.of("MHC:All-For-One=2", "one-for-all=0"), CATALOG, false));
        // Two spellings of the same id count as a duplicate.
        assertThrows(IllegalArgumentException.class, () -> parse(List.of("all_for_one=2", "allforone=3"), CATALOG, false));
    }

    @Test void parseRejectsMalformedUnknownAndOutOfRangeEntries() {
        // An empty value, an unknown id and a list of 513 entries are each rejected.
        for (var bad : List.of(List.of("deku="), List.of("bakugo=1"), Collections.nCopies(513, "deku=1")))
            assertThrows(IllegalArgumentException.class, () -> parse(bad, CATALOG, false));
        // With the last flag true, 0.05 is out of range.
        assertThrows(IllegalArgumentException.class, () -> parse(List.of("deku=0.05"), CATALOG, true));
    }

    @Test void exactSettingBeatsTheFamily() {
        var values = Map.of("one_for_all", 2.0, "deku", 3.0);
        assertEquals(3.0, multiplier(values, "MHC:deku"));
        // allmight has no setting of its own and takes its family one_for_all's 2.0, while hado
        // has neither and gets 1.0.
        assertEquals(2.0, multiplier(values, "allmight"));
        assertEquals(1.0, multiplier(values, "hado"));
    }

    @Test void moveQuirkStripsOnlyANumericSuffix() {
        assertEquals("deku", moveQuirk("MHC:Deku", "x", CATALOG));
        // hado_2 loses its numeric suffix. hado_x keeps its suffix and is not a catalog quirk, so
        // the second argument MHC:Deku is used instead.
        assertEquals("hado", moveQuirk("hado_2", "x", CATALOG));
        assertEquals("deku", moveQuirk("hado_x", "MHC:Deku", CATALOG));
    }

    @Test void collectionCountsDistinctCatalogQuirksExceptAfo() {
        // The two deku spellings count once, and allforone, the unknown bakugo and hado at 0 are
        // excluded.
        assertEquals(1, collectionSize(Map.of("deku", 1, "mhc:deku", 2, "allforone", 1, "bakugo", 1, "hado", 0), CATALOG));
        assertEquals(1.5, collectionDamage(100, 0.05, 1.5));
    }

    @Test void scalingKeepsSentinelsAndNeverMakesAttacksFree() {
        // The negative value -2 is kept as it is, while 2 scales by 3 to 6.
        assertEquals(-2f, damage(-2f, 3));
        assertEquals(6f, damage(2f, 3));
        // 10 at 0.25 gives 3, a zero multiplier on 5 still gives 1, and a zero cooldown stays 0.
        assertEquals(3, cooldown(10, 0.25));
        assertEquals(1, cooldown(5, 0));
        assertEquals(0, cooldown(0, 5));
    }
}
