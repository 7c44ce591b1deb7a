/*
 * Checks how QuirkWeights parses "name=weight" lines into weights keyed by a folded quirk id, and
 * how resolve picks a weight for an id.
 */
package dev.mhc.server.core;

import static dev.mhc.server.core.QuirkWeights.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class QuirkWeightsTest {
    @Test void parseFoldsAliasesAndRejectsDuplicates() {
        // The prefix, letter case, dashes and the spaces around "=" all fold away, so "
        // MHC:All-For-One = 2.5" keys as "allforone"; a weight of zero is accepted.
        assertEquals(Map.of("allforone", 2.5, "hado", 0.0), parse(List.of(" MHC:All-For-One = 2.5", "hado=0")));
        assertThrows(IllegalArgumentException.class, () -> parse(List.of("all_for_one=1", "allforone=2")));
    }

    @Test void parseRejectsMalformedEntries() {
        for (var bad : List.of("=5", "a=b=c", "hado=x", "hado=-1", "hado=Infinity", "hado=1000001", "ha do=1"))
            assertThrows(IllegalArgumentException.class, () -> parse(List.of(bad)), bad);
    }

    @Test void exactWeightBeatsTheFamilyThenTheDefault() {
        var weights = normalize(Map.of("one-for-all", 4.0, "deku", 2.0));
        assertEquals(2.0, resolve("MHC:Deku", weights));
        // There is no "allmight" entry, so its 4.0 comes from the one-for-all entry; hado matches
        // neither entry and gets 1.0.
        assertEquals(4.0, resolve("allmight", weights));
        assertEquals(1.0, resolve("hado", weights));
    }
}
