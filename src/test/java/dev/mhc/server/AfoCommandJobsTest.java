/*
 * Drives the /afo command tree as a typed player on a test server, checking chat output and the
 * stored All For One state behind it. The package-visible afo() helper builds the starting player
 * and is shared with AfoCombatJobsTest. The tests cover the menu, stock listing and mode
 * switching, gifting refusals, favorites and loadouts, recipe presets across locked and unlocked
 * custom slots, and move bindings. Custom-slot numbers typed in commands map to stock list indices
 * two higher, so slot 1 is index 3 and slot 3 is index 5.
 */
package dev.mhc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kujira.mhc.Ability.Kosei.AllForOne;
import com.kujira.mhc.variable.CapabilityRegistry;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Jobs 9 to 12: the /afo menu, stock, favorites, loadouts, recipes and move bindings as an All For One player types them. */
class AfoCommandJobsTest {
    /** Alice, an operator with All For One at the given MHC level, granted two copies of each quirk. */
    static ServerPlayer afo(TestServer server, int level, String... stock) {
        // Operator status comes before the grants because /quirkadmin and /afo grant are run as
        // Alice.
        ServerPlayer alice = server.join("Alice");
        server.run("op Alice", "Alice /quirkadmin set Alice allforone");
        // The level decides how many of the seven custom slots are unlocked: 0 unlocks none, 30
        // unlocks three.
        CapabilityRegistry.get(alice).setLevel(level);
        // Each quirk is granted twice, so one copy can be given away and a positive count still
        // remains.
        for (String quirk : stock) server.run("Alice /afo grant Alice " + quirk + " 2");
        return alice;
    }

    private static void assertHas(String out, String... parts) {
        // The message supplier is evaluated only on failure and prints the full output.
        for (String part : parts) assertTrue(out.contains(part), () -> "missing \"" + part + "\" in:\n" + out);
    }

    @Test
    void menuListUseReturnGiftAndStatus() {
        try (TestServer server = TestServer.start()) {
            afo(server, 0, "bakugo");
            assertHas(server.run("Alice /afo"), "[to Alice] All For One [Open collection] [-> /afo menu]",
                    "[Grant stock] [-> /afo grant ]", "hold the AFO action for 40 ticks to steal");
            assertHas(server.run("Alice /afo menu", "tick", "screen"), "Screen: All For One", "bakugo  x2");
            assertHas(server.run("Alice /afo list"), "AFO stock: page 1/1", "[Active] allforone (primary)",
                    "bakugo x2 | 1 unlocked move(s). [Use] [-> /afo use bakugo]");
            // Asking for a page past the last returns an error naming the page count rather than
            // an empty page.
            assertHas(server.run("Alice /afo list 2"), "[to Alice] Your stock list has 1 page(s).");
            assertHas(server.run("Alice /afo use bakugo", "Alice /afo status"),
                    "[to Alice] Active quirk: bakugo", "active mode bakugo");
            assertHas(server.run("Alice /afo use todoroki"), "You do not have a usable stored copy of todoroki.");
            // Returning to allforone first makes bakugo available as a gift selection.
            assertHas(server.run("Alice /afo return", "Alice /afo gift bakugo", "Alice /afo status"),
                    "[to Alice] Active quirk: allforone", "Selected bakugo for gifting.",
                    "Collected: 1 distinct quirks. Gift selection: bakugo.");
        }
    }

    @Test
    void giftWithoutASpareCopyAndOtherPrimariesAreRefused() {
        try (TestServer server = TestServer.start()) {
            afo(server, 0, "bakugo");
            server.join("Bob");
            assertHas(server.run("Alice /afo gift todoroki"),
                    "[to Alice] Select a quirk with a positive stock count before giving it.");
            server.run("/quirkadmin set Bob todoroki");
            assertHas(server.run("Bob /afo list", "/afo list"),
                    "[to Bob] These controls require All For One as your primary quirk.",
                    "[console] A player is required to run this command here");
        }
    }

