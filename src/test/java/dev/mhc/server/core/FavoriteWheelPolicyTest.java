/*
 * Checks which wheel slot a pointer offset picks for a given page size.
 */
package dev.mhc.server.core;

import static dev.mhc.server.core.FavoriteWheelPolicy.selection;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FavoriteWheelPolicyTest {
    @Test void topIsSlotZeroAndSlotsRunClockwise() {
        // Slot 0 is at the top (negative second value), slot 1 to the right and slot 3 to the left
        // on a page of four.
        assertEquals(0, selection(-5, -30, 4));
        assertEquals(1, selection(30, 0, 4));
        assertEquals(3, selection(-30, 0, 4));
    }

    @Test void deadZoneAndOversizedPagesSelectNothing() {
        // An offset of 10,10 is in the dead zone, and a page of 9 selects nothing.
        assertEquals(-1, selection(10, 10, 4));
        assertEquals(-1, selection(0, -30, 9));
    }
}
