/*
 * Unit tests for the AFO stock grant planner and its audit-reason formatter. afo builds an
 * allforone holder state with the given stock and an empty list. plan takes a raw quirk id, an
 * amount, the set of known ids and the current state, and returns an after-state while leaving the
 * passed state as it was.
 */
package dev.mhc.server.core;

import static dev.mhc.server.core.AfoAdminGrantPolicy.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.Test;

class AfoAdminGrantPolicyTest {
    private static AfoHistory.State afo(Map<String, Integer> stock) { return new AfoHistory.State("allforone", stock, List.of()); }

    @Test void planAddsToTheCanonicalIdAndLeavesBeforeUnchanged() {
        var before = afo(Map.of("deku", 2));
        // " MHC:Deku " resolves to deku, so the existing 2 plus 3 gives 5.
        assertEquals(Map.of("deku", 5), plan(" MHC:Deku ", 3, Set.of("deku"), before).after().stock());
        assertEquals(Map.of("deku", 2), before.stock());
    }

    @Test void totalCapIncludesTheNewAmount() {
        // 4090 + 7 = 4097 is refused, while 4090 + 6 = 4096 is allowed, so the total cap counts
        // the stock already held plus the new amount.
        assertThrows(IllegalStateException.class, () -> plan("hado", 7, Set.of("hado"), afo(Map.of("deku", 4090))));
        assertEquals(6, plan("hado", 6, Set.of("hado"), afo(Map.of("deku", 4090))).after().stock().get("hado"));
    }

    @Test void refusesBadTargetQuirkAndAmount() {
        // A holder whose quirk is deku rather than allforone cannot receive stock.
        assertThrows(IllegalStateException.class, () -> plan("hado", 1, Set.of("hado"), new AfoHistory.State("deku", Map.of(), List.of())));
        assertThrows(IllegalArgumentException.class, () -> plan("all_for_one", 1, Set.of("allforone"), afo(Map.of())));
        assertThrows(IllegalArgumentException.class, () -> plan("hado", 1, Set.of("deku"), afo(Map.of())));
        // An amount of 65 is refused even though the id is known.
        assertThrows(IllegalArgumentException.class, () -> plan("hado", 65, Set.of("hado"), afo(Map.of())));
    }

    @Test void auditReasonCollapsesControlsDefaultsAndLimitsLength() {
        // Surrounding whitespace is trimmed and the control characters in between collapse to a
        // single space.
        assertEquals("ADMIN_AFO_STOCK_GRANT: a b", auditReason(" a\n\tb "));
        assertEquals("ADMIN_AFO_STOCK_GRANT: administrative grant", auditReason(null));
        // 161 characters is over the length limit.
        assertThrows(IllegalArgumentException.class, () -> auditReason("x".repeat(161)));
    }
}
