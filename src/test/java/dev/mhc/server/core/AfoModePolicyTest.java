/*
 * Checks AfoModePolicy against a small catalog. available puts the primary first and then keeps
 * the usable catalog ids in stock order. cycle steps through that list with wraparound.
 * requireSelection refuses unowned modes and a player who is not idle.
 */
package dev.mhc.server.core;

import static dev.mhc.server.core.AfoModePolicy.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.Test;

class AfoModePolicyTest {
    private static final Set<String> CATALOG = Set.of("allforone", "deku", "hado", "none");

    @Test void availableKeepsThePrimaryFirstAndDropsUnusableStock() {
        var stock = new LinkedHashMap<String, Integer>();
        for (var id : List.of("hado", "deku", "none", "bakugo", "allforone")) stock.put(id, id.equals("deku") ? 0 : 1);
        // deku has count 0, bakugo is outside the catalog, and none and the repeated allforone are
        // dropped, leaving allforone then hado.
        assertEquals(List.of("allforone", "hado"), available("allforone", stock, CATALOG));
    }

    @Test void cycleWrapsAndTreatsAnUnknownModeAsThePrimary() {
        var stock = new LinkedHashMap<>(Map.of("deku", 1));
        stock.put("hado", 1);
        // The list is allforone, deku, hado, so stepping back from the primary wraps to hado.
        assertEquals("hado", cycle("allforone", "allforone", stock, CATALOG, -1));
        // An unknown current mode counts as the primary, so one step forward gives deku.
        assertEquals("deku", cycle("allforone", "gone", stock, CATALOG, 1));
        assertThrows(IllegalArgumentException.class, () -> cycle("allforone", "deku", stock, CATALOG, 0));
    }

    @Test void selectionNeedsStockAndAnIdlePlayer() {
        assertThrows(IllegalArgumentException.class, () -> requireSelection("allforone", "hado", Map.of(), CATALOG, false, false));
        // The primary needs no stock, so with the first flag true the call fails with a state
        // error rather than an argument error.
        assertThrows(IllegalStateException.class, () -> requireSelection("allforone", "allforone", Map.of(), CATALOG, true, false));
    }

    @Test void ofaAirPrimaryNeedsADekuCopy() { assertEquals("allforone", ofaAirPrimary(true, true, "allforone", "deku", 0)); }
}
