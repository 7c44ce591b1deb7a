/*
 * Runs servers on temporary folders and inspects the ownership save, player data files, ledger and
 * history to check that a quirk is rolled once and kept. Tests either reuse a folder across two
 * starts to show that state survives a restart, or plant files before start to test import and
 * read failure. The last test makes the save path unwritable to show that a failed write undoes
 * the change in the player, the ledger and the history.
 */
package dev.mhc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;

/** Jobs 2 and 4: the ownership save, the birth roll at login, offline import, unreadable and unwritable saves. */
class OwnershipJobsTest {
    /**
     * Ownership save location relative to the server folder; tests create, corrupt or block this
     * path.
     */
    private static final String SAVE = "world/data/mhc_server_control.dat";

    @Test
    void birthRollIsSavedAndKeptAcrossReconnectRestartAndDeletedPlayerData() throws Exception {
        Path folder = Files.createTempDirectory("mhc-ownership");
        String quirk;
        // quirkChance 1.0 makes the first join always roll a quirk, so the skill cannot be empty.
        try (TestServer server = TestServer.start(folder, "[birth]", "quirkChance = 1.0")) {
            String out = server.run("join Alice");
            quirk = MhcBridge.skill(server.host.player("Alice"));
            assertFalse(quirk.isEmpty());
            assertTrue(out.contains("[to Alice] [MHC] Your birth result: " + QuirkService.display(quirk)
                    + ". This result is saved; reconnecting will not reroll it."), out);
            assertTrue(Files.exists(folder.resolve(SAVE)));
            // Reconnecting in the same run prints no MHC message, so no second roll took place.
            out = server.run("leave Alice", "join Alice");
            assertFalse(out.contains("[MHC]"), out);
        }
        try (TestServer server = TestServer.start(folder)) {
            String out = server.run("join Alice");
            assertFalse(out.contains("[MHC]"), out);
            assertEquals(quirk, MhcBridge.skill(server.host.player("Alice")));
            // Deleting the player file does not reset the birth result.
            server.run("leave Alice");
            // Deletes every player data file so Alice rejoins with no player data; the ledger in
            // the save still restores her quirk.
            try (var files = Files.list(folder.resolve("world/playerdata"))) {
                for (Path file : files.toList()) Files.delete(file);
            }
            out = server.run("join Alice");
            assertTrue(out.contains("Restored your saved quirk: " + QuirkService.display(quirk)), out);
            assertEquals(quirk, MhcBridge.skill(server.host.player("Alice")));
            // Only the birth roll is in the history, so restoring adds no event.
            assertEquals(1, MhcServerControl.service(server.host.server).history().events().size());
        }
    }

    @Test
    void unreadableSaveStopsTheStart() throws Exception {
        Path folder = Files.createTempDirectory("mhc-ownership");
        Files.createDirectories(folder.resolve(SAVE).getParent());
        Files.writeString(folder.resolve(SAVE), "not a save");
        // The bad save makes start throw, and the message names the absolute path of the file to
        // restore.
        IllegalStateException failure = assertThrows(IllegalStateException.class, () -> TestServer.start(folder));
        assertEquals("Cannot read MHC ownership save. Restore a backup: " + folder.toAbsolutePath().resolve(SAVE), failure.getMessage());
    }

    @Test
    void offlineOwnersAreImportedBeforeAnyoneRolls() throws Exception {
        Path folder = Files.createTempDirectory("mhc-ownership");
        UUID owner = UUID.randomUUID();
        CompoundTag stats = new CompoundTag();
        stats.m_128359_("MHC_Skill", "todoroki");
        stats.m_128379_("MHC_Join", true);
        CompoundTag caps = new CompoundTag();
        caps.m_128365_("mhc:entity_stats", stats);
        CompoundTag root = new CompoundTag();
        root.m_128365_("ForgeCaps", caps);
        Files.createDirectories(folder.resolve("world/playerdata"));
        NbtIo.m_128944_(root, folder.resolve("world/playerdata/" + owner + ".dat").toFile());
        try (TestServer server = TestServer.start(folder)) {
            assertEquals("todoroki", MhcServerControl.service(server.host.server).ledger().find(owner).orElseThrow().quirk());
            String out = server.run("/quirkadmin history");
            assertTrue(out.contains("IMPORT_OFFLINE"), out);
        }
    }

    @Test
    void failedSaveWriteRollsTheChangeBack() throws Exception {
        try (TestServer server = TestServer.start()) {
            server.join("Alice");
            String before = MhcBridge.skill(server.host.player("Alice"));
            // A non-empty folder where the save file goes makes the write fail.
            Path save = server.folder.resolve(SAVE);
            Files.delete(save);
            Files.createDirectories(save.resolve("block"));
            // Picks a quirk different from the current one so that the set is a real change.
            String out = server.run("/quirkadmin set Alice " + (before.equals("todoroki") ? "bakugo" : "todoroki"));
            assertFalse(out.contains("Set Alice"), out);
            assertEquals(before, MhcBridge.skill(server.host.player("Alice")));
            QuirkService service = MhcServerControl.service(server.host.server);
            assertEquals(before, service.ledger().find(server.host.player("Alice").m_20148_()).orElseThrow().quirk());
            // The history still holds one event, so the failed set recorded nothing.
            assertEquals(1, service.history().events().size());
            Files.delete(save.resolve("block"));
            Files.delete(save);
        }
    }
}
