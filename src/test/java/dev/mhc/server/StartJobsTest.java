/*
 * Covers start-up and shutdown of the mod inside TestServer. Start registers the event subscriber
 * classes and the commands and writes out both config files. A bad config value throws from start
 * unless the addon is disabled, and close turns reputation off and drops per-server saved data.
 * registered parses a command name against the server's dispatcher and counts any matched node as
 * proof that the root command exists.
 */
package dev.mhc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhc.server.client.ClientEvents;
import dev.mhc.server.client.ClientRegistration;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;

/** Jobs 1-3: the mod is constructed and joined to the server start; a bad config value stops it; stop clears per-server state. */
class StartJobsTest {
    private static boolean registered(MinecraftServer server, String command) {
        return !server.m_129892_().m_82094_().parse(command, server.createCommandSourceStack()).getContext().getNodes().isEmpty();
    }

    @Test
    void startRegistersSubscribersCommandsAndWritesTheConfig() throws Exception {
        try (TestServer server = TestServer.start("[birth]", "historyLimit = 7")) {
            assertTrue(ModLoader.subscribers().containsAll(List.of(AfoLieutenants.class, ClaimProtection.class,
                    EncounterMissions.class, NpcFactions.class, NpcSpawns.class, WantedSystem.class,
                    ClientEvents.class, ClientRegistration.class)), ModLoader.subscribers().toString());
            for (String command : List.of("quirk", "quirkadmin", "afo", "qnpc", "qdiag", "qmission", "qwanted", "qclaims", "qfaction")) {
                // Each name is asserted on its own so a failure names the missing command.
                assertTrue(registered(server.host.server, command), command);
            }
            // The file is completed with every default, and the edited value is what the mod reads.
            String config = Files.readString(server.folder.resolve("config/mhc-server-control.toml"));
            assertTrue(config.contains("damageMultipliers = []") && config.contains("historyLimit = 7"), config);
            assertEquals(7, ServerConfig.HISTORY_LIMIT.get());
            assertTrue(ReputationSystem.enabled());
            // The separate client config file is created as well.
            assertTrue(Files.exists(server.folder.resolve("config/mhc-server-control-client.toml")));
        }
    }

    @Test
    void badConfigValueStopsTheStartOnlyWhileTheAddonIsEnabled() {
        // 11 is above the bound of 10, and the failure comes out of start as an
        // IllegalArgumentException.
        IllegalArgumentException failure = assertThrows(IllegalArgumentException.class,
                () -> TestServer.start("[combatBalance]", "damageMultipliers = [\"deku=11\"]"));
        assertTrue(failure.getMessage().startsWith("Combat multiplier must be finite and between 0 and 10"), failure.getMessage());
        // Disabled: validation is skipped, reputation still starts.
        try (TestServer server = TestServer.start("[general]", "enabled = false", "[combatBalance]", "damageMultipliers = [\"deku=11\"]")) {
            assertTrue(ReputationSystem.enabled());
            // With the addon disabled, commands answer with a disabled notice instead of acting.
            assertTrue(server.run("/quirk list").contains("MHC: Beyond is disabled."));
        }
    }

    @Test
    void stopClearsPerServerState() {
        // There is no try-with-resources here because the test must inspect state after close.
        TestServer server = TestServer.start();
        server.join("Alice");
        WantedSavedData wanted = WantedSavedData.get(server.host.server);
        assertTrue(ReputationSystem.enabled());
        server.close();
        assertFalse(ReputationSystem.enabled());
        // After stop, asking for the service of that server throws instead of returning old state.
        assertThrows(IllegalStateException.class, () -> ReputationSystem.service(server.host.server));
        // get returns a new WantedSavedData instance after stop, so the cached one was dropped.
        assertNotSame(wanted, WantedSavedData.get(server.host.server));
    }
}
