/*
 * Runs servers with wanted, faction encounter, spawning and regular hero settings, then drives
 * players and summoned NPCs with commands, ticks and direct target and attack calls. The summon
 * helper splits a command line and returns a Mob so tests can read targets and health. Spawn tests
 * count refusals by reason in /qnpc output. The last test fixes the regular hero's roll through
 * config to check its level, health and role.
 */
package dev.mhc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kujira.mhc.variable.CapabilityRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;

/** Jobs 26 to 28: wanted heat and responders, faction targeting and protected pairs, NPC spawn control and the regular hero. */
class NpcJobsTest {
    /**
     * Config section text that lets players choose a faction; tests pass it next to their own
     * sections.
     */
    private static final String CHOICE = "[playerControls]\nallowFactionChoice = true";

    /**
     * Splits a full summon command on spaces and returns the summoned entity as a Mob.
     */
    private static Mob summon(TestServer server, String line) {
        return (Mob) server.host.summon(line.split(" "));
    }

    @Test
    void attacksOnHeroesRaiseWantedHeatAndNearbyRegularHeroesRespond() {
        try (TestServer server = TestServer.start("[wanted]\nenabled = true", CHOICE)) {
            ServerPlayer alice = server.join("Alice");
            server.join("Bob");
            server.join("Neil");
            server.run("Alice /qfaction villain", "Bob /qfaction hero", "tp Bob 2 65 0", "tp Neil 0 65 2");
            // Hits on a neutral player add nothing; the first hit on a hero adds one incident.
            server.run("attack Alice Neil 1", "attack Alice Bob 1");
            assertTrue(server.run("Alice /qwanted").contains("Wanted 1 | heat 10/100 | temporary; decays offline"));
            Mob hero = summon(server, "summon mhc_server_control:regular_hero 4 65 4");
            // The 21 ticks give the regular hero summoned near Alice time to respond, after which
            // it targets her and counts as her one responder.
            server.run("tick 21");
            assertTrue(alice.chat.contains("[to Alice] Wanted 1: 1 nearby hero(s) responding."), alice.chat.toString());
            assertEquals(alice, hero.m_5448_());
            assertEquals(1, WantedSystem.responding(alice));
        }
    }

    @Test
    void independentNpcsTargetOpposingPlayersOutsideSafeAreasOnly() {
        try (TestServer server = TestServer.start("[factionEncounters]\nenabled = true",
                "safeAreas = [\"plaza|minecraft:overworld|protect|90|0|90|110|200|110\"]", CHOICE)) {
            ServerPlayer alice = server.join("Alice");
            ServerPlayer bob = server.join("Bob");
            server.join("Carol");
            server.run("Alice /qfaction villain", "Bob /qfaction hero", "Carol /qfaction villain",
                    "tp Alice 3 65 0", "tp Bob 0 65 2", "tp Carol 100 65 100");
            Mob mtLady = summon(server, "summon mhc:pro_mtlady 0 65 0");
            Mob guard = summon(server, "summon mhc:pro_mtlady 100 65 102");
            server.run("tick 2");
            // The NPC outside the safe area picks the villain Alice, while the one inside picks no
            // one even though Carol is a villain.
            assertEquals(alice, mtLady.m_5448_());
            assertNull(guard.m_5448_());
            // Protected pairs: a target set directly is dropped on the next tick, and hits between them are cancelled.
            mtLady.m_6710_(bob);
            assertNull(mtLady.m_5448_());
            guard.m_6710_(server.host.player("Carol"));
            assertNull(guard.m_5448_());
            // Main.attack returns false when the hit is cancelled: hits between Mt. Lady and Bob
            // fail both ways with full health kept, Carol cannot hit the guard inside the safe
            // area, and only Alice's hit on Mt. Lady outside it lands.
            assertTrue(!Main.attack(mtLady, bob, 4) && bob.m_21223_() == 20f);
            assertTrue(!Main.attack(bob, mtLady, 4) && mtLady.m_21223_() == mtLady.m_21233_());
            assertTrue(!Main.attack(server.host.player("Carol"), guard, 4));
            assertTrue(Main.attack(alice, mtLady, 4));
        }
    }

