/*
 * Checks reputation scoring, the player and admin reputation commands, and the dedicated save file
 * through TestServer. kill summons an NPC of the given type at 3, 65, 2 and lands each hit by
 * putting the NPC's UUID after the attacker name in an attack line, then returns everything
 * printed. Scores are kept per faction board with lifetime and season totals, a shared per-window
 * cap, an audit log and a leaderboard. The last test makes writes fail and reads fail, to see a
 * failed write roll back and disconnect the joining player, and an unreadable save stop the start.
 */
package dev.mhc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kujira.mhc.variable.CapabilityRegistry;
import com.kujira.mhc.variable.entity.IPlayerData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Jobs 22-24: reputation for defeating classified NPCs, the player and admin reputation commands, the dedicated save. */
class ReputationJobsTest {
    /**
     * The path is relative to the server folder. The same path with .tmp added is where a write
     * stages its temporary file.
     */
    private static final String SAVE = "world/data/mhc_server_control_reputation.dat";

    private static String kill(TestServer server, String type, String... hits) {
        String id = server.host.summon("summon", type, "3", "65", "2").m_20148_().toString();
        StringBuilder out = new StringBuilder();
        // For example, the hit "Ann 10" becomes "attack Ann <uuid> 10".
        for (String hit : hits) out.append(server.run("attack " + hit.replace(" ", " " + id + " ")));
        return out.toString();
    }

    @Test
    void defeatSplitsPointsByDamageWithinTheCapsProjectsTheHeroChartAndIsSaved() {
        Path folder;
        // The config is kept in an array so the restart below uses the same settings on the same
        // folder.
        String[] config = {"[reputation]", "maxPointsPerWindow = 150"};
        try (TestServer server = TestServer.start(config)) {
            folder = server.folder;
            ServerPlayer ann = server.join("Ann");
            server.join("Bob");
            // Ann joins the hero faction before any kill, which is what projects her hero points
            // onto the chart checked below.
            server.run("/quirkadmin reputation faction Ann hero");
            // A 40-health level-45 villain: pool min(100, 40 * 10); Bob's 25 clipped damage earns 63, Ann's 15 the rest.
            kill(server, "mhc:rengo_dabi", "Ann 10", "Bob 10", "Ann 5", "Bob 1000");
            // Toga falls to Ann alone and pays her 100, taking her from 37 to 137, so her window
            // now holds 137 of 150.
            kill(server, "mhc:rengo_toga", "Ann 1000");
            // The 150-point window is shared by both boards: a hero NPC then pays 13 notoriety, a further villain nothing.
            kill(server, "mhc:student_bakugo", "Ann 1000");
            // The window is full, so this villain pays 0, but the audit still records the defeat
            // with a 0 score.
            kill(server, "mhc:villan_doro", "Ann 1000");
            String audit = server.run("/quirkadmin reputation audit");
            assertTrue(audit.contains("Bob hero reputation: 0 -> 63") && audit.contains("Ann hero reputation: 0 -> 37")
                    && audit.contains("Ann hero reputation: 37 -> 137 this season (+100)")
                    && audit.contains("Ann villain notoriety: 0 -> 13 this season (+13)")
                    && audit.contains("NPC_VILLAIN_DEFEATED | by server | 0 score"), audit);
            IPlayerData chart = CapabilityRegistry.playerget(ann);
            // getChart reports 1, and getChart_Exp equals Ann's 137 hero points.
            assertEquals(1, chart.getChart());
            assertEquals(137f, chart.getChart_Exp());
        }
        // A restart on the same folder must read the saved scores back from the save file.
        try (TestServer server = TestServer.start(folder, config)) {
            server.join("Ann");
            assertTrue(server.run("Ann /quirk reputation").contains("Hero reputation: lifetime 137, season 137, activity 2, rank #1"));
        }
    }

    @Test
    void playerReputationStatusAndLeaderboardPages() {
        try (TestServer server = TestServer.start()) {
            server.join("Ann");
            server.join("Bob");
            // Bob's 70 outranks Ann's 40 on the villain board.
            server.run("/quirkadmin reputation faction Ann villain", "/quirkadmin reputation faction Bob villain",
                    "/quirkadmin reputation set Ann villain 40", "/quirkadmin reputation set Bob villain 70");
            String status = server.run("Ann /quirk reputation status");
            assertTrue(status.contains("[to Ann] Ann | faction=villain | season=1 | eligible=true")
                    && status.contains("Villain notoriety: lifetime 40, season 40, activity 1, rank #2"), status);
            String board = server.run("Ann /quirk reputation leaderboard villain");
            assertTrue(board.contains("page 1/1 | 2 eligible") && board.indexOf("#1 Bob") < board.indexOf("#2 Ann"), board);
            // No one has hero points, so the hero board has no qualifying player.
            assertTrue(server.run("Ann /quirk reputation leaderboard hero").contains("No player currently qualifies"));
            // Two entries fit on one page, so asking for page 2 is refused.
            assertTrue(server.run("Ann /quirk reputation leaderboard villain 2").contains("[to Ann] Leaderboard has 1 page(s)."));
            // Run from the console, the command has no player to report on.
            assertTrue(server.run("/quirk reputation").contains("A player is required"));
        }
    }

