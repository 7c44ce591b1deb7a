/*
 * Drives the All For One gameplay hooks directly, with two joined players on a TestServer: Alice
 * holds All For One and faces Bob, who holds iida, two blocks ahead. Each test calls hook entry
 * points such as touchEffect, chargingFeedback, handleNativeCycle, dispatch, the cooldown reads
 * and the lieutenant checks. It then reads the outcome back through capability data,
 * AfoStock.owned, each player's recorded chat and action-bar lines, and admin command output.
 * Results depend on the press count in Alice's data, the effects she holds and the ticks advanced
 * with "tick N", so the steps inside each test must stay in order.
 */
package dev.mhc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kujira.mhc.Ability.Kosei.AllForOne;
import com.kujira.mhc.Math.SkillMath;
import com.kujira.mhc.gui.AllForOne_Menu;
import com.kujira.mhc.init.ModEffects;
import com.kujira.mhc.variable.CapabilityRegistry;
import com.kujira.mhc.variable.entity.IEntityData;

import dev.mhc.server.client.ClientAfoState;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.ForgeMod;

import org.junit.jupiter.api.Test;

/** Jobs 19 (the hooks the mixin handlers call) and 20 (stock normalisation, target readout). */
class AfoHookJobsTest {
    /**
     * Action strings handed to touchEffect and blocksTouch as the touch mode. In the tests below,
     * TAKE steals on full charge and turns into a give on early release, and GIVE gives the
     * selected spare copy.
     */
    private static final String GIVE = "\u4e0e\u3048\u308b", TAKE = "\u596a\u3046";

    /**
     * The chat record also holds action-bar lines, prefixed "[actionbar Name]". On an empty record
     * the index is -1 and the read fails, so call this only after a message is expected.
     */
    private static String last(ServerPlayer player) {
        return player.chat.get(player.chat.size() - 1);
    }

    /** Alice (All For One) at the origin aiming at Bob (iida) two blocks ahead. */
    private static TestServer facing(String... config) {
        TestServer s = TestServer.start(config);
        s.join("Alice");
        s.join("Bob");
        // The teleports put the two players two blocks apart along z, and "look Alice Bob" turns
        // Alice toward Bob so the touch hooks find him as the target.
        s.run("/quirkadmin set Alice allforone", "/quirkadmin set Bob iida", "tp Alice 0 65 0", "tp Bob 0 65 2", "look Alice Bob");
        return s;
    }

    @Test
    void touchStealsOnFullChargeAndGivesOnEarlyRelease() {
        try (TestServer s = facing()) {
            ServerPlayer alice = s.host.player("Alice"), bob = s.host.player("Bob");
            IEntityData data = CapabilityRegistry.get(alice);
            // The move must be the touch move, and a press count of 40 is the full charge,
            // matching the "20/40" scale that chargingFeedback prints.
            data.setNowSkill("allforone_1");
            data.setPressCount(40);
            // At full charge TAKE moves Bob's primary into Alice's stock (0 -> 1), leaves Bob with
            // an empty skill string and writes take entry #1 to the journal.
            AfoGameplayHooks.touchEffect(alice, TAKE, 3f);
            assertEquals("[actionbar Alice] AFO: Stole iida from Bob. Stock remaining: 1.", last(alice));
            assertEquals("[actionbar Bob] AFO: Alice stole your primary quirk: iida.", last(bob));
            assertEquals(Map.of("iida", 1), AfoStock.owned(alice));
            assertEquals("", CapabilityRegistry.get(bob).getSkill());
            String out = s.run("/quirkadmin afo history");
            assertTrue(out.contains("AFO_TAKE_JOURNAL_1 | Alice") && out.contains("primary iida -> Quirkless"), out);

            // Released early: the native TAKE becomes a give of the selected spare.
            data.setPressCount(5);
            // A press count of 5 is below 40, so the same TAKE is handled as a give: the stolen
            // iida returns to Bob, the stock drops from 1 to 0 and journal entry #2 is a give.
            AfoGameplayHooks.touchEffect(alice, TAKE, 3f);
            assertEquals("[actionbar Alice] AFO: Gave iida to Bob. Stock remaining: 0.", last(alice));
            assertEquals("iida", CapabilityRegistry.get(bob).getSkill());
            assertTrue(s.run("/quirkadmin afo history").contains("AFO_GIVE_JOURNAL_2"));
            // No spare copy left to give.
            AfoGameplayHooks.touchEffect(alice, GIVE, 3f);
            assertEquals("[actionbar Alice] AFO: That selected quirk has no spare copies. Use /afo gift <id> or the give selector first.", last(alice));
            assertEquals("iida", CapabilityRegistry.get(bob).getSkill());
        }
    }

