/*
 * Exercises combat and terrain protection end to end: each test starts a TestServer with a few
 * config lines, drives it through console lines and direct calls into Main, CombatBalance and
 * TerrainProtection, and checks the returned decisions or the printed output. Safe areas and area
 * rules are pipe-separated strings giving an id, a dimension, a mode and two corners as x, y, z
 * triples. Start refuses a bad area mode or an out-of-range multiplier by throwing. Each server is
 * closed by try-with-resources before the next test starts its own.
 */
package dev.mhc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kujira.mhc.variable.CapabilityRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Job 29 (combat multipliers, terrain protection) and the claim and safe-area part of job 27. */
class ProtectionJobsTest {
    @Test
    void claimSafeAreasCancelHitsAndQclaimsReportsTheAdapter() {
        // Setting quirkChance to 1.0 replaces the 0.0 that TestServer otherwise prepends. The bank
        // area spans x and z from 190 to 210 and y from 0 to 200 in the overworld, in protect
        // mode.
        try (TestServer server = TestServer.start("[birth]", "quirkChance = 1.0", "[claimProtection]",
                "safeAreas = [\"bank|minecraft:overworld|protect|190|0|190|210|200|210\"]")) {
            ServerPlayer alice = server.join("Alice");
            ServerPlayer bob = server.join("Bob");
            server.run("tp Alice 200 65 200", "tp Bob 201 65 200");
            // Alice at 200 and Bob at 201 both stand inside the bank area, so the 2-damage hit is
            // refused and attack returns false.
            assertFalse(Main.attack(alice, bob, 2));
            server.run("tp Alice 0 65 0", "tp Bob 1 65 0");
            // At the origin both players are outside the only configured safe area, so the same
            // hit goes through.
            assertTrue(Main.attack(alice, bob, 2));
            // The console gets a status line saying protection is on and the optional claim
            // adapter is absent.
            assertTrue(server.run("/qclaims").contains("[console] Protection: true | FTB Chunks absent (optional; normal standalone operation)"));
            // A player without operator rights sees qclaims as an unknown command, not as a
            // permission refusal.
            assertTrue(server.run("Alice /qclaims").contains("Unknown or incomplete command"));
        }
    }

    @Test
    void badSafeAreasAndOutOfBoundsMultipliersStopTheStart() {
        // The mode allow is rejected for a safe area, and the failure comes out of start as an
        // exception. The close call runs only if start unexpectedly returns.
        RuntimeException area = assertThrows(RuntimeException.class, () -> TestServer.start("[claimProtection]",
                "safeAreas = [\"bank|minecraft:overworld|allow|0|0|0|1|1|1\"]").close());
        assertTrue(area.getMessage().contains("Claim protection safeAreas must use protect"), area.getMessage());
        // 10.5 is above the upper bound of 10 for a damage multiplier.
        RuntimeException bound = assertThrows(RuntimeException.class, () -> TestServer.start("[combatBalance]",
                "damageMultipliers = [\"bakugo=10.5\"]").close());
        assertTrue(bound.getMessage().contains("between 0 and 10"), bound.getMessage());
    }

    @Test
    void multipliersScalePlayerMovesAndNpcsOnlyWhenEnabled() {
        // bakugo damage is doubled and its cooldowns halved. NPCs stay unscaled until BALANCE_NPCS
        // is set further down.
        try (TestServer server = TestServer.start("[combatBalance]", "damageMultipliers = [\"bakugo=2.0\"]",
                "cooldownMultipliers = [\"bakugo=0.5\"]")) {
            ServerPlayer alice = server.join("Alice");
            server.run("/quirkadmin set Alice bakugo");
            // As the SkillMath damage and SkillCD hooks call it.
            assertEquals(10f, CombatBalance.damage(alice, 5f));
            // A base cooldown of 100 times 0.5 gives 50, and a zero cooldown stays zero.
            assertEquals(50, CombatBalance.cooldown(alice, "bakugo_2", 100));
            assertEquals(0, CombatBalance.cooldown(alice, "bakugo_2", 0));
            LivingEntity npc = (LivingEntity) server.host.summon("summon", "mhc:villan_mob", "3", "65", "3");
            CapabilityRegistry.get(npc).setSkill("bakugo");
            // The NPC also holds bakugo, but its 5 damage is left as it is while NPC balancing is
            // off.
            assertEquals(5f, CombatBalance.damage(npc, 5f));
            ServerConfig.BALANCE_NPCS.set(true);
            // The config change takes effect on the next call, so the same NPC now gets 5 * 2.0 =
            // 10.
            assertEquals(10f, CombatBalance.damage(npc, 5f));
        }
    }

