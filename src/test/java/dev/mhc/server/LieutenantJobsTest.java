/*
 * Exercises All For One lieutenants by giving Alice the allforone quirk, summoning mhc:villan_mob
 * NPCs and issuing /afo commands while teleports and ticks move the owner around. The tests check
 * command output for follower lines and state labels, then read the NPC's position, target and
 * health directly. Aimed commands such as recruit, guard, focus and release need a look command at
 * the NPC's id first.
 */
package dev.mhc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;

/** Job 18: All For One lieutenants, their orders, their goals over ticks and their attack filtering. */
class LieutenantJobsTest {
    /**
     * Summons a villan_mob at x, 65, z and casts it to Mob so tests can read its target and
     * health.
     */
    private static Mob villain(TestServer s, int x, int z) {
        return (Mob) s.host.summon("summon", "mhc:villan_mob", "" + x, "65", "" + z);
    }

    @Test
    void recruitedLieutenantFollowsGuardsAndTakesOrders() {
        try (TestServer s = TestServer.start()) {
            s.join("Alice");
            s.run("/quirkadmin set Alice allforone", "tp Alice 0 65 0");
            Mob npc = villain(s, 0, 4), enemy = villain(s, 0, 8);
            String id = npc.m_20148_().toString();
            // The look aims Alice at the NPC so the aimed recruit picks it; a new lieutenant
            // starts in follow mode.
            String out = s.run("look Alice " + id, "Alice /afo recruit", "Alice /afo followers");
            assertTrue(out.contains("Aimed NPC recruited."), out);
            assertTrue(out.contains("Villan Mob | follow | ") && out.contains("1 loaded lieutenant(s)"), out);

            // FOLLOW: the move goal walks it after its owner over ticks.
            s.run("tp Alice 12 65 0", "tick 40");
            // After 40 ticks the NPC must stand close to Alice's new spot 12 blocks away, so the
            // follow goal has moved it.
            assertTrue(npc.m_20182_().m_82557_(new net.minecraft.world.phys.Vec3(12, 65, 0)) < 16, "at " + npc.m_20182_());
            // GUARD: it holds where it was ordered while the owner walks off within range.
            double guardX = npc.m_20185_();
            // Alice comes back within range to aim and order guard, then moves 12 blocks off; the
            // x position compared below was taken before the order.
            out = s.run("tp Alice 6 65 0", "look Alice " + id, "Alice /afo guard", "tp Alice -6 65 0", "tick 40", "Alice /afo lieutenants list");
            assertTrue(out.contains("| guard | Holding guard position"), out);
            assertEquals(guardX, npc.m_20185_(), 0.01);

            // Defend and retreat act on the lieutenants near Alice, here just the one.
            out = s.run("tp Alice 6 65 0", "Alice /afo defend", "Alice /afo retreat", "Alice /afo followers");
            assertTrue(out.contains("defend: 1 nearby lieutenants.") && out.contains("retreat: 1 nearby lieutenants."), out);
            assertTrue(out.contains("Retreating to owner; attacks suppressed"), out);

            // Focus on the aimed enemy lasts up to 30 seconds; two ticks let the target goal set
            // that enemy as the NPC's target.
            out = s.run("look Alice " + enemy.m_20148_(), "Alice /afo focus", "tick 2", "Alice /afo followers");
            assertTrue(out.contains("1 nearby lieutenants focus for up to 30 seconds"), out);
            assertTrue(out.contains("Focusing a permitted visible target"), out);
            assertSame(enemy, npc.m_5448_());

            out = s.run("look Alice " + id, "Alice /afo release", "Alice /afo followers");
            assertTrue(out.contains("Aimed NPC released.") && out.contains("0 loaded lieutenant(s)"), out);
        }
    }

    @Test
    void attacksAreFilteredByOwnerAndThreat() {
        try (TestServer s = TestServer.start()) {
            var alice = s.join("Alice");
            var bob = s.join("Bob");
            s.run("/quirkadmin set Alice allforone", "tp Alice 0 65 0", "tp Bob 4 65 4");
            Mob npc = villain(s, 0, 3), enemy = villain(s, 0, 6);
            String id = npc.m_20148_().toString();
            s.run("look Alice " + id, "Alice /afo recruit");
            float npcHealth = npc.m_21223_();
            // Three hits of 2, in order: owner on lieutenant, lieutenant on owner, lieutenant on a
            // bystander; each must be cancelled.
            s.run("attack Alice " + id + " 2", "attack " + id + " Alice 2", "attack " + id + " Bob 2");
            assertEquals(npcHealth, npc.m_21223_(), "the owner cannot hurt their lieutenant");
            assertEquals(20f, alice.m_21223_(), "a lieutenant cannot hurt its owner");
            assertEquals(20f, bob.m_21223_(), "a bystander who threatens no one is off limits");
            // A mob that targets the owner is a permitted threat: the target goal picks it and hits land.
            enemy.m_6710_(alice);
            s.run("tick 20");
            assertSame(enemy, npc.m_5448_());
            float enemyHealth = enemy.m_21223_();
            s.run("attack " + id + " " + enemy.m_20148_() + " 2");
            assertEquals(enemyHealth - 2, enemy.m_21223_());
            // Once the owner no longer has All For One the lieutenant goes idle and drops its target.
            s.run("/quirkadmin set Alice iida", "tick 2");
            assertNull(npc.m_5448_());
        }
    }

    @Test
    void adminClaimDismissAndRosterLimits() {
        // maxActive = 1 leaves one active roster slot, so a second owned lieutenant has to wait.
        try (TestServer s = TestServer.start("[allForOne.lieutenants]", "maxActive = 1")) {
            s.join("Alice");
            s.join("Bob");
            s.run("/quirkadmin set Alice allforone", "tp Alice 0 65 0", "tp Bob 2 65 2");
            Mob first = villain(s, 0, 3), second = villain(s, 3, 0);
            var toga = s.host.summon("summon", "mhc:rengo_toga", "-3", "65", "0");
            // In order: recruiting a rengo_toga is refused as the wrong type; the console assigns
            // first to Alice; Alice recruits second; recruiting first again hits the owned check;
            // Bob, lacking All For One, cannot order it; the roster then lists one lieutenant
            // waiting for the slot.
            String out = s.run("Alice /afo lieutenants recruit " + toga.m_20148_(),
                    "/afo lieutenants claim " + first.m_20148_() + " Alice", "Alice /afo lieutenants recruit " + second.m_20148_(),
                    "Alice /afo lieutenants recruit " + first.m_20148_(), "Bob /afo lieutenants follow " + first.m_20148_(),
                    "Alice /afo lieutenants");
            assertTrue(out.contains("Only existing mhc:villan_mob NPCs are supported."), out);
            assertTrue(out.contains("[console] NPC assigned to that nearby AFO player."), out);
            assertTrue(out.contains("This NPC is already owned or reserved."), out);
            assertTrue(out.contains("[to Bob] The owner must be an alive All For One player."), out);
            assertTrue(out.contains("| follow | Waiting for an active roster slot |"), out);
            // Dismissing first from the console frees the slot, so Alice can no longer order it
            // and the waiting lieutenant becomes loaded.
            out = s.run("/afo lieutenants dismiss " + first.m_20148_(), "Alice /afo lieutenants guard " + first.m_20148_(), "Alice /afo followers");
            assertTrue(out.contains("Companion claim removed.") && out.contains("This is not your lieutenant."), out);
            assertTrue(out.contains("1 loaded lieutenant(s)") && !out.contains("Waiting for an active roster slot"), out);
        }
    }
}
