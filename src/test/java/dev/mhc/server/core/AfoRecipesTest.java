/*
 * Checks AfoRecipes. validate turns a slot and a list of stock ids into a Recipe whose kind and
 * dispatch(slot) give the move to run. Single parts dispatch to their own move, and pairs dispatch
 * to an allforone move. Repeats, unowned parts and unsupported pairs are refused. browse lists
 * presets with their missing parts, nativeSlot maps slot numbers, and usesBorrowedResource says
 * when a custom slot spends another quirk's resource.
 */
package dev.mhc.server.core;

import static dev.mhc.server.core.AfoRecipes.Kind.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class AfoRecipesTest {
    /**
     * One of each part used below, so ownership only fails where a case passes its own stock.
     */
    private static final Map<String, Integer> STOCK = Map.of("tenso", 1, "kaminari", 1, "byo", 1, "bane", 1, "byototsu", 1, "shigaraki", 1, "oshidasu", 1, "endeavor", 1);

    /**
     * Validates in slot 3 of 9 with the unlock flag true and the last flag false.
     */
    private static AfoRecipes.Recipe recipe(String... ids) { return AfoRecipes.validate(3, 9, true, List.of(ids), STOCK, STOCK.keySet(), false); }
    private static void bad(Executable call) { assertThrows(IllegalArgumentException.class, call); }

    @Test void singlesDispatchNativelyAndCombinationsThroughAfo() {
        // In slot 3 a lone tenso dispatches to tenso_2 and a lone kaminari to kaminari_1.
        assertEquals("tenso_2", recipe("tenso").dispatch(3));
        assertEquals("kaminari_1", recipe("kaminari").dispatch(3));
        var punch = recipe("byo", "bane");
        assertEquals(PUNCH, punch.kind());
        // The byo and bane pair forms PUNCH and dispatches through allforone_2.
        assertEquals("allforone_2", punch.dispatch(3));
        assertEquals(SPEAR, recipe("shigaraki", "byototsu").kind());
        assertEquals(AIR_CANNON, recipe("endeavor", "oshidasu").kind());
    }

    @Test void combinationsRefuseAmbiguousRepeatedUnsupportedOrUnownedParts() {
        // byototsu pairs with shigaraki but is refused with oshidasu or kaminari, and a repeated
        // byo is refused.
        bad(() -> recipe("byototsu", "oshidasu"));
        bad(() -> recipe("byototsu", "kaminari"));
        bad(() -> recipe("byo", "byo"));
        // byo with count 0 is unowned and refused.
        bad(() -> AfoRecipes.validate(3, 9, true, List.of("byo"), Map.of("byo", 0), Set.of("byo"), false));
    }

    @Test void slotChecksComeBeforeTheRecipe() {
        // Slot 5 of 4 fails before the empty part list is looked at, while slot 4 of 4 with no
        // parts gives EMPTY.
        bad(() -> AfoRecipes.validate(5, 4, true, List.of(), STOCK, STOCK.keySet(), true));
        assertEquals(EMPTY, AfoRecipes.validate(4, 4, true, List.of(), STOCK, STOCK.keySet(), true).kind());
        // Slot 7 maps to native slot 9, while 8 is rejected.
        assertEquals(9, AfoRecipes.nativeSlot(7));
        bad(() -> AfoRecipes.nativeSlot(8));
    }

    @Test void browseListsReadyPresetsFirstWithTheirMissingParts() {
        var list = AfoRecipes.browse(Map.of("tenso", 1), Set.of("tenso"));
        // With only tenso owned, teleport is listed first and lightning lists kaminari as missing.
        assertEquals("teleport", list.get(0).name());
        assertEquals(List.of("kaminari"), list.stream().filter(p -> p.name().equals("lightning")).findFirst().orElseThrow().missing());
    }

    @Test void borrowedResourceOnlyInACustomSlot() {
        assertTrue(AfoRecipes.usesBorrowedResource(3, "allforone", "iida_1", List.of("iida"), "iida"));
        // The same move spends the borrowed resource in slot 3 but not in slot 2.
        assertFalse(AfoRecipes.usesBorrowedResource(2, "allforone", "iida_1", List.of("iida"), "iida"));
    }
}