    @Test
    void favoritesAndLoadoutsKeepSlotsAndMode() {
        try (TestServer server = TestServer.start()) {
            ServerPlayer alice = afo(server, 30, "byototsu", "ashido");
            assertHas(server.run("Alice /afo favorites add ashido", "Alice /afo favorites"),
                    "Favorited ashido.", "AFO favorites: 1/16.", "ashido [Use] [-> /afo favorites use ashido]");
            // Favorites accept only quirks with a usable stored mode.
            assertHas(server.run("Alice /afo favorites add todoroki"), "You do not own a usable mode for todoroki.");
            assertHas(server.run("Alice /afo favorites use ashido"), "Active quirk: ashido");
            assertHas(server.run("Alice /afo favorites remove ashido", "Alice /afo favorites use ashido"),
                    "Removed favorite ashido.", "That quirk is not in your favorites.");

            server.run("Alice /afo preset 1 acid_spear");
            assertHas(server.run("Alice /afo loadout save duel", "Alice /afo loadout list", "Alice /afo loadout show duel"),
                    "Saved loadout duel: seven custom slots and preferred mode ashido.", "AFO loadouts: 1/8",
                    "duel | mode ashido", "1: acid spear = byototsu + ashido", "7: empty");
            server.run("Alice /afo clear 1", "Alice /afo return");
            // Custom slot 1 is stock index 3; clearing it leaves the list empty.
            assertEquals(List.of(), AllForOne.getOriginalSkillStockList(alice, 3));
            assertHas(server.run("Alice /afo loadout load duel", "Alice /afo status"),
                    "Loaded duel; preferred mode ashido.", "active mode ashido");
            // Loading the loadout puts slot 1's recipe back and switches to the saved mode.
            assertEquals(List.of("byototsu", "ashido"), AllForOne.getOriginalSkillStockList(alice, 3));
            assertHas(server.run("Alice /afo loadout delete duel", "Alice /afo loadout show duel"),
                    "Deleted loadout duel.", "[to Alice] Unknown loadout: duel");
        }
    }

    @Test
    void recipesPresetsAndClearHonourStockAndLockedSlots() {
        try (TestServer server = TestServer.start()) {
            ServerPlayer alice = afo(server, 0, "byototsu", "ashido");
            assertHas(server.run("Alice /afo recipes ready"), "have all stock; 0/7 custom slots unlocked. Page 1/1.",
                    "[Owned] acid_spear", "  byototsu + ashido");
            assertHas(server.run("Alice /afo preset 1 acid_spear"),
                    "[to Alice] This custom skill slot is locked at your current MHC level");
            CapabilityRegistry.get(alice).setLevel(30);
            assertHas(server.run("Alice /afo recipes slot 3"), "3/7 custom slots unlocked",
                    "[Owned] acid_spear [Save] [-> /afo preset 3 acid_spear]", "[Next page] [-> /afo recipes slot 3 2]");
            assertHas(server.run("Alice /afo presets"), "[Missing stock] air_cannon", "Missing: oshidasu, bane");
            // Slot 4 is shown as a save target but is still locked at level 30.
            assertHas(server.run("Alice /afo recipes slot 4"), "Save buttons target slot 4 (currently locked).");
            // Presets need a positive copy of every ingredient; oshidasu was never granted.
            assertHas(server.run("Alice /afo preset 2 air_cannon"), "You do not own a positive stored copy of oshidasu");
            assertHas(server.run("Alice /afo preset 3 acid_spear"), "Saved preset acid_spear in AFO custom slot 3.");
            // Custom slot 3 is stock index 5.
            assertEquals(List.of("byototsu", "ashido"), AllForOne.getOriginalSkillStockList(alice, 5));
            assertHas(server.run("Alice /afo clear 3"), "Cleared AFO custom slot 3. Your stored copies are unchanged.");
            assertEquals(List.of(), AllForOne.getOriginalSkillStockList(alice, 5));
            // Clearing a slot leaves both granted copies of ashido in stock.
            assertEquals(2, AfoStock.count(alice, "ashido"));
        }
    }

    @Test
    void movesBindToUnlockedSlotsOnly() {
        try (TestServer server = TestServer.start()) {
            ServerPlayer alice = afo(server, 30, "bakugo", "hado");
            assertHas(server.run("Alice /afo moves"), "hado_4 \u2014 Wide wave barrage [owned/unlocked]",
                    "hado_5 \u2014 Seeking wave pike [level locked]", "iida_1 \u2014 Engine charge [missing stock]");
            assertHas(server.run("Alice /afo moves bind 1 bakugo_1"), "Bound bakugo_1 to custom slot 1.");
            assertEquals("bakugo_1", AfoMoves.binding(alice, 3));
            CapabilityRegistry.playerget(alice).setMainScroll(3);
            // With main scroll index 3 selected, the allforone_2 action resolves to the move bound
            // to slot 1.
            assertEquals("bakugo_1", AfoMoves.dispatch(alice, "allforone_2"));
            assertHas(server.run("Alice /afo moves bind 7 bakugo_1", "Alice /afo moves bind 2 hado_5", "Alice /afo moves bind 2 iida_1"),
                    "This AFO custom slot is locked or invalid.", "Your own MHC level has not unlocked hado_5.",
                    "You must own AFO and a positive stored copy of iida.");
            assertHas(server.run("Alice /afo moves clear 1"), "Cleared bound custom slot 1.");
            // After clearing, the binding reads as the empty string.
            assertEquals("", AfoMoves.binding(alice, 3));
        }
    }
}