    @Test
    void protectedTerrainRefusesConstructionExtractionDebrisAndMhcExplosions() {
        // The spawn area covers x and z from -8 to 8 and y from 0 to 255 in the overworld.
        try (TestServer server = TestServer.start("[terrain]",
                "areaRules = [\"spawn|minecraft:overworld|protect|-8|0|-8|8|255|8\"]")) {
            ServerLevel overworld = server.host.server.m_129783_();
            BlockPos air = new BlockPos(0, 65, 0), ground = new BlockPos(0, 64, 0);
            // Inside the area, placing one block state into air is allowed and placing another is
            // refused. Replacing the ground at y 64 is refused, but the same change at x 20,
            // outside the area, is allowed.
            assertTrue(TerrainProtection.mayConstruct(overworld, air, Blocks.f_50069_.m_49966_()));
            assertFalse(TerrainProtection.mayConstruct(overworld, air, Blocks.f_50083_.m_49966_()));
            assertFalse(TerrainProtection.mayConstruct(overworld, ground, Blocks.f_50016_.m_49966_()));
            assertTrue(TerrainProtection.mayConstruct(overworld, new BlockPos(20, 64, 0), Blocks.f_50016_.m_49966_()));
            // Extraction with radius 2 is measured against the area edge at x 8. From x 11 the
            // reach ends at 9 and stays outside. From x 10 it reaches 8 and touches the area.
            assertFalse(TerrainProtection.protectsExtraction(overworld, new BlockPos(11, 64, 0), 2));
            assertTrue(TerrainProtection.protectsExtraction(overworld, new BlockPos(10, 64, 0), 2));

            // Debris from a protected level never lands, not even after moving to an unprotected one.
            Entity debris = server.host.summon("summon", "mhc:falling_block", "30", "70", "30");
            // The loop keeps the level whose key matches the constant, here called nether. It
            // stays null if no level matches.
            Level nether = null;
            for (ServerLevel level : server.host.server.m_129785_()) if (level.m_46472_() == Level.f_46429_) nether = level;
            // The debris was summoned in the overworld and is refused even though the target spot
            // in the other level lies outside every configured rule.
            assertFalse(TerrainProtection.landDebris(debris, nether, new BlockPos(30, 65, 30), Blocks.f_50069_.m_49966_(), 3));
            Entity fresh = debris.m_6095_().m_20615_(nether);
            // fresh, obtained from the debris for the nether level, may land at the same spot with
            // the same state, so the earlier refusal follows the original entity rather than the
            // position.
            assertTrue(TerrainProtection.landDebris(fresh, nether, new BlockPos(30, 65, 30), Blocks.f_50069_.m_49966_(), 3));

            Entity villain = server.host.summon("summon", "mhc:villan_mob", "9", "66", "0");
            // The blast is sourced by the villain and centred at x 8.5, just inside the area edge,
            // with radius 2.
            Explosion mhc = new Explosion(overworld, villain, null, 8.5, 64, 0.5, 2);
            mhc.m_46061_();
            assertFalse(mhc.m_46081_().isEmpty());
            // Some blocks are still affected, but every one of them lies at x greater than 8,
            // outside the area.
            assertTrue(mhc.m_46081_().stream().allMatch(pos -> pos.m_123341_() > 8), mhc.m_46081_().toString());
            Explosion vanilla = new Explosion(overworld, null, null, 8.5, 64, 0.5, 2);
            vanilla.m_46061_();
            // The same blast with no source entity does reach blocks at x 8 or less, so the
            // filtering depends on the source.
            assertTrue(vanilla.m_46081_().stream().anyMatch(pos -> pos.m_123341_() <= 8));
        }
    }
}
