/*
 * Checks AfoStockPolicy's folding of ids, merging of owned stock, gift cycling, active selection
 * and saturating total.
 */
package dev.mhc.server.core;

import static dev.mhc.server.core.AfoStockPolicy.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.Test;

class AfoStockPolicyTest {
    @Test void canonicalFoldsCaseNamespaceAndAliases() {
        // Trimming, lower-casing and dropping the mhc namespace turn MHC:Deku into deku,
        // nagant_villain folds into nagant, and unknown ids become empty.
        assertEquals("deku", canonical(" MHC:Deku "));
        assertEquals("nagant", canonical("mhc:nagant_villain"));
        assertEquals("", canonical("random"));
    }

    @Test void ownedKeepsTheHighestCountOfMergedIds() {
        // Null entries, none and zero counts are dropped, and the merged nagant ids keep the
        // higher count 3, not the sum 5.
        assertEquals(Map.of("nagant", 3), owned(Arrays.asList(new Entry("nagant", 2), null,
                new Entry("nagant_villain", 3), new Entry("none", 5), new Entry("deku", 0))));
    }

    @Test void giftChoiceWrapsAndFallsBackToTheFirst() {
        var owned = owned(List.of(new Entry("a", 1), new Entry("b", 1), new Entry("c", 1)));
        // From a, the third argument 0 wraps back to c; from c, 1 wraps to a; an unknown current
        // id falls back to the first, a.
        assertEquals("c", cycleGift(owned, "a", 0));
        assertEquals("a", cycleGift(owned, "c", 1));
        assertEquals("a", cycleGift(owned, "gone", -1));
        assertEquals("a", nextGift(owned, "gone"));
        // none can never be required as a gift.
        assertThrows(IllegalArgumentException.class, () -> requireGift(owned, "none"));
    }

    @Test void activeSelectionIgnoresThePrimaryAndEmptyStock() {
        var owned = owned(List.of(new Entry("deku", 1)));
        // The selection is dropped when it folds to the same id as the current mode, as mhc:deku
        // does to deku. With allforone current, DEKU folds to the owned deku.
        assertEquals("", activeSelection(owned, "mhc:deku", "deku"));
        assertEquals("deku", activeSelection(owned, "allforone", "DEKU"));
    }

    /**
     * MAX_VALUE plus 5 stays at MAX_VALUE instead of overflowing.
     */
    @Test void totalSaturates() { assertEquals(Integer.MAX_VALUE, total(Map.of("a", Integer.MAX_VALUE, "b", 5))); }
}
