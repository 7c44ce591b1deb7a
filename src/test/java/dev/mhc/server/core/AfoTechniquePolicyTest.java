/*
 * Checks technique lookup, missing components, the chain damage multiplier and effect expiry.
 */
package dev.mhc.server.core;

import static dev.mhc.server.core.AfoTechniquePolicy.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class AfoTechniquePolicyTest {
    @Test void missingListsComponentsWithoutPositiveStock() {
        var storm = require("chain_storm");
        // hado with count 0 counts as missing while kaminari with 2 does not, and leaving hado out
        // entirely makes requireStock throw.
        assertEquals(List.of("hado"), missing(storm, Map.of("kaminari", 2, "hado", 0)));
        assertThrows(IllegalArgumentException.class, () -> requireStock(storm, Map.of("kaminari", 1)));
    }

    @Test void chainMultiplierIsBoundedToFourHops() {
        // Two hops give 0.5625, and four hops are rejected.
        assertEquals(0.5625, chainMultiplier(2), 1e-12);
        assertThrows(IllegalArgumentException.class, () -> chainMultiplier(4));
    }

    /**
     * An effect whose time equals its expiry is already inactive.
     */
    @Test void effectEndsAtExpiry() { assertFalse(active(10, 10, true, true, true)); }
}
