/*
 * Checks AfoMovePolicy.validate, which accepts a move id for a slot or throws
 * IllegalArgumentException when the move number, slot range, unlock state or resource check fails.
 */
package dev.mhc.server.core;

import static dev.mhc.server.core.AfoMovePolicy.validate;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class AfoMovePolicyTest {
    private static void bad(Executable call) { assertThrows(IllegalArgumentException.class, call); }

    @Test void moveNumberNeedsTheNextBorrowedSlotInAnUnlockedCustomSlot() {
        // The first two calls differ in the fourth argument and the last flag: with 3 and true
        // hado_2 is accepted, with 2 and false it is refused.
        assertEquals("hado_2", validate("hado_2", 3, 9, 3, true, 1, 0, true).id());
        bad(() -> validate("hado_2", 3, 9, 2, true, 1, 0, false));
        bad(() -> validate("hado_1", 2, 9, 9, true, 1, 0, false));
        bad(() -> validate("hado_1", 5, 4, 9, true, 1, 0, false));
        bad(() -> validate("hado_1", 3, 9, 9, true, 0, 1, false));
    }

    @Test void resourceIsCheckedOnlyWhileCasting() {
        // iida_1 fails only when the last flag, the casting case, is true; the same call with
        // false passes.
        bad(() -> validate("iida_1", 3, 9, 9, true, 1, 0, true));
        assertEquals("iida_1", validate("iida_1", 3, 9, 9, true, 1, 0, false).id());
    }
}
