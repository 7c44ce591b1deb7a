/*
 * Checks GiftSelectionScope, which holds a selected gift for an owner object while run executes.
 * Otherwise selected returns the supplied native value.
 */
package dev.mhc.server.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class GiftSelectionScopeTest {
    @Test void innermostSelectionAppliesOnlyToTheSameOwnerObject() {
        var scope = new GiftSelectionScope<List<String>>();
        var owner = new ArrayList<String>();
        var seen = new ArrayList<String>();
        scope.run(owner, "outer", () -> scope.run(owner, "inner", () -> {
            // Inside nested runs the inner selection wins for the same owner.
            seen.add(scope.selected(owner, () -> "native"));
            // A new empty list equals the owner but is a different object, so it gets the native
            // value.
            seen.add(scope.selected(new ArrayList<>(), () -> "native"));
        }));
        // Once both runs end, the selection is gone.
        seen.add(scope.selected(owner, () -> "native"));
        assertEquals(List.of("inner", "native", "native"), seen);
    }

    @Test void selectionEndsWhenTheOperationThrows() {
        var scope = new GiftSelectionScope<String>();
        assertThrows(IllegalStateException.class, () -> scope.run("p", "gift", () -> { throw new IllegalStateException(); }));
        // The exception passes out of run, and the selection is still cleared afterwards.
        assertEquals("native", scope.selected("p", () -> "native"));
    }
}
