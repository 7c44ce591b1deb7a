/*
 * Drives a test server as an All For One player through cooldowns, techniques, passives and
 * Unleashed, checking chat output and changes to entities. Each test starts a TestServer with
 * optional TOML overrides, builds Alice through AfoCommandJobsTest.afo, spawns villain mobs with
 * villain() and advances time with "tick" commands. Expected numbers come from the ServerConfig
 * defaults combined with collection power, so changing a default changes these assertions.
 */
package dev.mhc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

/** Jobs 13 to 16: cooldowns, techniques, passives and Unleashed as an All For One player uses them. */
class AfoCombatJobsTest {
    /**
     * Tolerance for float comparisons; expected values such as 2 × 10 / 9 × 1.4 ≈ 3.111 are not
     * exact in binary.
     */
    private static final double EPS = 1e-3;

    /** A villain NPC at x, z on the spawn plane, with Alice turned to face it. */
    private static LivingEntity villain(TestServer server, double x, double z) {
        // Coordinates go to the summon command as strings; y 65 is the spawn plane the tests
        // assume.
        LivingEntity mob = (LivingEntity) server.host.summon("summon", "mhc:villan_mob", "" + x, "65", "" + z);
        // Turning Alice toward the mob makes it the target that aimed techniques pick.
        server.run("look Alice " + mob.m_20148_());
        return mob;
    }

    /**
     * The tests compare this gap between the two values against expected hit amounts, and it grows
     * with every hit.
     */
    private static float lost(LivingEntity entity) {
        return entity.m_21233_() - entity.m_21223_();
    }

    private static void assertHas(String out, String... parts) {
        // The message supplier is evaluated only on failure and prints the full output for
        // diagnosis.
        for (String part : parts) assertTrue(out.contains(part), () -> "missing \"" + part + "\" in:\n" + out);
    }

    @Test
    void cooldownsKeepPerKeyTimersAndTheGlobalCastDelay() {
        try (TestServer server = TestServer.start("[allForOne]", "globalCastDelayTicks = 40")) {
            ServerPlayer alice = AfoCommandJobsTest.afo(server, 0, "kaminari", "mineta", "hado", "iida", "bakugo");
            villain(server, 0.5, 6.5);
            // binding_surge's 9.0 seconds is 180 ticks, the default 200 scaled by 0.9 for five
            // distinct quirks.
            assertHas(server.run("Alice /afo techniques cast binding_surge", "Alice /afo cooldowns"),
                    "Cast binding_surge. Cooldown: 9.0 seconds.", "Independent native cooldowns: true.",
                    "mhc_server_control:technique/binding_surge: 180 ticks");
            // The global cast delay of 40 ticks blocks every other action right after a cast,
            // Unleashed included.
            assertHas(server.run("Alice /afo unleashed start"), "[to Alice] Cooldown: 40 ticks remain.");
            assertThrows(IllegalStateException.class, () -> AfoCooldowns.checkStart(alice));
            server.run("tick 40");
            AfoCooldowns.checkStart(alice);
            // The per-key timer keeps running after the global delay ends: 180 − 40 = 140 ticks.
            assertHas(server.run("Alice /afo techniques cast binding_surge"), "[to Alice] Cooldown: 140 ticks remain.");
            // A native move writes slot 3's cooldown through the capability hook; the next press waits for it.
            AfoCooldowns.nativeWrite(alice, 3, 60);
            AfoCooldowns.afterNativeWrite(alice, 60);
            assertEquals("Cooldown: 60 ticks remain.",
                    assertThrows(IllegalStateException.class, () -> AfoCooldowns.checkStart(alice)).getMessage());
            // Status reports the cooldown taken from the native write rather than the technique's
            // own key.
            assertHas(server.run("Alice /afo status"), "remaining native cooldown: 60 ticks");
        }
    }

    @Test
    void techniquesStrikeAtOnceOrFinishOverTicks() {
        try (TestServer server = TestServer.start("[allForOne.techniques]", "damage = 2.0")) {
            AfoCommandJobsTest.afo(server, 0, "oshidasu", "scan", "deku_mother", "ryoryoku", "kaminari", "hado", "bakugo", "mineta");
            // Configured damage, times 1 + attack damage / 9, times arsenal growth for eight distinct quirks.
            float hit = 2f * 10 / 9 * 1.4f;
            LivingEntity near = villain(server, 3.5, 3.5);
            LivingEntity aimed = villain(server, 0.5, 6.5);
            assertHas(server.run("Alice /afo techniques"), "seeking_blast | oshidasu + scan", "[Cast]");

            assertHas(server.run("Alice /afo techniques cast seeking_blast"), "Cast seeking_blast.");
            // Only one technique may be in flight at a time; the refused cast deals no damage and
            // uses no food.
            assertHas(server.run("Alice /afo techniques cast gravity_crush"), "Your previous technique is still in flight.");
            assertEquals(0, lost(aimed), EPS);
            server.run("tick 10");
            // seeking_blast deals nothing on the cast tick and lands within the 10 ticks.
            assertEquals(hit, lost(aimed), EPS);

            server.run("Alice /afo techniques cast gravity_crush");
            // gravity_crush deals 1.25 hits at once and 0.75 more within 12 ticks, reaching 2 hits
            // in total.
            assertEquals(hit * 1.25f, lost(aimed), EPS);
            server.run("tick 12");
            assertEquals(hit * 2, lost(aimed), EPS);

            server.run("Alice /afo techniques cast chain_storm");
            assertEquals(hit * 3, lost(aimed), EPS);
            // chain_storm adds a full hit to the aimed mob and 0.75 of a hit to the nearby one.
            assertEquals(hit * 0.75f, lost(near), EPS);

            server.run("Alice /afo techniques cast binding_surge");
            assertTrue(aimed.m_21023_(MobEffects.f_19597_));
            // Only the aimed mob gets the effect; the nearby mob is left without it.
            assertFalse(near.m_21023_(MobEffects.f_19597_));

            server.run("Alice /afo techniques cast repulsor_burst");
            assertTrue(aimed.m_20184_().f_82481_ > 0.5 && near.m_20184_().f_82479_ > 0.3, "pushed away from Alice");
            assertEquals(hit * 0.75f * 2, lost(near), EPS);
            // Five accepted casts at the default foodCost of 4 have used the 20 food points, so
            // the sixth is refused.
            assertHas(server.run("Alice /afo techniques cast seeking_blast"), "This action needs 4 food points.");
        }
    }

