/*
 * Checks how AfoFormPolicy.plan decides whether a scaled form may be left. A near-normal scale
 * needs nothing, while NaN or an unsupported scale blocks the exit. The reason text comes from the
 * first check that fails. Each case builds a Plan and reads its action, its canExit flag or its
 * reason.
 */
package dev.mhc.server.core;

import static dev.mhc.server.core.AfoFormPolicy.Action.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.mhc.server.core.AfoFormPolicy.Attribute;
import java.util.List;
import org.junit.jupiter.api.Test;

class AfoFormPolicyTest {
    /**
     * Fixes the third to sixth flags of plan at true, false, true, true, so only the automatic
     * flag, the idle flag, the scale and the attributes vary between cases.
     */
    private static AfoFormPolicy.Plan giant(boolean automatic, boolean idle, float scale, Attribute... attributes) {
        return AfoFormPolicy.plan(automatic, idle, true, false, true, true, scale, List.of(attributes));
    }

    @Test void normalScaleNeedsNothingButNaNIsBlocked() {
        // 1.00005 lies just above 1 and still counts as normal scale, so the action is NONE even
        // with every flag false.
        assertEquals(NONE, AfoFormPolicy.plan(false, false, false, false, false, false, 1.00005f, List.of()).action());
        assertEquals(BLOCKED, AfoFormPolicy.plan(true, true, false, false, true, true, Float.NaN, List.of()).action());
    }

    @Test void onlyTheSupportedGiantFormWithCleanAttributesExits() {
        assertTrue(giant(true, true, 13f, new Attribute(1, 1, false, 0.5)).canExit());
        assertEquals(BLOCKED, giant(true, true, 12f).action());
        // Changing the attribute's last value from 0.5 to 2 turns an allowed exit at scale 13 into
        // BLOCKED.
        assertEquals(BLOCKED, giant(true, true, 13f, new Attribute(1, 1, false, 2)).action());
    }

    @Test void theFirstFailingCheckGivesTheReason() {
        // With automatic off, that check is the one reported, even though idle is also false and
        // scale 12 is unsupported.
        assertTrue(giant(false, false, 12f).reason().startsWith("Automatic giant-form exit is disabled"));
        assertTrue(giant(true, false, 12f).reason().startsWith("Finish the current move"));
    }
}