    @Test
    void naturalSpawnsAreDeniedByRateCapsAndTogglesAndCountedInQnpc() throws IOException {
        try (TestServer server = TestServer.start("[npcSpawning]", "globalNaturalMultiplier = 1.0", "proHeroMultiplier = 1.0",
                "maxMhcNpcsInLocalRadius = 3", "maxMhcNpcsPerDimension = 3", "entityMultipliers = [\"mhc:rengo_dabi=0.0\"]",
                "structureHatsumeMultiplier = 1.0")) {
            String out = server.run(
                    "summon mhc_server_control:regular_hero 4 65 4 natural", // NONE
                    "summon mhc:pro_allmight 6 65 4 natural",               // NONE
                    "summon mhc:pro_hawks 6 65 6 natural",                  // PRO_CAP
                    "summon mhc:rengo_dabi 6 65 6 natural",                 // RATE
                    "summon mhc:student_iida 8 65 8",                       // commands are never filtered
                    "summon mhc:student_hatsume 8 65 8 structure",          // LOCAL_CAP at finalize
                    "summon mhc:student_iida 500 65 500 natural");          // DIMENSION_CAP
            // A split limit of -1 keeps trailing pieces, so the piece count minus one equals the
            // number of "Summoned " matches: the regular hero, All Might and the command-summoned
            // Iida.
            assertEquals(3, out.split("Summoned ", -1).length - 1, out);
            assertTrue(out.contains("Spawn refused: finalize"), out);
            String status = server.run("/qnpc status");
            // The command summon is not counted, so NONE is 2 and each refusal reason appears
            // once.
            assertTrue(status.contains("{NONE=2, RATE=1, LOCAL_CAP=1, DIMENSION_CAP=1, PRO_CAP=1}"), status);
            assertTrue(status.contains("Pro 1.0, student 0.6, named villain 0.0"), status);
            // A player who has just joined does not get /qnpc, so to them it is an unknown
            // command.
            assertTrue(server.run("join Alice", "Alice /qnpc").contains("Unknown or incomplete command"));
        }
        // A fresh folder whose common config sets Villain to false turns off native villain
        // spawns, while regular heroes are turned off in the server config, so each natural summon
        // is refused for its own reason.
        Path folder = Files.createTempDirectory("mhc-test");
        Files.createDirectories(folder.resolve("config"));
        Files.writeString(folder.resolve("config/mhc-common.toml"), "Hero = true\nVillain = false\n");
        try (TestServer server = TestServer.start(folder, "[npcSpawning]", "globalNaturalMultiplier = 1.0",
                "[npcSpawning.regularHeroes]", "enabled = false")) {
            String out = server.run("summon mhc_server_control:regular_hero 4 65 4 natural", "summon mhc:villan_mob 4 65 4 natural");
            assertEquals(2, out.split("Spawn refused: placement check", -1).length - 1, out);
            assertTrue(server.run("/qnpc").contains("{NATIVE_DISABLED=1, REGULAR_DISABLED=1}"));
        }
    }

    @Test
    void regularHeroRollsLevelAndQuirkOnceAndTakesItsRole() {
        try (TestServer server = TestServer.start("[npcSpawning.regularHeroes]", "minimumLevel = 3", "maximumLevel = 3",
                "quirks = [\"aoyama\"]")) {
            // With both level bounds at 3 and aoyama as the only quirk the roll is fixed, giving
            // level 3, 60 health and the ranged role.
            RegularHero hero = (RegularHero) summon(server, "summon mhc_server_control:regular_hero 4 65 4");
            assertEquals(60f, hero.m_21233_());
            assertEquals(60f, hero.m_21223_());
            assertEquals(3, CapabilityRegistry.get(hero).getLevel());
            assertEquals(RegularHero.Role.RANGED, hero.role());
            assertTrue(hero.outfit());
            // Ranged tactics: a target closer than 4 blocks makes the hero back away.
            ServerPlayer alice = server.join("Alice");
            // Alice starts 2 blocks from the hero, inside the 4-block limit, so the check after 10
            // ticks needs the hero to have backed off.
            server.run("tp Alice 6 65 4");
            hero.m_6710_(alice);
            server.run("tick 10");
            assertTrue(hero.m_20280_(alice) > 4 * 4, hero.m_20182_().toString());
            // Switching the quirk to iida after spawn changes the role within 20 ticks, so the
            // role follows the current quirk.
            CapabilityRegistry.get(hero).setSkill("iida");
            server.run("tick 20");
            assertEquals(RegularHero.Role.VANGUARD, hero.role());
        }
    }
}
