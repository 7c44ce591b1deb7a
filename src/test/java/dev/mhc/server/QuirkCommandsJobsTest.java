/*
 * Drives the quirk commands through TestServer console lines, where a line that starts with a
 * player name is sent by that player and a bare command runs as the console. Each printed line is
 * prefixed with its recipient. quirk reads a player's primary quirk through MhcBridge, with an
 * empty string meaning quirkless, so a test can check state after each command. ofaPair sets up
 * the One For All transfer case, and the other tests cover offers, admin set, clear, history and
 * recovery, offline and random grants, the AFO view and the operator check.
 */
package dev.mhc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Jobs 6 and 7: /quirk, /quirkadmin and /afo as players and the console type them. */
class QuirkCommandsJobsTest {
    private static String quirk(TestServer server, String name) {
        // An empty string means the player is quirkless.
        return MhcBridge.skill(server.host.player(name));
    }

    /** Alice owns One For All (Deku), Bob is quirkless, both at the spawn point. */
    private static void ofaPair(TestServer server) {
        server.join("Alice");
        server.join("Bob");
        // Clearing Bob first makes sure the receiver starts quirkless, whatever the config allowed
        // at birth.
        server.run("/quirkadmin clear Bob", "/quirkadmin set Alice deku");
    }

    @Test
    void quirkListShowsTheCatalogWithDisplayNames() {
        try (TestServer server = TestServer.start()) {
            server.join("Alice");
            String out = server.run("Alice /quirk list");
            // The count in the header comes from the catalog itself, so the check holds however
            // many quirks exist.
            assertTrue(out.contains("[to Alice] MHC quirk IDs (" + MhcBridge.catalog().size() + "): "), out);
            assertTrue(out.contains("deku (One For All (Deku))") && out.contains("todoroki"), out);
        }
    }

    @Test
    void offerThenAcceptTransfersOneForAllWithinRange() {
        try (TestServer server = TestServer.start()) {
            ofaPair(server);
            server.run("tp Bob 100 65 100");
            // At 100, 100 Bob is far beyond the 8-block offer range, so the offer is refused and
            // the message states the range.
            assertTrue(server.run("Alice /quirk offer Bob").contains("within 8.0 blocks"));
            server.run("tp Bob 2 65 2");
            // Offer and accept run in one call so their output is collected together.
            String out = server.run("Alice /quirk offer Bob", "Bob /quirk accept Alice");
            assertTrue(out.contains("[to Bob] [MHC] Alice offers you One For All (Deku)."), out);
            assertTrue(out.contains("[to Alice] [MHC] You passed on One For All and are now quirkless."), out);
            assertEquals("", quirk(server, "Alice"));
            assertEquals("deku", quirk(server, "Bob"));
            // The transfer shows up in the ownership history as OFA_TRANSFER.
            assertTrue(server.run("/quirkadmin history 1").contains("OFA_TRANSFER"));
        }
    }

    @Test
    void offersEndByDeclineCancelAndTimeout() throws InterruptedException {
        // A 1-second offer timeout lets the expiry case run in real time.
        try (TestServer server = TestServer.start("[oneForAllTransfer]", "offerTimeoutSeconds = 1")) {
            ofaPair(server);
            String refused = "[to Bob] No unexpired offer from that player.";
            // After a decline, and after the offerer cancels, Bob's accept finds no offer and gets
            // the same refusal.
            assertTrue(server.run("Alice /quirk offer Bob", "Bob /quirk decline", "Bob /quirk accept Alice").contains(refused));
            assertTrue(server.run("Alice /quirk offer Bob", "Alice /quirk cancel", "Bob /quirk accept Alice").contains(refused));
            server.run("Alice /quirk offer Bob");
            // Sleeping 1.1 seconds passes the 1-second timeout, and the tick line runs before Bob
            // tries to accept.
            Thread.sleep(1_100);
            assertTrue(server.run("tick", "Bob /quirk accept Alice").contains(refused));
            // None of the three offers was accepted, so Alice still holds deku.
            assertEquals("deku", quirk(server, "Alice"));
        }
    }

    @Test
    void adminSetThenClear() {
        try (TestServer server = TestServer.start()) {
            server.join("Alice");
            server.run("/quirkadmin clear Alice");
            String out = server.run("/quirkadmin set Alice todoroki");
            // A set tells both the target and the console that sent it.
            assertTrue(out.contains("[to Alice] [MHC] Your quirk is now todoroki.")
                    && out.contains("[console] Set Alice's primary quirk to todoroki."), out);
            assertEquals("todoroki", quirk(server, "Alice"));
            // An unknown id is refused with a pointer to /quirk list.
            assertTrue(server.run("/quirkadmin set Alice nothing").contains("Unknown quirk ID. Use /quirk list."));
            assertTrue(server.run("/quirkadmin clear Alice").contains("Cleared Alice's primary quirk."));
            assertEquals("", quirk(server, "Alice"));
        }
    }

