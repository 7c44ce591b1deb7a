/*
 * Drives a test server through faction and mission commands, panel clicks and simulated attacks,
 * then checks replies, chat and panel text. Each test starts a fresh server with CONFIG, or
 * reopens a kept folder to show that cooldowns are saved. The defeat helper summons an NPC and has
 * a player hit it for 1000. A player needs a hero or villain faction before a mission can start.
 */
package dev.mhc.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Job 25: /qfaction and the factions panel, /qmission with credit on natural NPC defeats, failure on death or dimension change. */
class FactionMissionJobsTest {
    /**
     * Turns off random NPC spawns, lets players pick a faction and caps reputation at 40 per kill
     * and 200 per window; the reward arithmetic in the first test depends on these caps.
     */
    private static final String[] CONFIG = {"[npcSpawning]", "enabled = false", "[factionEncounters]", "enabled = true",
            "[playerControls]", "allowFactionChoice = true", "[reputation]", "maxPointsPerKill = 40", "maxPointsPerWindow = 200"};

    /**
     * Prepends "summon" to the spawn arguments, summons the NPC and runs a player attack of 1000
     * on it by its id, returning the command output. A trailing "natural" argument marks the spawn
     * as natural, which mission credit requires.
     */
    private static String defeat(TestServer server, String player, String... spawn) {
        String[] line = new String[spawn.length + 1];
        line[0] = "summon";
        System.arraycopy(spawn, 0, line, 1, spawn.length);
        return server.run("attack " + player + " " + server.host.summon(line).m_20148_() + " 1000");
    }

    @Test
    void heroMissionCompletesOnNaturalVillainDefeatsWithinTheCaps() {
        try (TestServer server = TestServer.start(CONFIG)) {
            ServerPlayer ann = server.join("Ann");
            assertTrue(server.run("Ann /qfaction hero").contains("[to Ann] Faction: hero."));
            assertTrue(server.run("Ann /qmission start").contains("active 0/3 | defeat natural villains within 96 blocks of 0, 0 in minecraft:overworld"));
            // A command-summoned villain pays reputation but no mission credit.
            defeat(server, "Ann", "mhc:villan_mob", "2", "65", "2");
            // Three natural villains give exactly the three defeats the mission needs, so chat
            // shows 1/3, then 2/3, then completion.
            for (int i = 0; i < 3; i++) defeat(server, "Ann", "mhc:rengo_toga", String.valueOf(3 + i), "65", "2", "natural");
            String chat = String.join("\n", ann.chat);
            assertTrue(chat.contains("Mission progress 1/3") && chat.contains("Mission progress 2/3"), chat);
            // Four kills at the 40-point kill cap leave 40 of the 200-point window for the 50-point reward.
            assertTrue(chat.contains("Mission complete: +40 hero reputation"), chat);
            // Lifetime 200 is the 160 from four capped kills plus the 40 reward, which fills the
            // window.
            assertTrue(server.run("Ann /quirk reputation").contains("Hero reputation: lifetime 200, season 200, activity 5, rank #1"));
            assertTrue(server.run("Ann /qmission").contains("no active mission | next start in 1800s"));
        }
    }

    @Test
    void factionsPanelChoosesAFactionAndStartsAndCancelsAMission() {
        try (TestServer server = TestServer.start(CONFIG)) {
            server.join("Ann");
            // The ticks between steps let the panel act on each click before its text is read.
            server.run("Ann /qfaction", "tick", "click Choose villain", "tick");
            String screen = server.run("screen");
            assertTrue(screen.contains("Faction villain") && screen.contains("Faction choice: 3600s cooldown")
                    && screen.contains("Choose hero (inactive)") && screen.contains("Faction changed; scores preserved"), screen);
            server.run("tick 4", "click Start mission", "tick");
            screen = server.run("screen");
            // "Up to 50" is the mission reward before the window cap, which cut it to 40 in the
            // first test.
            assertTrue(screen.contains("Mission started.") && screen.contains("0/3 defeats; 599s left; up to 50 reputation"), screen);
            server.run("tick 4", "click Cancel mission", "tick");
            assertTrue(server.run("screen").contains("Mission ended; cooldown retained."));
            // Cancelling keeps the same 1800-second start cooldown that completion sets.
            assertTrue(server.run("Ann /qmission").contains("faction villain | no active mission | next start in 1800s"));
        }
    }

