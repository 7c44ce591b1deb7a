/*
 * Checks AfoPassivePolicy. Saved passives allow one per family, and a new selection must fit the
 * slot count and have positive stock. conflictsWithMode compares families.
 */
package dev.mhc.server.core;

import static dev.mhc.server.core.AfoPassivePolicy.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class AfoPassivePolicyTest {
    @Test void onePassivePerFamily() {
        // iida and shunpatsu share a family, so the pair is refused.
        assertThrows(IllegalArgumentException.class, () -> validateSaved(List.of("iida", "shunpatsu")));
        assertEquals(List.of("iida", "kirishima"), validate(List.of("iida", "kirishima"), 2, Map.of("iida", 1, "kirishima", 1)));
    }

    @Test void selectionNeedsSlotsStockAndSupport() {
        // Two passives with only one slot are refused even though both are stocked.
        assertThrows(IllegalArgumentException.class, () -> validate(List.of("iida", "kirishima"), 1, Map.of("iida", 1, "kirishima", 1)));
        assertThrows(IllegalArgumentException.class, () -> validate(List.of("iida"), 1, Map.of("iida", 0)));
        // deku is not a supported passive.
        assertThrows(IllegalArgumentException.class, () -> validateSaved(List.of("deku")));
    }

    @Test void modeConflictsOnlyWithinTheFamily() {
        assertTrue(conflictsWithMode("iida", "shunpatsu"));
        // Passives from different families never conflict.
        assertFalse(conflictsWithMode("iida", "kirishima"));
    }
}
