/*
 * Checks LieutenantPolicy. It decides which candidates take active seats, how one is bound to an
 * owner, which orders are held to an area and when an attack is allowed.
 */
package dev.mhc.server.core;

import static dev.mhc.server.core.LieutenantPolicy.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.Test;

class LieutenantPolicyTest {
    private static final UUID OWNER = new UUID(9, 9), E1 = new UUID(0, 1), E2 = new UUID(0, 2), E3 = new UUID(0, 3), E4 = new UUID(0, 4);

    @Test void activeSeatsEligibleCandidatesInIdOrderUpToTheLimit() {
        var candidates = List.of(new Candidate(E3, OWNER, true), new Candidate(E1, OWNER, false), new Candidate(E2, OWNER, true),
                new Candidate(E4, null, true), new Candidate(E2, OWNER, true));
        // Ineligible E1 is dropped, the repeated E2 counts once, and seats fill in id order, so
        // two seats give E2 and E3 and one seat gives only E2; a negative limit throws.
        assertEquals(Set.of(E2, E3), active(candidates, 2));
        assertEquals(Set.of(E2), active(candidates, 1));
        assertThrows(IllegalArgumentException.class, () -> active(candidates, -1));
    }

    @Test void bindingNeedsTheLiveEntityAndAnExactOrder() {
        // Binding needs the same entity id twice and the order exactly GUARD; lowercase guard or a
        // different entity gives no owner.
        assertEquals(Optional.of(OWNER), boundOwner(E1, E1, OWNER, "GUARD"));
        assertEquals(Optional.empty(), boundOwner(E1, E1, OWNER, "guard"));
        assertEquals(Optional.empty(), boundOwner(E1, E2, OWNER, "GUARD"));
    }

    @Test void onlyGuardIsBoundToItsArea() {
        // FOLLOW stays in bounds with every flag false, while GUARD with these flags does not.
        assertTrue(withinActivityBounds(Order.FOLLOW, false, false, false));
        assertFalse(withinActivityBounds(Order.GUARD, true, true, false));
    }

    @Test void playersAreTargetsOnlyWithPvp() {
        // The first two calls differ only in the eighth flag, which lets the attack through.
        // Setting the sixth flag false instead also allows it.
        assertFalse(canAttack(true, true, true, false, false, true, false, false, true));
        assertTrue(canAttack(true, true, true, false, false, true, false, true, true));
        assertTrue(canAttack(true, true, true, false, false, false, false, false, true));
    }
}