    @Test
    void adminReputationCommands() {
        try (TestServer server = TestServer.start()) {
            ServerPlayer ann = server.join("Ann");
            // Trace: set to 30, then adjust by -10, gives 20. A villain adjustment of -1 from 0
            // would go negative and is refused, then +9 gives 9. The leaderboard runs before
            // eligible false, so Ann is ranked there and unranked in the inspect that follows.
            String out = server.run("/quirkadmin reputation faction Ann hero", "/quirkadmin reputation set Ann hero 30",
                    "/quirkadmin reputation adjust Ann hero -10", "/quirkadmin reputation adjust Ann villain -1",
                    "/quirkadmin reputation adjust Ann villain 9", "/quirkadmin reputation leaderboard hero",
                    "/quirkadmin reputation eligible Ann false", "/quirkadmin reputation inspect Ann");
            assertTrue(out.contains("Adjusted Ann's hero reputation by -10.") && out.contains("Score adjustment would make a score negative.")
                    && out.contains("#1 Ann (" + ann.m_20148_() + ") | season 20 | lifetime 20")
                    && out.contains("Ann | faction=hero | season=1 | eligible=false") && out.contains("Hero reputation: lifetime 20, season 20, activity 1, unranked"), out);
            // Resetting hero and then setting 5 leaves hero at 5, while villain keeps its 9.
            // season without new only reports the season and asks for confirmation.
            out = server.run("/quirkadmin reputation reset Ann hero", "/quirkadmin reputation set Ann hero 5", "/quirkadmin reputation season",
                    "/quirkadmin reputation season new", "/quirkadmin reputation inspectuuid " + ann.m_20148_());
            assertTrue(out.contains("Current reputation season: 1.") && out.contains("Confirm with /quirkadmin reputation season new confirm.")
                    && out.contains("| hero=5 lifetime/5 season | villain=9 lifetime/9 season"), out);
            // Confirming starts season 2. A reset with no faction then clears both boards,
            // lifetime totals included.
            out = server.run("/quirkadmin reputation season new confirm", "/quirkadmin reputation reset Ann",
                    "/quirkadmin reputation inspectuuid " + ann.m_20148_(), "/quirkadmin reputation audit");
            assertTrue(out.contains("Started reputation season 2.") && out.contains("| hero=0 lifetime/0 season | villain=0 lifetime/0 season"), out);
            // Newest first; each admin change names its actor and the reason the service chose.
            assertTrue(out.contains("ADMIN_RESET_VILLAIN | by Server") && out.indexOf("ADMIN_NEW_SEASON_2") > out.indexOf("ADMIN_RESET_HERO")
                    && out.contains("ADMIN_SET_HERO") && out.contains("ADMIN_ADJUST_VILLAIN") && out.contains("ADMIN_INELIGIBLE:" + ann.m_20148_()), out);
            // A UUID with no record is reported as unknown.
            assertTrue(server.run("/quirkadmin reputation inspectuuid 00000000-0000-0000-0000-000000000001").contains("Unknown reputation UUID"));
            // A non-operator cannot reach the admin reputation commands.
            assertTrue(server.run("Ann /quirkadmin reputation inspect Ann").contains("Unknown or incomplete command"));
        }
    }

    @Test
    void anUnreadableSaveStopsTheStartAndAFailedWriteRollsBackAndDisconnects() throws Exception {
        Path folder;
        try (TestServer server = TestServer.start()) {
            folder = server.folder;
            server.join("Ann");
            // A non-empty directory where the temporary file goes makes every write fail.
            Files.createDirectories(folder.resolve(SAVE + ".tmp/block"));
            // Cat's join and the tick run into the failing write, so Cat is disconnected and no
            // record for Cat remains.
            String out = server.run("join Cat", "tick");
            assertTrue(out.contains("[disconnect Cat] MHC reputation synchronization failed"), out);
            // This is the offline-mode UUID built from the name, the same way the server builds it
            // for offline players.
            String uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Cat".getBytes(StandardCharsets.UTF_8)).toString();
            assertTrue(server.run("/quirkadmin reputation inspectuuid " + uuid).contains("Unknown reputation UUID"));
            assertTrue(server.run("/quirkadmin reputation set Ann hero 5").contains("Cannot write MHC reputation save"));
            // The failed set is rolled back, so Ann's hero score stays at 0.
            assertTrue(server.run("/quirkadmin reputation inspect Ann").contains("Hero reputation: lifetime 0"));
        }
        // After the server has closed, the save is overwritten with text that is not a valid save,
        // so the next start on this folder must throw.
        Files.writeString(folder.resolve(SAVE), "not a reputation save");
        RuntimeException failure = assertThrows(RuntimeException.class, () -> TestServer.start(folder));
        // The message may be on the exception or on its cause. String.valueOf keeps a null message
        // or a null cause from throwing here.
        assertTrue(String.valueOf(failure.getMessage()).contains("Cannot read MHC reputation save")
                || String.valueOf(failure.getCause()).contains("Cannot read MHC reputation save"), failure.toString());
    }
}