    @Test
    void passivesToggleSpeedAndDamageReduction() {
        try (TestServer server = TestServer.start()) {
            ServerPlayer alice = AfoCommandJobsTest.afo(server, 0, "iida", "kirishima");
            LivingEntity mob = villain(server, 0.5, 3.5);
            assertHas(server.run("Alice /afo passives"), "iida | Engine support | Not selected");
            assertHas(server.run("Alice /afo passives iida"), "Selected passives: iida.");
            // 0.115 is the base 0.1 raised by the default speed bonus of 0.15.
            assertEquals(0.115, alice.m_21133_(Attributes.f_22279_), EPS);
            // Toggling passives has its own 100-tick cooldown, so a second selection right after
            // the first is refused.
            assertHas(server.run("Alice /afo passives kirishima"), "[to Alice] Cooldown: 100 ticks remain.");
            // iida and shunpatsu share a family, so shunpatsu is refused while iida is selected.
            assertHas(server.run("Alice /afo passives shunpatsu"), "Only one passive per movement/defense family is allowed");
            server.run("tick 100");
            assertHas(server.run("Alice /afo passives kirishima", "Alice /afo passives"),
                    "Selected passives: iida, kirishima.", "kirishima | Hardening support | Active");
            server.run("attack " + mob.m_20148_() + " Alice 10");
            assertEquals(11, alice.m_21223_(), EPS);

            assertHas(server.run("Alice /afo use iida", "Alice /afo passives"), "iida | Engine support | Native mode owns this passive family");
            // Using iida as the native mode suspends the passive, so the bonus is gone and only
            // the base 0.1 remains.
            assertEquals(0.1, alice.m_21133_(Attributes.f_22279_), EPS);
            server.run("Alice /afo return");
            assertHas(server.run("Alice /afo passives clear", "Alice /afo passives"),
                    "Passive selections cleared; cooldown retained.", "kirishima | Hardening support | Not selected");
            // Clearing the selections keeps the toggle cooldown and leaves no speed bonus.
            assertEquals(0.1, alice.m_21133_(Attributes.f_22279_), EPS);
        }
    }

    @Test
    void unleashedBoostsDamageCooldownSpeedAndDefenseUntilStopped() {
        try (TestServer server = TestServer.start("[allForOne.unleashed]", "foodCost = 0")) {
            ServerPlayer alice = AfoCommandJobsTest.afo(server, 0, "kaminari", "hado", "mineta", "iida");
            // Four distinct quirks are below the default minimum of 5.
            assertHas(server.run("Alice /afo unleashed start"), "Collect more distinct recognized quirks");
            server.run("Alice /afo grant Alice kirishima");
            LivingEntity mob = villain(server, 0.5, 6.5);
            assertHas(server.run("Alice /afo techniques cast chain_storm"), "Cooldown: 9.0 seconds.");
            // Damage from one cast without Unleashed, the baseline for the 2.25 check below.
            float plain = lost(mob);

            assertHas(server.run("Alice /afo unleashed start", "Alice /afo unleashed"),
                    "All For One unleashed for 20.0 seconds.", "Unleashed is active.");
            assertHas(server.run("Alice /afo techniques cast binding_surge"), "Cooldown: 6.75 seconds.");
            // Cumulative: plain from chain_storm, plus plain × the 1.25 Unleashed damage
            // multiplier from this cast.
            assertEquals(plain * 2.25f, lost(mob), EPS);
            assertEquals(0.115, alice.m_21133_(Attributes.f_22279_), EPS);
            server.run("attack " + mob.m_20148_() + " Alice 8");
            assertEquals(14, alice.m_21223_(), EPS);

            assertHas(server.run("Alice /afo unleashed stop"), "Unleashed ended. Its cooldown is unchanged.");
            assertFalse(AfoUnleashed.active(alice));
            assertEquals(0.1, alice.m_21133_(Attributes.f_22279_), EPS);
            // Stopping early does not refund the cooldown, which starts at the full 2_400 ticks.
            assertHas(server.run("Alice /afo unleashed start"), "[to Alice] Cooldown: 2400 ticks remain.");
        }
    }
}