    @Test
    void stealingFromAGiantEndsTheNativeFormFirst() {
        try (TestServer s = facing()) {
            ServerPlayer alice = s.host.player("Alice"), bob = s.host.player("Bob");
            // Bob is put into a grown form: scale 13, two timed effects, both reach attributes
            // raised by 18 and a step height addition of 3. The theft must undo all of this before
            // the quirk moves.
            s.run("/quirkadmin set Bob mtlady");
            CapabilityRegistry.get(bob).setScale(13.0f);
            bob.m_147215_(new MobEffectInstance(ModEffects.SIZE, 200, 1), null);
            bob.m_147215_(new MobEffectInstance(MobEffects.f_19603_, 200, 4), null);
            for (var grown : List.of(ForgeMod.ENTITY_REACH.get(), ForgeMod.BLOCK_REACH.get()))
                bob.m_21051_(grown).m_22100_(bob.m_21051_(grown).m_22115_() + 18.0);
            bob.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get()).m_22100_(3.0);
            CapabilityRegistry.get(alice).setPressCount(40);
            AfoGameplayHooks.touchEffect(alice, TAKE, 3f);
            // The third argument prints Alice's last action-bar line if the steal did not happen.
            assertEquals(Map.of("mtlady", 1), AfoStock.owned(alice), last(alice));
            assertFalse(bob.m_21023_(ModEffects.SIZE) || bob.m_21023_(MobEffects.f_19603_));
            assertEquals(1.0f, CapabilityRegistry.get(bob).getScale());
            // Reach back at 3.0 shows the +18 added to the base value was removed. Scale back at
            // 1.0 and both effects gone show the same for the rest of the form.
            assertEquals(3.0, bob.m_21133_(ForgeMod.ENTITY_REACH.get()));
        }
    }

    @Test
    void theftIsRefusedInAProtectedArea() {
        // The safe area spans x and z from -5 to 5 and y from 0 to 100, so both players at y 65
        // stand inside it. The steal is refused and no journal entry is kept.
        try (TestServer s = facing("[claimProtection]", "safeAreas = [\"spawn|minecraft:overworld|protect|-5|0|-5|5|100|5\"]")) {
            ServerPlayer alice = s.host.player("Alice"), bob = s.host.player("Bob");
            CapabilityRegistry.get(alice).setPressCount(40);
            AfoGameplayHooks.touchEffect(alice, TAKE, 3f);
            assertEquals("[actionbar Alice] AFO: Quirk transfer denied by claim/safe-area protection.", last(alice));
            assertEquals("iida", CapabilityRegistry.get(bob).getSkill());
            assertTrue(AfoStock.owned(alice).isEmpty());
            assertTrue(s.run("/quirkadmin afo history").contains("0 retained operation(s)"));
        }
    }

    @Test
    void chargeFeedbackAndGiftSelection() {
        try (TestServer s = facing()) {
            ServerPlayer alice = s.host.player("Alice");
            IEntityData data = CapabilityRegistry.get(alice);
            data.setNowSkill("allforone_1");
            // 20 of 40 is half charge, so the first message shows the count and the early-release
            // warning.
            data.setPressCount(20);
            alice.f_19797_ = 10;
            AfoGameplayHooks.chargingFeedback(alice);
            assertEquals("[actionbar Alice] AFO: Steal charge 20/40. Releasing early gives the selected spare quirk.", last(alice));
            data.setPressCount(40);
            // The player field set to 10, 15 and 20 paces the feedback. 10 and 20 produce a new
            // line, while 15 leaves the previous "20/40" line last, as the assertion message
            // states.
            alice.f_19797_ = 15;
            AfoGameplayHooks.chargingFeedback(alice);
            assertTrue(last(alice).contains("20/40"), "only every 10 ticks");
            alice.f_19797_ = 20;
            AfoGameplayHooks.chargingFeedback(alice);
            assertEquals("[actionbar Alice] AFO: Ready to steal: release while aiming at your target.", last(alice));
            // Outside a give the native read of the gift selection passes through.
            data.setGiveSkill("todoroki");
            // With no give in progress, giftSelection returns the stored gift choice unchanged.
            assertEquals("todoroki", AfoGameplayHooks.giftSelection(data));
        }
    }

    @Test
    void nativeWheelCyclesStockOnlyInHeroMode() {
        try (TestServer s = facing()) {
            ServerPlayer alice = s.host.player("Alice"), bob = s.host.player("Bob");
            s.run("/afo grant Alice kaminari", "/afo grant Alice todoroki");
            // false lets the native cycle run for Bob. true for Alice means the hook consumed the
            // scroll even though it refused it without Hero Mode.
            assertFalse(AfoModes.handleNativeCycle(bob, 1), "not All For One: native cycle runs");
            assertTrue(AfoModes.handleNativeCycle(alice, 1));
            assertEquals("[actionbar Alice] Enable Hero Mode before using the quirk wheel.", last(alice));
            alice.m_147207_(new MobEffectInstance(ModEffects.HEROMODE, 1000, 0), null);
            AfoModes.handleNativeCycle(alice, 1);
            String first = CapabilityRegistry.get(alice).getNowStockSkill();
            AfoModes.handleNativeCycle(alice, 1);
            String second = CapabilityRegistry.get(alice).getNowStockSkill();
            // The test does not fix the cycling order. Sorting only checks that two steps visit
            // both granted quirks.
            assertEquals(List.of("kaminari", "todoroki"), List.of(first, second).stream().sorted().toList());
            assertTrue(last(alice).startsWith("[actionbar Alice] Active quirk: " + second));
        }
    }

    @Test
    void skillButtonDispatchCustomSaveRuntimeAndBorrowedResources() {
        try (TestServer s = facing()) {
            ServerPlayer alice = s.host.player("Alice");
            IEntityData data = CapabilityRegistry.get(alice);
            s.run("/afo grant Alice iida", "/afo grant Alice kaminari");
            data.setLevel(20);
            // Skill button on custom slot 1 (native 3) dispatches the bound move.
            s.run("Alice /afo moves bind 1 iida_1");
            CapabilityRegistry.playerget(alice).setMainScroll(3);
            assertEquals("iida_1", AfoMoves.dispatch(alice, "allforone_2"));
            // The start is refused because the iida resource is still empty, and the refusal text
            // is sent to chat.
            assertFalse(AfoCustomSkills.allowStart(alice), "no engine fuel yet");
            assertEquals("[to Alice] [MHC] Cannot use custom skill: Not enough iida resource; wait for native recovery.", last(alice));

            // Editor save: only with the editor open; ids are canonicalised.
            s.run("tick 20");
            // No editor menu is open, so the save is refused.
            AfoCustomSkills.saveFromMenu(alice, 4, "Spark", List.of("kaminari"));
            assertTrue(last(alice).contains("Custom skill not saved: Open the All For One custom skill editor"), last(alice));
            s.run("tick 20");
            // Placing an AllForOne_Menu in the player's open-container field lets saveFromMenu
            // accept the save. "Kaminari" is then stored as "kaminari".
            alice.f_36096_ = new AllForOne_Menu();
            AfoCustomSkills.saveFromMenu(alice, 4, "Spark", List.of("Kaminari"));
            assertEquals("[to Alice] [MHC] Custom skill saved.", last(alice));
            assertEquals(List.of("kaminari"), AllForOne.getOriginalSkillStockList(alice, 4));
            alice.m_6915_();

            // Casting slot 4: the native single dispatch runs on the borrowed kaminari gauge.
            CapabilityRegistry.playerget(alice).setMainScroll(4);
            assertTrue(AfoCustomSkills.allowStart(alice));
            // Slot 4 holds exactly one quirk, so the native path dispatches once.
            assertEquals(1, AfoCustomSkills.nativeDispatchCount(alice, 4));
            // The persistent "allforone_skill" tag marks slot 4 as the running slot for the
            // runtime and resource checks that follow.
            alice.getPersistentData().m_128405_("allforone_skill", 4);
            data.setNowSkill("kaminari_1");
            assertTrue(AfoCustomSkills.allowRuntime(alice, "kaminari_1"));
            // The player's own gauge is set to 7 and the kaminari gauge to 50. A quirk belonging
            // to the running slot reads its own gauge, and any other quirk reads the player's
            // gauge.
            SkillMath.setSkillCount(alice, 7);
            SkillMath.setSkillCount(alice, "kaminari", 50);
            assertEquals(50, AfoCustomSkills.resourceCount(alice, "kaminari"));
            assertEquals(7, AfoCustomSkills.resourceCount(alice, "iida"), "iida is not the running slot's quirk");
            // A negative write is clamped to 0 on the kaminari gauge, and the player's own gauge
            // of 7 is left alone.
            AfoCustomSkills.setResourceCount(alice, "kaminari", -3);
            assertEquals(0, SkillMath.getSkillCount(alice, "kaminari"));
            assertEquals(7, SkillMath.getSkillCount(alice));

            // A dispatch that no longer matches the slot is stopped.
            s.run("tick 20");
            // allforone_3 is not slot 4's move, so the runtime is stopped: the current skill is
            // cleared and the slot tag is removed.
            assertFalse(AfoCustomSkills.allowRuntime(alice, "allforone_3"));
            assertEquals("", data.getNowSkill());
            assertFalse(alice.getPersistentData().m_128441_("allforone_skill"));
        }
    }

    @Test
    void unattributedNativeCooldownWriteGuardsEverySlot() {
        try (TestServer s = facing()) {
            ServerPlayer alice = s.host.player("Alice");
            // A write of 100 made through slot 4 is readable from slots 6 and 2. After 30 ticks it
            // reads 100 - 30 = 70.
            AfoCooldowns.nativeWrite(alice, 4, 100);
            assertEquals(100, AfoCooldowns.nativeRead(alice, 6, 0));
            s.run("tick 30");
            assertEquals(70, AfoCooldowns.nativeRead(alice, 2, 0));
            // For a player without All For One, the third argument is returned as passed.
            assertEquals(5, AfoCooldowns.nativeRead(s.host.player("Bob"), 2, 5), "only All For One is rerouted");
        }
    }

    @Test
    void lieutenantProtectionHooks() {
        try (TestServer s = facing()) {
            ServerPlayer alice = s.host.player("Alice"), bob = s.host.player("Bob");
            Mob npc = (Mob) s.host.summon("summon", "mhc:villan_mob", "2", "65", "0");
            // Alice aims at the summoned mob and recruits it, then the mob is turned toward her so
            // the touch checks below have her as its target.
            s.run("look Alice " + npc.m_20148_(), "Alice /afo recruit", "look " + npc.m_20148_() + " Alice");
            assertTrue(AfoLieutenants.blocksAttack(alice, npc));
            assertTrue(AfoLieutenants.blocksAttack(npc, alice));
            // The lieutenant may not attack its owner or Bob, while Bob may still attack the
            // lieutenant.
            assertTrue(AfoLieutenants.blocksAttack(npc, bob));
            assertFalse(AfoLieutenants.blocksAttack(bob, npc));
            assertTrue(AfoLieutenants.blocksTouch(npc, TAKE, 4f), "cannot steal from its owner");
            assertTrue(AfoLieutenants.blocksTouch(npc, "\u5727\u7e2e", 4f));
        }
    }

    @Test
    void stockIsNormalisedEveryTwentyTicksAndTheReadoutFollowsTheAim() {
        try (TestServer s = facing()) {
            ServerPlayer alice = s.host.player("Alice");
            IEntityData data = CapabilityRegistry.get(alice);
            s.run("tick 1");
            data.setStockEntries(List.of(new IEntityData.StockEntry("Iida", 1), new IEntityData.StockEntry("iida", 2),
                    new IEntityData.StockEntry("todoroki", 0)));
            // Nineteen ticks later the list is untouched. One more tick, 20 after the write,
            // completes the normalisation pass.
            s.run("tick 19");
            assertEquals(3, data.getStockEntries().size());
            s.run("tick 1");
            assertEquals(1, data.getStockEntries().size());
            assertEquals(Map.of("iida", 2), AfoStock.owned(alice), "merged ids keep the highest count");
            assertEquals("iida", data.getGiveSkill());
            // Alice is the client's player; the readout names what she aims at.
            assertEquals("Bob", ClientAfoState.target.name());
            assertEquals("iida", ClientAfoState.target.primary());
            // Forty blocks away Bob is out of aim range, and within 10 ticks the client readout is
            // cleared.
            s.run("tp Bob 0 65 40", "tick 10");
            assertNull(ClientAfoState.target);
        }
    }
}