    @Test
    void historyThenRecoverOfAnAdminSet() {
        try (TestServer server = TestServer.start()) {
            server.join("Alice");
            server.run("/quirkadmin clear Alice", "/quirkadmin set Alice todoroki");
            String out = server.run("/quirkadmin history");
            assertTrue(out.contains("Ownership history: page 1/1, 3 retained event(s).") && out.contains("| ADMIN_SET | Server")
                    && out.contains("Alice (" + server.host.player("Alice").m_20148_() + "): Quirkless -> todoroki"), out);
            // Event 2 cannot be recovered because event 3 later touches the same player.
            assertTrue(server.run("/quirkadmin recover 2 confirm").contains("A participant has a later ownership event: 3"));
            assertTrue(server.run("/quirkadmin recover 3").contains("Alice (" + server.host.player("Alice").m_20148_() + "): restore Quirkless."));
            assertEquals("todoroki", quirk(server, "Alice"));
            // With confirm, the earlier Quirkless state comes back and a RECOVERY_OF_3 event is
            // recorded.
            assertTrue(server.run("/quirkadmin recover 3 confirm").contains("Recovered ownership event #3."));
            assertEquals("", quirk(server, "Alice"));
            assertTrue(server.run("/quirkadmin history").contains("| RECOVERY_OF_3 | Server"));
        }
    }

    @Test
    void otherAdminLeavesReachTheService() {
        try (TestServer server = TestServer.start()) {
            server.join("Alice");
            // Carol's UUID is kept so she can still be cleared after leaving, through the offline
            // command.
            UUID carol = server.join("Carol").m_20148_();
            server.run("leave Carol");
            assertTrue(server.run("/quirkadmin clearoffline " + carol).contains("Cleared the primary quirk recorded for " + carol));
            // The ledger record for Carol now holds an empty quirk. orElseThrow fails the test if
            // no record exists.
            assertEquals("", MhcServerControl.service(server.host.server).ledger().find(carol).orElseThrow().quirk());
            assertTrue(server.run("/quirkadmin birthroll Alice").contains("Rerolled Alice's birth result: "));
            // The expected text is built from whatever random quirk Alice received.
            assertTrue(server.run("/quirkadmin random Alice").contains("Granted Alice a random quirk: " + QuirkService.display(quirk(server, "Alice"))));
            // After the reroll, birth reports that a saved result already exists.
            assertTrue(server.run("/quirkadmin birth Alice").contains("A saved result exists"));
            // Alice is the only player holding a quirk here, so her quirk's family counts 1.
            assertTrue(server.run("/quirkadmin owners").contains("Quirk owners by family: " + dev.mhc.server.core.AssignmentLedger.family(quirk(server, "Alice")) + "=1"));
            String out = server.run("/quirkadmin historyuuid " + carol);
            // Carol's history holds 2 events and leaves out Alice's random grant, so the lookup is
            // filtered by UUID.
            assertTrue(out.contains("2 retained event(s)") && out.contains("ADMIN_CLEAR_OFFLINE") && !out.contains("ADMIN_RANDOM"), out);
        }
    }

    @Test
    void afoIsReachableFromChatApartFromTheAdminJournal() {
        try (TestServer server = TestServer.start()) {
            server.join("Alice");
            server.run("/quirkadmin set Alice allforone");
            // A player who holds allforone gets the AFO line with its menu link in chat.
            assertTrue(server.run("Alice /afo").contains("[to Alice] All For One [Open collection] [-> /afo menu]"));
            // The AFO stock journal is a separate admin view from the ownership history.
            assertTrue(server.run("/quirkadmin afo history").contains("AFO stock journal: page 1/1"));
        }
    }

    @Test
    void nonOperatorIsRefusedQuirkadmin() {
        try (TestServer server = TestServer.start("[birth]", "quirkChance = 1.0")) {
            server.join("Alice");
            String out = server.run("Alice /quirkadmin owners");
            // A non-operator sees quirkadmin as an unknown command, and no owner list is printed.
            assertTrue(out.contains("[to Alice] Unknown or incomplete command") && !out.contains("Quirk owners"), out);
            // Once Alice is made an operator, the same line succeeds.
            assertTrue(server.run("op Alice", "Alice /quirkadmin owners").contains("[to Alice] Quirk owners by family: "));
        }
    }
}
