/*
 * Tests AfoCooldownBook, a bounded book of expiry times keyed by namespaced move or recipe keys,
 * which can be built empty or from saved expiries plus two further expiries and a flag. KEY is the
 * move key that AfoCooldownBook.move builds for hado_1. The tests cover how the remaining time is
 * chosen, that start only extends, the size limit, saved-value checks, recipe keys and the
 * one-time legacy import.
 */
package dev.mhc.server.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.Test;

class AfoCooldownBookTest {
    private static final String KEY = AfoCooldownBook.move("hado_1");

    @Test void remainingTakesTheLatestApplicableExpiry() {
        var book = new AfoCooldownBook(Map.of(KEY, 100L), 150, 200, false);
        // At time 40 only the move's own expiry of 100 applies, leaving 60.
        assertEquals(60, book.remaining(KEY, 40, false, false));
        assertEquals(110, book.remaining(KEY, 40, true, false));
        // Each true flag adds one more expiry, 150 and then 200, and the latest applicable one
        // wins: 110 and then 160 left.
        assertEquals(160, book.remaining(KEY, 40, true, true));
        // At 300 every expiry has passed, so 0 remains.
        assertEquals(0, book.remaining(KEY, 300, true, true));
    }

    @Test void startNeverShortensARunningCooldown() {
        var book = new AfoCooldownBook();
        book.start(KEY, 0, 100, 0);
        // A 10-long cooldown started at 50 would end at 60, earlier than 100, so the expiry of 100
        // stays and time 99 is still not ready.
        book.start(KEY, 50, 10, 0);
        assertThrows(IllegalStateException.class, () -> book.requireReady(KEY, 99, false));
    }

    @Test void fullBookRefusesANewKeyUntilARecordExpires() {
        var full = new HashMap<String, Long>();
        // The book is filled to LIMIT distinct keys, all expiring at 100.
        for (int i = 0; i < AfoCooldownBook.LIMIT; i++) full.put("mhc_server_control:k" + i, 100L);
        var book = new AfoCooldownBook(full, 0, 0, false);
        // At 50 none of the records has expired and KEY is new, so there is no room for it.
        assertThrows(IllegalStateException.class, () -> book.requireReady(KEY, 50, false));
        book.requireReady(KEY, 100, false);
        book.start(KEY, 100, 5, 0);
        // At 100 the old records count as expired, so KEY fits, and after the start only KEY
        // remains, with expiry 100 + 5 = 105.
        assertEquals(Map.of(KEY, 105L), book.expiries());
    }

    @Test void savedBookRejectsNonPositiveExpiries() {
        // A saved expiry of 0 is refused when the book is built.
        assertThrows(IllegalArgumentException.class, () -> new AfoCooldownBook(Map.of(KEY, 0L), 0, 0, false));
    }

    @Test void recipeKeyIgnoresOrderAndDuplicates() {
        // The list a, b, a and the list b, a produce the same recipe key.
        assertEquals(AfoCooldownBook.recipe(List.of("a", "b", "a")), AfoCooldownBook.recipe(List.of("b", "a")));
    }

    @Test void legacySafetyIsImportedOnce() {
        var book = new AfoCooldownBook();
        book.importLegacy(10, 100);
        book.importLegacy(500, 100);
        // The first import gives 10 + 100 = 110, and the second call leaves it unchanged.
        assertEquals(110, book.legacyExpiry());
    }
}
