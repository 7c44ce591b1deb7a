/*
 * Runs the admin stock grant, the All For One journal with its history, preview and recovery
 * commands, and /qdiag with its export, all as command lines on a TestServer. Each successful
 * grant or recovery adds a numbered journal entry, and later commands refer to those numbers, so
 * the order of commands in each test matters. One test starts a second server on the same folder
 * to show the journal persists.
 */
package dev.mhc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Jobs 17 (admin stock grant, AFO journal and recovery) and 21 (/qdiag and its export). */
class AfoJournalJobsTest {
    @Test
    void grantsAreJournalledAndTheLatestRecovers() {
        try (TestServer s = TestServer.start()) {
            var alice = s.join("Alice");
            s.run("/quirkadmin set Alice allforone");
            // The first grant adds 2 copies with the reason "event prize" as entry #1. The second
            // uses the admin alias with the default count of 1 as entry #2.
            String out = s.run("/afo grant Alice iida 2 event prize", "/quirkadmin afogrant Alice todoroki");
            assertTrue(out.contains("Granted 2 stored iida copies to Alice (0 -> 2). Primary remains All For One. AFO journal #1."), out);
            assertTrue(out.contains("Granted 1 stored todoroki copy to Alice (0 -> 1)."), out);
            assertEquals(Map.of("iida", 2, "todoroki", 1), AfoStock.owned(alice));

            out = s.run("/quirkadmin afo historyuuid " + alice.m_20148_());
            assertTrue(out.contains("page 1/1, 2 retained operation(s)"), out);
            // Entry #1 cannot be undone because entry #2 later changed the same player's
            // ownership.
            assertTrue(out.contains("ADMIN_AFO_STOCK_GRANT: event prize | Server | undo blocked: Later ownership operation"), out);
            assertTrue(out.contains("stock {iida=2} -> {iida=2, todoroki=1}"), out);

            out = s.run("/quirkadmin afo recoverpreview 2", "/quirkadmin afo recover 2");
            assertTrue(out.contains("AFO recovery preview #2: 1 participant(s) passed"), out);
            // The preview shows the state before #2: primary All For One with only the iida
            // copies.
            assertTrue(out.contains("restore primary All For One, stock {iida=2}"), out);
            assertEquals(Map.of("iida", 2, "todoroki", 1), AfoStock.owned(alice), "recover without confirm only previews");

            // Confirmed recovery restores that state and is itself journalled as entry #3.
            out = s.run("/quirkadmin afo recover 2 confirm", "/quirkadmin afo history");
            assertTrue(out.contains("Recovered every participant in AFO transaction #2."), out);
            assertTrue(out.contains("#3 | ") && out.contains("AFO_RECOVERY_OF_2_JOURNAL_3"), out);
            assertEquals(Map.of("iida", 2), AfoStock.owned(alice));
        }
    }

    @Test
    void grantAndRecoveryRefusals() throws Exception {
        Path folder = Files.createTempDirectory("mhc-journal");
        try (TestServer s = TestServer.start(folder)) {
            s.join("Alice");
            s.join("Bob");
            s.run("/quirkadmin set Alice allforone", "/quirkadmin set Bob iida");
            // Only the last two grants succeed: Bob lacks All For One, allforone cannot be stocked
            // and the unknown id is rejected. iida x3 becomes entry #1 and the plain iida grant
            // entry #2.
            String out = s.run("/afo grant Bob todoroki", "/afo grant Alice allforone", "/afo grant Alice nosuchquirk",
                    "/afo grant Alice iida 3", "/afo grant Alice iida");
            assertTrue(out.contains("The target must have All For One as their primary quirk."), out);
            assertTrue(out.contains("Choose a recognized non-All-For-One quirk."), out);
            assertTrue(out.contains("Unknown quirk ID. Use /quirk list."), out);
            assertTrue(out.contains("AFO journal #2."), out);
            // A non-operator player does not reach the grant branch at all.
            assertFalse(s.run("Bob /quirkadmin afogrant Alice iida").contains("Granted"));
            // An older event is blocked by the later one; an offline participant blocks recovery.
            assertTrue(s.run("/quirkadmin afo recover 1 confirm").contains("AFO recovery refused: Later ownership operation"));
            s.run("leave Alice");
            // Once Alice is offline, recovery of #2 is refused for her.
            assertTrue(s.run("/quirkadmin afo recover 2 confirm").contains("Participant must be alive and online/loaded: Alice"));
            // Page 2 is asked for, but both entries fit on one page.
            assertTrue(s.run("/quirkadmin afo history 2").contains("AFO history has 1 page(s)."));
        }
        // The journal is saved with the world and still recovers after a restart.
        try (TestServer s = TestServer.start(folder)) {
            var alice = s.join("Alice");
            assertTrue(s.run("/quirkadmin afo history").contains("2 retained operation(s)"));
            assertTrue(s.run("/quirkadmin afo recover 2 confirm").contains("Recovered every participant in AFO transaction #2."));
            // Recovery of #2 restores iida x3, the count before the second grant, showing the
            // saved journal was reloaded.
            assertEquals(Map.of("iida", 3), AfoStock.owned(alice));
        }
    }

    @Test
    void qdiagShowsAndExportsWithoutIdentities() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.join("Alice");
            var bob = s.join("Bob");
            s.run("/quirkadmin set Alice allforone", "/afo grant Alice iida");
            String out = s.run("/qdiag Alice");
            assertTrue(out.contains("MHC: Beyond 1.0.0 | Alice | primary All For One, active mode All For One, level 0."), out);
            assertTrue(out.contains("Collected: 1 distinct quirks."), out);
            assertTrue(out.contains("Birth settings:"), out);
            // Bob is not an operator, so the command is not even recognised for him.
            assertTrue(s.run("Bob /qdiag").contains("Unknown or incomplete command"), "level 2 is required");

            // The second export is refused within 60 seconds even though it targets a different
            // player, so exactly one file is written.
            out = s.run("/qdiag export Alice", "/qdiag export Bob");
            assertTrue(out.contains("Wait 60 seconds before another diagnostic export."), out);
            List<Path> files;
            try (Stream<Path> listed = Files.list(s.folder.resolve("logs/mhc-server-control"))) {
                files = listed.toList();
            }
            assertEquals(1, files.size());
            String json = Files.readString(files.get(0));
            assertTrue(json.contains("\"primary\": \"allforone\"") && json.contains("\"distinctStockCount\": 1"), json);
            // The export file holds neither the player name nor the first eight characters of
            // Bob's UUID.
            assertFalse(json.contains("Alice") || json.contains(bob.m_20148_().toString().substring(0, 8)), json);
            assertTrue(out.contains("Diagnostic exported to logs/mhc-server-control/" + files.get(0).getFileName()), out);
            // Each requester has its own rate limit.
            s.run("op Bob");
            assertTrue(s.run("Bob /qdiag export").contains("Diagnostic exported"));
        }
    }
}
