/*
 * Feeds client key presses, screen clicks and mouse moves for Alice into a TestServer that also
 * runs her client. Each test then checks chat, action-bar lines, HUD lines and printed screens.
 * act() follows each input with five ticks so the request reaches the server and its reply returns
 * before the screen is printed. The last three tests call the CompanionNetwork and ControlsNetwork
 * codecs directly to check the request ordinal range, list size limits and the four-tick request
 * throttle.
 */
package dev.mhc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kujira.mhc.variable.CapabilityRegistry;

import dev.mhc.server.client.ClientAfoState;
import dev.mhc.server.client.RegularHeroRenderer;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Jobs 30 to 33: keys, screens and HUD through the client stand-in, and the wire rules under them. */
class ClientJobsTest {
    /**
     * Each entry is an action name and a key, in the form the "bind" command takes; there are
     * fourteen.
     */
    private static final String[] KEYS = {"open_collection o", "next_quirk n", "previous_quirk p", "return_afo r",
        "seeking_blast 1", "gravity_crush 2", "chain_storm 3", "unleashed 4", "arsenal a", "factions f", "powers k",
        "favorite_wheel v", "repulsor_burst 5", "binding_surge 6"};

    /** Alice with All For One at level 30, the 14 keys bound, and two copies of each quirk. */
    static ServerPlayer afo(TestServer server, String... stock) {
        ServerPlayer alice = server.join("Alice");
        // Alice is made an operator so her own command lines can run the admin and grant commands.
        server.run("op Alice", "Alice /quirkadmin set Alice allforone");
        CapabilityRegistry.get(alice).setLevel(30);
        for (String quirk : stock) server.run("Alice /afo grant Alice " + quirk + " 2");
        for (String key : KEYS) server.run("bind " + key);
        return alice;
    }

    /** A press (or click), five ticks for the request and the reply, then what was printed and the screen. */
    private static String act(TestServer server, String line) {
        // The three outputs are joined, so a check can match text from the input's reply as well
        // as from the screen.
        return server.run(line, "tick 5", "screen");
    }

    private static void assertHas(String out, String... parts) {
        // The failure message is built lazily and shows the full output that lacked the part.
        for (String part : parts) assertTrue(out.contains(part), () -> "missing \"" + part + "\" in:\n" + out);
    }

    @Test
    void fourteenKeysSendTheirRequests() {
        try (TestServer server = TestServer.start()) {
            afo(server, "ashido", "bakugo", "oshidasu", "scan");
            // The collection opens with the first stock quirk under the cursor and its copy and
            // move counts.
            assertHas(act(server, "press open_collection"), "Screen: All For One", "> ashido  x2  |  4 moves");
            server.run("close");
            // From allforone, next moves to the first stock quirk and previous returns to
            // allforone.
            assertHas(act(server, "press next_quirk"), "[actionbar Alice] Active quirk: ashido", "(no screen)");
            assertHas(act(server, "press previous_quirk"), "[actionbar Alice] Active quirk: allforone");
            assertHas(act(server, "press next_quirk") + act(server, "press return_afo"), "Active quirk: allforone");
            assertHas(act(server, "press seeking_blast"), "[actionbar Alice] Aim at a living, non-allied target");
            assertHas(act(server, "press gravity_crush"), "Missing positive stored quirks: deku_mother, ryoryoku");
            assertHas(act(server, "press chain_storm"), "Missing positive stored quirks: kaminari, hado");
            // Only checks that some action-bar reply arrives; its text is not fixed here.
            assertHas(act(server, "press repulsor_burst"), "[actionbar Alice] ");
            assertHas(act(server, "press binding_surge"), "Missing positive stored quirks: mineta, kaminari");
            // Four distinct quirks are not enough; the HUD test below shows the need for 5.
            assertHas(act(server, "press unleashed"), "Collect more distinct recognized quirks before unleashing them.");
            for (String key : List.of("arsenal:AFO Arsenal", "factions:Factions and missions", "powers:AFO Powers")) {
                // Each entry is "key:screen title", split on the colon.
                String[] pair = key.split(":");
                assertHas(act(server, "press " + pair[0]), "Screen: " + pair[1]);
                server.run("close", "tick 5");
            }
            // With a screen open the keys only type: nothing is sent.
            server.run("press open_collection", "tick 5");
            assertEquals("", server.run("press next_quirk", "tick 5"));
        }
    }

    @Test
    void favoriteWheelUsesThePointedFavoriteOnRelease() {
        try (TestServer server = TestServer.start()) {
            afo(server, "bakugo");
            server.run("Alice /afo favorites add bakugo");
            // Released on the centre (where the wheel puts the cursor): cancelled, nothing sent.
            assertHas(server.run("hold favorite_wheel", "tick 3", "screen"), "Screen: Favorite quirks", "text: bakugo",
                    "text: Cancel", "Scroll pages 1/1");
            assertEquals("(no screen)\n", server.run("release favorite_wheel", "tick 5", "screen"));
            // Moving the mouse to 320, 80 points at the bakugo favorite, so the release makes it
            // the active quirk.
            assertHas(server.run("hold favorite_wheel", "tick 3", "mouse 320 80", "screen"), "text: Release to use");
            assertHas(server.run("release favorite_wheel", "tick 3", "screen", "Alice /afo status"),
                    "[actionbar Alice] Active quirk: bakugo", "(no screen)", "active mode bakugo");
        }
    }