    @Test
    void newSeasonEndsRunningMissions() {
        try (TestServer server = TestServer.start(CONFIG)) {
            server.join("Ann");
            // A new season started by admin command must end Ann's running mission but keep her
            // start cooldown.
            server.run("Ann /qfaction hero", "Ann /qmission start", "/quirkadmin reputation season new confirm");
            assertTrue(server.run("Ann /qmission").contains("no active mission"));
            assertTrue(server.run("Ann /qmission start").contains("Mission cooldown:"));
        }
    }

    @Test
    void selfChosenFactionChangesAreRefusedWhenDisabledInCombatOrDuringTheSavedCooldown() {
        // Without CONFIG, faction choice stays off and a self-chosen change is refused.
        try (TestServer server = TestServer.start()) {
            server.join("Ann");
            assertTrue(server.run("Ann /qfaction hero").contains("Players cannot choose their own faction on this server."));
        }
        Path folder;
        try (TestServer server = TestServer.start(CONFIG)) {
            folder = server.folder;
            server.join("Ann");
            String villain = server.host.summon("summon", "mhc:villan_mob", "3", "65", "3").m_20148_().toString();
            // The villain hitting Ann for 1 puts her in combat, which blocks the change and leaves
            // her without a faction for missions.
            assertTrue(server.run("attack " + villain + " Ann 1", "Ann /qfaction hero").contains("Leave combat before changing faction."));
            assertTrue(server.run("Ann /qmission start").contains("Missions require hero or villain faction membership"));
            // After 101 ticks combat has lapsed, so the change succeeds and starts the 3600-second
            // cooldown.
            assertTrue(server.run("tick 101", "Ann /qfaction hero").contains("Faction: hero."));
            assertTrue(server.run("Ann /qfaction villain").contains("Faction change cooldown: 3600 seconds."));
            // An admin change keeps the player's own cooldown.
            server.run("/quirkadmin reputation faction Ann neutral");
            assertTrue(server.run("Ann /qfaction villain").contains("Faction change cooldown"));
        }
        // Reopening the same folder shows that the cooldown was saved with the world.
        try (TestServer server = TestServer.start(folder, CONFIG)) {
            server.join("Ann");
            assertTrue(server.run("Ann /qfaction villain").contains("Faction change cooldown"));
        }
    }

    @Test
    void missionFailsOnDeathAndDimensionChangeKeepingTheCooldown() {
        Path folder;
        try (TestServer server = TestServer.start(CONFIG)) {
            folder = server.folder;
            ServerPlayer ann = server.join("Ann");
            ServerPlayer bob = server.join("Bob");
            server.run("/quirkadmin reputation faction Ann hero", "/quirkadmin reputation faction Bob villain",
                    "Ann /qmission start", "Bob /qmission start");
            String hero = server.host.summon("summon", "mhc:pro_star", "3", "65", "3").m_20148_().toString();
            // A 1000 hit from the summoned pro hero kills Bob, and Ann's teleport to the nether is
            // her dimension change.
            server.run("attack " + hero + " Bob 1000", "tp Ann 0 65 0 the_nether");
            assertTrue(bob.chat.contains("[to Bob] Mission ended: death. Cooldown retained."), bob.chat.toString());
            assertTrue(ann.chat.contains("[to Ann] Mission ended: dimension changed. Cooldown retained."), ann.chat.toString());
            String inspect = server.run("/qmission inspect Ann");
            assertTrue(inspect.contains("[console] Missions: enabled | Ann | faction hero | no active mission") && !inspect.contains("[Start]"), inspect);
            // The console may inspect another player's missions, while Ann's own inspect command
            // gives no Missions line.
            assertFalse(server.run("Ann /qmission inspect Ann").contains("Missions:"));
        }
        try (TestServer server = TestServer.start(folder, CONFIG)) {
            server.join("Ann");
            String out = server.run("Ann /qmission start");
            // The full 1800 seconds remain after restart, so failure kept the cooldown and it was
            // saved.
            assertTrue(out.contains("Mission cooldown: 1800 seconds."), out);
        }
    }
}
