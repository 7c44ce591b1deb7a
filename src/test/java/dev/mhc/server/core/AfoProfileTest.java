/*
 * Checks the profile's favorites, loadouts, slots, bindings and passives. Each with method returns
 * a profile or throws IllegalArgumentException when a limit or naming rule is broken. validateLoad
 * checks a loadout against stock and catalog and names the failing slot.
 */
package dev.mhc.server.core;

import static org.junit.jupiter.api.Assertions.*;

import dev.mhc.server.core.AfoProfile.Loadout;
import dev.mhc.server.core.AfoProfile.Slot;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class AfoProfileTest {
    /**
     * Seven slots named x with no parts, used as a loadout's slot list.
     */
    private static final List<Slot> EMPTY = Collections.nCopies(7, new Slot("x", List.of()));

    private static void bad(Executable call) { assertThrows(IllegalArgumentException.class, call); }

    @Test void limitsCountOnlyNewEntries() {
        var profile = AfoProfile.empty().withFavorite("deku", 1);
        // Adding a favorite that is already there returns the same instance and does not count
        // against the limit of 1.
        assertSame(profile, profile.withFavorite("deku", 1));
        // A second, new favorite goes over the limit of 1.
        bad(() -> profile.withFavorite("hado", 1));
        var loadout = new Loadout("allforone", EMPTY);
        var one = profile.withLoadout("main", loadout, 1);
        // Replacing the loadout under the same name is allowed at limit 1, but a second name is
        // not.
        one.withLoadout("main", loadout, 1);
        bad(() -> one.withLoadout("alt", loadout, 1));
    }

    @Test void slotRules() {
        // A slot with no parts reports the name none, whatever name was given.
        assertEquals("none", new Slot("named", List.of()).name());
        bad(() -> new Slot("a", List.of("deku", "deku")));
        // Names containing a line break are rejected.
        bad(() -> new Slot("a\n", List.of()));
        // The third argument names a move, which is accepted with the single part hado but refused
        // once deku is added.
        new Slot("a", List.of("hado"), "hado_1");
        bad(() -> new Slot("a", List.of("hado", "deku"), "hado_1"));
    }

    @Test void savedIdsNamesBindingsAndPassivesAreChecked() {
        bad(() -> AfoProfile.empty().withFavorite("random", 5));
        bad(() -> AfoProfile.requireName("_main"));
        // A binding on key 2 is rejected.
        bad(() -> AfoProfile.empty().withBindings(Map.of(2, "hado_1")));
        bad(() -> AfoProfile.empty().withPassives(List.of("iida", "shunpatsu")));
    }

    @Test void loadReportsTheLogicalSlot() {
        var slots = new ArrayList<>(EMPTY);
        slots.set(1, new Slot("x", List.of("hado")));
        var error = assertThrows(IllegalArgumentException.class, () -> AfoProfile.validateLoad(
                new Loadout("allforone", slots), Map.of(), Set.of("hado", "allforone"), 9, false, false));
        // The failing slot is at list index 1, and the message numbers it 2, counting from one.
        assertTrue(error.getMessage().startsWith("Loadout slot 2: "), error.getMessage());
    }
}
