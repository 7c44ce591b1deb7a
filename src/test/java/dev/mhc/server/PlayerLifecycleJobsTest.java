/*
 * Checks that the ownership ledger wins over the player's stored skill: after the skill is set to
 * deku directly, a respawn, a nether teleport and a tick each bring back allforone. Two tests turn
 * enforcePrimaryOwnership off, once in config at start and once at runtime, to show that the tick
 * restore and the SetQuirk block apply only while it is on.
 */
package dev.mhc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kujira.mhc.variable.CapabilityRegistry;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Jobs 5 and 8: the saved quirk comes back after respawn, dimension change and each tick; the native SetQuirk is blocked. */
class PlayerLifecycleJobsTest {
    /**
     * Reads the named player's current skill string.
     */
    private static String quirk(TestServer server, String name) {
        return MhcBridge.skill(server.host.player(name));
    }

    @Test
    void savedQuirkIsRestoredAfterRespawnDimensionChangeAndTick() {
        try (TestServer server = TestServer.start()) {
            server.join("Alice");
            // An AFO grant stamps a journal revision on the player; the clone must carry it or restore refuses.
            server.run("/quirkadmin set Alice allforone", "/afo grant Alice kirishima");
            // The revision must come through the respawn unchanged, or the restore reports a
            // mismatch.
            long revision = AfoSnapshots.revision(server.host.player("Alice"));
            assertTrue(revision > 0);

            CapabilityRegistry.get(server.host.player("Alice")).setSkill("deku");
            String out = server.run("respawn Alice");
            assertFalse(out.contains("mismatch"), out);
            assertEquals("allforone", quirk(server, "Alice"));
            assertEquals(revision, AfoSnapshots.revision(server.host.player("Alice")));

            CapabilityRegistry.get(server.host.player("Alice")).setSkill("deku");
            server.run("tp Alice 5 70 5 the_nether");
            assertEquals("allforone", quirk(server, "Alice"));

            CapabilityRegistry.get(server.host.player("Alice")).setSkill("deku");
            server.run("tick");
            assertEquals("allforone", quirk(server, "Alice"));
        }
    }

    @Test
    void tickLeavesANativeChangeWhenOwnershipIsNotEnforced() {
        try (TestServer server = TestServer.start("[general]", "enabled = true", "enforcePrimaryOwnership = false")) {
            server.join("Bob");
            CapabilityRegistry.get(server.host.player("Bob")).setSkill("deku");
            // With enforcement off, 20 ticks leave the direct change to deku in place.
            server.run("tick 20");
            assertEquals("deku", quirk(server, "Bob"));
        }
    }

    @Test
    void nativeSetQuirkIsBlockedOnlyWhileOwnershipIsEnforced() {
        try (TestServer server = TestServer.start()) {
            ServerPlayer alice = server.join("Alice");
            // Alice is made an operator so that her own SetQuirk is refused by the ownership rule
            // rather than by permission; both her attempt and the console's are refused.
            String out = server.run("op Alice", "/quirkadmin set Alice allforone", "/mhc SetQuirk Alice deku", "Alice /mhc SetQuirk Alice deku");
            assertTrue(out.contains("[console] Use /quirkadmin set or clear while MHC: Beyond owns assignments."), out);
            assertTrue(alice.chat.stream().anyMatch(line -> line.contains("Use /quirkadmin set")), alice.chat.toString());
            assertEquals("allforone", quirk(server, "Alice"));

            // The setting is read when the command runs, so turning it off mid-run lets the
            // console change go through.
            ServerConfig.ENFORCE_PRIMARY_OWNERSHIP.set(false);
            server.run("/mhc SetQuirk Alice deku");
            assertEquals("deku", quirk(server, "Alice"));
        }
    }
}
