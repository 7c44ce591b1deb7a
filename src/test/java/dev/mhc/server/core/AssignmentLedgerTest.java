/*
 * Checks AssignmentLedger, which records each player's name and quirk and keeps a quirk family to
 * one holder. The cases cover uniqueness, weighted draws driven by a stubbed RandomGenerator and
 * birth enrollment in the order saved, preserved, random, quirkless mode. They also cover rerolls,
 * gameplay changes and transfers, each checked against the recorded entries.
 */
package dev.mhc.server.core;

import static org.junit.jupiter.api.Assertions.*;

import dev.mhc.server.core.AssignmentLedger.BirthResult;
import dev.mhc.server.core.AssignmentLedger.BirthSource;
import dev.mhc.server.core.AssignmentLedger.Entry;
import java.util.*;
import java.util.random.RandomGenerator;
import org.junit.jupiter.api.Test;

class AssignmentLedgerTest {
    private static final UUID A = new UUID(0, 1), B = new UUID(0, 2), C = new UUID(0, 3);
    /**
     * A one-quirk pool, so every successful roll gives hado.
     */
    private static final List<String> POOL = List.of("hado");

    /** Index draws give 0; nextDouble gives the value. */
    private static RandomGenerator fixed(double value) {
        return new RandomGenerator() {
            @Override public long nextLong() { return 0; }
            @Override public double nextDouble() { return value; }
        };
    }

    @Test void uniquenessComparesFamiliesButNotTheHolder() {
        var ledger = new AssignmentLedger();
        ledger.restore(A, "a", "deku");
        // A holds deku, yet the one-for-all family is not counted as taken against A itself.
        assertFalse(ledger.isTaken("one-for-all", A));
        // The empty quirk is not reported as taken.
        assertFalse(ledger.isTaken("", B));
        // allmight shares deku's family, so assigning it to B throws while A holds deku.
        assertThrows(IllegalStateException.class, () -> ledger.assign(B, "b", "allmight", true));
        // Only hado survives: allmight is blocked by A's family, the repeat hado appears once, and
        // random and nagant_villain are dropped too.
        assertEquals(List.of("hado"), ledger.availableQuirks(B, List.of("allmight", "hado", "hado", "random", "nagant_villain"), Set.of("nagant"), true));
    }

    @Test void weightedDrawWalksThePoolAndDropsZeroWeights() {
        var ledger = new AssignmentLedger();
        // With b weighted 3.0 and a left without a weight, a draw of 0.5 lands on b.
        assertEquals(Optional.of("b"), ledger.chooseAvailable(A, List.of("a", "b"), Set.of(), false, fixed(0.5), Map.of("b", 3.0)));
        // A weight of 0 removes a from the candidates.
        assertEquals(List.of("b"), ledger.availableQuirks(A, List.of("a", "b"), Set.of(), false, Map.of("a", 0.0)));
    }

    @Test void birthKeepsSavedThenPreservesThenRolls() {
        var ledger = new AssignmentLedger();
        assertEquals(BirthSource.PRESERVED, ledger.enroll(A, "a", "", true, true, false, POOL, Set.of(), false, 1, fixed(0)).source());
        // A second enroll keeps the saved entry with its empty quirk and ignores the passed deku.
        assertEquals(new BirthResult(new Entry("a", ""), BirthSource.SAVED), ledger.enroll(A, "a", "deku", true, false, false, POOL, Set.of(), false, 1, fixed(0)));
        // B rolls at chance 0.25 and draws 0.2, below it, so B gets hado from the pool.
        assertEquals(new BirthResult(new Entry("b", "hado"), BirthSource.RANDOM), ledger.enroll(B, "b", "", false, true, false, POOL, Set.of(), false, 0.25, fixed(0.2)));
        // With the third flag true, C is enrolled quirkless even at chance 1.
        assertEquals(new BirthResult(new Entry("c", ""), BirthSource.QUIRKLESS_MODE), ledger.enroll(C, "c", "", false, false, true, POOL, Set.of(), false, 1, fixed(0)));
    }

    @Test void rerollOverwritesOnAMissButRollOnceNeverReplaces() {
        var ledger = new AssignmentLedger();
        ledger.restore(A, "a", "deku");
        // rollOnce keeps A's existing deku.
        assertEquals(new Entry("a", "deku"), ledger.rollOnce(A, "a", POOL, Set.of(), false, 1, fixed(0)));
        // rerollBirth draws 0.3 against chance 0.25, misses, and overwrites deku with an empty
        // quirk.
        assertEquals(new Entry("a", ""), ledger.rerollBirth(A, "a", false, POOL, Set.of(), false, 0.25, fixed(0.3)));
    }

    @Test void gameplayChangeMustMatchTheRecordedQuirk() {
        var ledger = new AssignmentLedger();
        ledger.restore(A, "a", "deku");
        // B has no record, so the change is not applied and false is returned.
        assertFalse(ledger.recordGameplayChange(B, "b", "x", "x"));
        // A's recorded quirk is deku, so a change that starts from hado throws.
        assertThrows(IllegalStateException.class, () -> ledger.recordGameplayChange(A, "a", "hado", "bakugo"));
    }

    @Test void transferMovesTheQuirkOnlyWhenEveryCheckPasses() {
        var ledger = new AssignmentLedger();
        ledger.restore(A, "a", "deku");
        ledger.restore(B, "b", "hado");
        ledger.restore(C, "c", "allmight");
        // The first three calls each fail one check and return false: the first flag set, a
        // self-transfer, then the second flag set.
        assertFalse(ledger.transfer(A, B, "deku", true, false));
        assertFalse(ledger.transfer(A, A, "deku", false, false));
        assertFalse(ledger.transfer(A, B, "deku", false, true));
        assertTrue(ledger.transfer(A, B, "deku", false, false));
        // After the transfer A is quirkless, B's hado is replaced by deku and C is untouched.
        assertEquals(Map.of(A, new Entry("a", ""), B, new Entry("b", "deku"), C, new Entry("c", "allmight")), ledger.entries());
    }
}