    @Test
    void collectionScreenButtonsReachTheServer() {
        try (TestServer server = TestServer.start()) {
            afo(server, "ashido", "bakugo");
            // Clicking the bakugo row selects it, and the buttons below act on that row.
            server.run("press open_collection", "tick 5", "click bakugo");
            assertHas(act(server, "click Use"), "Active: bakugo", "Active quirk: bakugo (your level 30");
            assertHas(act(server, "click Select gift"), "Gift: bakugo", "Ready to give bakugo.");
            assertHas(act(server, "click Favorite"), "> * bakugo  x2", "[button] Unfavorite", "Favorited bakugo.");
            // The loadout is named by typing "duel" before saving.
            server.run("click Loadouts", "type duel", "tick");
            assertHas(act(server, "click Save current"), "ALL FOR ONE  /  LOADOUTS", "> duel",
                    "Saved loadout duel: seven custom slots and preferred mode bakugo.");
            // Return sets the active quirk back to allforone, so loading duel shows the preferred
            // mode being restored.
            assertHas(act(server, "click Return"), "Active: allforone");
            assertHas(act(server, "click Load selected") + server.run("Alice /afo status"), "Loaded duel; preferred mode bakugo.",
                    "active mode bakugo", "Gift selection: bakugo");
            assertHas(server.run("Alice /afo favorites"), "bakugo [Use]");
            // The Followers button sends the lieutenant status and closes to chat.
            assertHas(act(server, "click Followers"), "[to Alice] Lieutenants: enabled", "Screen: Chat");
            server.run("close", "press open_collection", "tick 5");
            assertHas(act(server, "click Arsenal"), "Screen: AFO Arsenal", "Bind to 1");
        }
    }

    @Test
    void controlsScreensAndTheirButtons() {
        // The config enables faction choice and faction encounters, which the factions screen
        // needs.
        try (TestServer server = TestServer.start("[playerControls]", "allowFactionChoice = true",
                "[factionEncounters]", "enabled = true")) {
            ServerPlayer alice = afo(server, "hado", "iida");
            // Custom slot 3 is selected and the move list is filtered by typing "twin".
            server.run("press arsenal", "tick 5", "click 3", "tick 5", "type twin", "tick");
            assertHas(act(server, "click Bind to 3"), "> 3", "Twin wave stream — hado_2",
                    "Bound hado_2 to custom slot 3.");
            // Custom slot 3 is stored at native slot 5, the same offset of 2 that maps custom slot
            // 1 to native 3.
            assertEquals("hado_2", AfoMoves.binding(alice, 5));
            assertHas(act(server, "click Clear slot"), "Cleared bound custom slot 3.");
            assertEquals("", AfoMoves.binding(alice, 5));
            server.run("tick 5");
            assertHas(act(server, "click Powers / passives"), "Screen: AFO Powers", "Passives: 0/2 selected");
            // Engine support is selected first, so the toggle adds iida's passive: 0/2 becomes
            // 1/2.
            server.run("click Engine support");
            assertHas(act(server, "click Toggle passive"), "Passives: 1/2 selected", "Selected passives: iida.");
            assertHas(act(server, "click Clear passives"), "Passives: 0/2 selected", "Passive selections cleared");
            assertHas(act(server, "click Collection"), "Screen: All For One");
            server.run("close", "tick 5");
            assertHas(act(server, "press factions"), "Faction neutral", "[button] Choose hero @");
            // Choosing a faction starts a 3600 second cooldown on choosing again.
            assertHas(act(server, "click Choose hero"), "Faction hero", "Choose hero (inactive)", "Faction choice: 3600s cooldown",
                    "Faction changed; scores preserved, active mission ended.");
            assertHas(act(server, "click Start mission"), "0/3 defeats", "Mission started.");
            // Cancelling ends the mission and delays the next start by 1800 seconds.
            assertHas(act(server, "click Cancel mission"), "[to Alice] Mission ended: abandoned.", "none active; start in 1800s");
            assertHas(act(server, "click Close"), "(no screen)");
        }
    }

    @Test
    void combatHudTargetCardRendererAndClientConfig() throws IOException {
        try (TestServer server = TestServer.start()) {
            afo(server, "oshidasu", "scan");
            server.join("Bob");
            // Alice faces Bob five blocks away, and 25 ticks let both HUDs update.
            server.run("/quirkadmin set Bob bakugo", "tp Alice 0 64 0", "tp Bob 0 64 5", "look Alice Bob", "tick 25");
            // The combat lines are cut to 43 characters, so the longer refusal reasons end
            // mid-word.
            assertEquals(List.of("Bob", "bakugo", "AFO / COMBAT", "[1] seeking blast: ready | food 4",
                    "[2] gravity crush: Missing positive stored ", "[3] chain storm: Missing positive stored qu",
                    "[4] Unleashed: Need 5 distinct recognized q"), Minecraft.m_91087_().hud());
            server.run("press seeking_blast", "tick 3");
            assertTrue(Minecraft.m_91087_().hud().get(3).matches("\\[1] seeking blast: \\d+s"));
            // Bob moves behind Alice, so within 10 ticks the target card and its readout clear.
            server.run("tp Bob 0 64 -5", "tick 10");
            assertFalse(server.run("hud").contains("Bob"));
            assertNull(ClientAfoState.target);
            assertInstanceOf(RegularHeroRenderer.class, Minecraft.m_91087_().entityRenderers.get(AddonEntities.REGULAR_HERO.get()));
        }
        Path folder = Files.createTempDirectory("mhc-client");
        Files.createDirectories(folder.resolve("config"));
        // The client config file turns off both HUDs before the second server starts on the same
        // folder.
        Files.writeString(folder.resolve("config/mhc-server-control-client.toml"), "targetHud = false\ncombatHud = false\n");
        try (TestServer server = TestServer.start(folder)) {
            afo(server);
            server.join("Bob");
            server.run("tp Alice 0 64 0", "tp Bob 0 64 5", "look Alice Bob", "tick 25");
            assertEquals(List.of(), Minecraft.m_91087_().hud());
            // With the combat HUD off, the combat state is never set.
            assertNull(dev.mhc.server.client.ClientControls.combat);
        }
    }

    @Test
    void unknownActionOrdinalIsRefused() {
        // An ordinal equal to the number of actions is one past the last and is refused. The last
        // valid ordinal decodes to CAST_POWER.
        assertThrows(IllegalArgumentException.class, () -> CompanionNetwork.decodeRequest(request(
                CompanionNetwork.Action.values().length)));
        assertThrows(IllegalArgumentException.class, () -> ControlsNetwork.decodeRequest(request(
                ControlsNetwork.Action.values().length)));
        assertEquals(ControlsNetwork.Action.CAST_POWER, ControlsNetwork.decodeRequest(request(
                ControlsNetwork.Action.values().length - 1)).action());
    }

    private static FriendlyByteBuf request(int ordinal) {
        // decodeRequest reads the ordinal first, so only that value varies across the three calls.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.m_130130_(ordinal);
        buffer.m_130072_("", 128);
        return buffer;
    }

    @Test
    void listOverItsLimitIsRefused() {
        try (TestServer server = TestServer.start()) {
            ServerPlayer alice = afo(server);
            List<String> eight = Collections.nCopies(8, "slot");
            // Seven slots pass both encoding and client decoding, and the view arrives equal to
            // what was sent.
            CompanionNetwork.View seven = new CompanionNetwork.View(false, true, true, "", 1, "", "", 0, List.of(),
                    List.of(), eight.subList(0, 7));
            CompanionNetwork.send(alice, seven);
            server.run("tick");
            CompanionNetwork.View received = ClientAfoState.view;
            assertEquals(seven, received);
            // The encoder lets eight slots through; the client's decoder refuses them and keeps its view.
            CompanionNetwork.send(alice, new CompanionNetwork.View(false, true, true, "", 2, "", "", 0, List.of(),
                    List.of(), eight));
            server.run("tick");
            // The same view object shows the eight-slot message was dropped without replacing the
            // view.
            assertSame(received, ClientAfoState.view);
            // A combat view over four powers is refused while encoding.
            ControlsNetwork.Power power = new ControlsNetwork.Power("p", "P", 0, 0, 0, "");
            // Five powers exceed the limit of four, and the send throws on the server before
            // anything is sent.
            assertThrows(IllegalArgumentException.class, () -> ControlsNetwork.send(alice,
                    new ControlsNetwork.Combat(true, "", Collections.nCopies(5, power))));
        }
    }

    @Test
    void requestsWithinFourTicksAreDropped() {
        try (TestServer server = TestServer.start()) {
            afo(server, "ashido", "bakugo", "hado");
            // Second press arrives 3 ticks after the first and is dropped; the third arrives 4 ticks after it and passes.
            String out = server.run("press next_quirk", "tick 3", "press next_quirk", "tick", "press next_quirk", "tick 3");
            assertHas(out, "Active quirk: ashido", "Active quirk: bakugo");
            assertFalse(out.contains("hado"), out);
            // A read is throttled apart from the writes: it opens in the same tick as a write.
            assertHas(server.run("tick", "press return_afo", "press open_collection", "tick 3", "screen"),
                    "Active quirk: allforone", "Screen: All For One");
            server.run("close", "tick 5");
            // The controls channel holds the same rule: two presses in one tick get one reply.
            out = server.run("press repulsor_burst", "press repulsor_burst", "tick 3");
            // Splitting on the phrase counts its occurrences: one reply for two presses.
            assertEquals(1, out.split("Missing positive stored quirks", -1).length - 1, out);
        }
    }
}
