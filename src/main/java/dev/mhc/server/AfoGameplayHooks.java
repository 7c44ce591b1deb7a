/*
 * Wraps MHC's native AFO touch effect with targeting, refusals, verification and rollback.
 * touchEffect hands control straight to SkillMath when the mod is disabled, when the level flag is
 * set, or for any action other than GIVE and TAKE. Otherwise it raycasts for a living target,
 * checks claim protection and snapshots both participants. When stock improvements are on, it also
 * picks give or take from the charge, refuses invalid transfers, ends the target's giant form when
 * needed, runs the native effect and verifies the stock counts. A failure anywhere in that block
 * undoes the form exit and the snapshots; on success the transaction is recorded, synced and
 * reported.
 */
package dev.mhc.server;

import com.kujira.mhc.Math.SkillMath;
import com.kujira.mhc.Math.Utils;
import com.kujira.mhc.variable.CapabilityRegistry;
import com.kujira.mhc.variable.entity.IEntityData;
import com.mojang.logging.LogUtils;

import dev.mhc.server.core.AfoStockPolicy;
import dev.mhc.server.core.GiftSelectionScope;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.slf4j.Logger;

/** Post-native improvements for MHC's AFO touch effect. */
public final class AfoGameplayHooks {
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * The only two native action strings this class intercepts; every other action goes straight
     * to SkillMath.
     */
    private static final String GIVE="\u4e0e\u3048\u308b", TAKE="\u596a\u3046";
    /**
     * The selected gift id is applied around the native give call (see touchEffect); giftSelection
     * queries the same scope, passing the data's own give skill as a supplier.
     */
    private static final GiftSelectionScope<IEntityData> GIFTS=new GiftSelectionScope<>();
    private AfoGameplayHooks() {}
    public static void touchEffect(LivingEntity actor,String action,float reach) {
        if (!ServerConfig.ENABLED.get()||actor.m_9236_().f_46443_||!GIVE.equals(action)&&!TAKE.equals(action)) { SkillMath.TouchEffect(actor,action,reach); return; }
        boolean improve=AfoStock.enabled(); String resolvedAction=action; float resolvedReach=reach;
        // For players with improvements on, the charge overrides the passed action: with
        // AFO_STEAL_CHARGE_TICKS at 20, a press count of 20 or more takes and 19 gives. A positive
        // AFO_REACH replaces the passed reach.
        if (improve&&actor instanceof ServerPlayer) { resolvedAction=AfoStock.requireData(actor).getPressCount()>=ServerConfig.AFO_STEAL_CHARGE_TICKS.get()?TAKE:GIVE; if (ServerConfig.AFO_REACH.get()>0.0) resolvedReach=(float)(double)ServerConfig.AFO_REACH.get(); }
        String nativeAction=resolvedAction; float nativeReach=resolvedReach;
        // The raycast uses the resolved reach, so the target found here is within the same reach
        // the native call receives.
        HitResult hit=Utils.raycastForEntity(actor.m_9236_(),actor,nativeReach,true,0.4f);
        // With no living target, the native effect still runs, but without snapshots or
        // verification; the hint is shown only when improvements are on.
        if (!(hit instanceof EntityHitResult entityHit) || !(entityHit.m_82443_() instanceof LivingEntity target)) { SkillMath.TouchEffect(actor,nativeAction,nativeReach); if (improve) feedback(actor,"No living target in reach. Aim at a player or NPC; hold for "+ServerConfig.AFO_STEAL_CHARGE_TICKS.get()+" ticks to steal, release sooner to give."); return; }
        // A claim refusal is forced feedback, shown even when AFO_FEEDBACK is off, and the native
        // effect never runs.
        if (ClaimProtection.blocks(actor,target)) { feedback(actor,"Quirk transfer denied by claim/safe-area protection.",true); return; }
        // targetExit stays null unless a form was actually ended, which tells the catch block
        // whether there is a form exit to undo.
        List<AfoSnapshots.Full> snapshots=new ArrayList<>(2); AfoForms.Exit targetExit=null; String transferred="";
        boolean took=TAKE.equals(nativeAction);
        try {
            // Both participants must pass requireAfoParticipant, or the exception enters the
            // rollback path. A self-target is snapshotted only once, and the rollback restores
            // whatever snapshots were captured before a failure.
            QuirkService service=MhcServerControl.service(actor.m_20194_()); service.requireAfoParticipant(actor); service.requireAfoParticipant(target); snapshots.add(AfoSnapshots.capture(actor)); if (actor!=target) snapshots.add(AfoSnapshots.capture(target));
            // previousPrimary is the target's primary skill before the native call; it decides
            // what a steal transfers and which primary the verification expects.
            AfoSnapshots.Before actorBefore=AfoSnapshots.before(actor),targetBefore=AfoSnapshots.before(target); IEntityData actorData=AfoStock.requireData(actor),targetData=AfoStock.requireData(target); String previousPrimary=targetData.getSkill(),selected=AfoStock.canonical(actorData.getGiveSkill());
            if (improve) {
                AfoStock.normalize(actor); AfoStock.normalize(target); String denial=denial(actor,target,took,selected,previousPrimary);
                // A refusal syncs both entities, keeping the normalization from the line above,
                // and returns without running the native effect or recording anything.
                if (denial!=null) { AfoDiagnostics.refused(actor,denial); AfoStock.sync(actor); if (actor!=target) AfoStock.sync(target); feedback(actor,denial,true); return; }
                transferred=took?AfoStock.canonical(previousPrimary):selected;
                // End the target's form before it loses or gains its primary quirk.
                if (took||previousPrimary.isEmpty()) targetExit=AfoForms.endKnownForm(target);
            }
            // Counts are taken after normalization and the form exit, so the verification compares
            // against the state the native call starts from; they stay 0 when improvements are
            // off.
            int beforeActor=improve?AfoStock.count(actor,transferred):0,beforeTarget=improve?AfoStock.count(target,transferred):0;
            // Only an improved give runs inside GIFTS with the selected id; steals and unimproved
            // actions call the native effect directly.
            if (improve&&!took) GIFTS.run(actorData,selected,()->SkillMath.TouchEffect(actor,nativeAction,nativeReach)); else SkillMath.TouchEffect(actor,nativeAction,nativeReach);
            if (improve) { AfoStock.normalize(actor); AfoStock.normalize(target); verifyNativeResult(actor,target,took,transferred,previousPrimary,beforeActor,beforeTarget); }
            // The transaction uses the before-images taken ahead of any change and is tagged
            // AFO_TAKE or AFO_GIVE from the resolved action.
            service.recordAfoTransaction(actor,target,actorBefore,targetBefore,took?"AFO_TAKE":"AFO_GIVE");
        } catch (RuntimeException|LinkageError cause) {
            // Undo the form exit first, then restore the captured capability snapshots.
            if (targetExit!=null) { try { targetExit.rollback(); } catch (RuntimeException|LinkageError rollbackFailure) { cause.addSuppressed(rollbackFailure); } }
            // The snapshot restore runs after the form undo; the failure is then logged and both
            // players are told, and the method returns without rethrowing.
            rollback(snapshots,cause); LOG.error("Native AFO action '{}' failed between {} and {}; capability rollback attempted",nativeAction,actor.m_20148_(),target.m_20148_(),cause); notifyFailure(actor,target); return;
        }
        // A sync failure here is only logged: the transaction is already recorded, so no rollback
        // follows.
        try { AfoStock.sync(actor); if (actor!=target) AfoStock.sync(target); } catch (RuntimeException|LinkageError cause) { LOG.error("Native AFO action was committed but participants including {} could not be synchronized",target.m_20148_(),cause); }
        // The stock remaining is recounted after the action, so it reflects the committed result.
        if (improve) { feedback(actor,(took?"Stole ":"Gave ")+transferred+(took?" from ":" to ")+target.m_7755_().getString()+". Stock remaining: "+AfoStock.count(actor,transferred)+"."); if (target instanceof ServerPlayer&&target!=actor) feedback(target,took?actor.m_7755_().getString()+" stole your primary quirk: "+transferred+".":actor.m_7755_().getString()+" gave you "+transferred+"."); }
    }
    public static String giftSelection(IEntityData data) { return GIFTS.selected(data,data::getGiveSkill); }
    /** Shows the steal charge on the action bar every 10 ticks. */
    public static void chargingFeedback(LivingEntity actor) {
        // Runs only for players, with improvements and feedback both on, and only when f_19797_ is
        // divisible by 10; the current skill must also be allforone_1.
        if (!(actor instanceof ServerPlayer)||!AfoStock.enabled()||!ServerConfig.AFO_FEEDBACK.get()||actor.f_19797_%10!=0) return;
        IEntityData data=CapabilityRegistry.getData(actor).orElse(null);
        if (data==null||!"allforone_1".equals(data.getNowSkill())) return;
        int threshold=ServerConfig.AFO_STEAL_CHARGE_TICKS.get(),charge=data.getPressCount();
        // With a threshold of 20 and a charge of 12, the player sees "Steal charge 12/20"; at 20
        // or more, the ready message is shown instead.
        feedback(actor,charge>=threshold?"Ready to steal: release while aiming at your target.":"Steal charge "+charge+"/"+threshold+". Releasing early gives the selected spare quirk.");
    }
    /**
     * Returns the first refusal reason in check order, or null when the transfer may go ahead.
     * Stock counts at Integer.MAX_VALUE are refused, so the before-plus-one count in
     * verifyNativeResult stays within int range. For a give, a selection rejected by requireGift
     * becomes a message rather than an exception.
     */
    private static String denial(LivingEntity actor,LivingEntity target,boolean took,String selected,String previousPrimary) {
        if (actor==target) return "Choose another player or NPC.";
        if (AfoModes.hasUnsafeForm(actor)) return "End your active transformation before stealing or giving quirks.";
        if (took) { if (previousPrimary.isEmpty()) return target.m_7755_().getString()+" has no primary quirk to steal."; if (AfoModes.hasUnsafeForm(target)&&!AfoForms.isSafeToExit(target)) return "The target must end its active transformation before its primary quirk can be stolen."; if (MhcBridge.isOFA(AfoStock.requireData(actor).getSkill())) return "MHC does not allow theft with your current primary quirk."; if (AfoStock.count(actor,previousPrimary)==Integer.MAX_VALUE) return "That stock count is already full."; }
        else { try { AfoStockPolicy.requireGift(AfoStock.owned(actor),selected); } catch (IllegalArgumentException invalid) { return "That selected quirk has no spare copies. Use /afo gift <id> or the give selector first."; } if (AfoStock.count(actor,selected)==1&&AfoModes.hasUnsafeForm(actor)) return "End your active transformation before giving away a last copy."; if (previousPrimary.isEmpty()&&AfoModes.hasUnsafeForm(target)&&!AfoForms.isSafeToExit(target)) return "The quirkless target must end its active transformation before receiving a new primary quirk."; if (AfoStock.count(target,selected)==Integer.MAX_VALUE) return "The recipient's stock count is already full."; }
        return null;
    }
    /**
     * For a steal with actor count 2 and target count 0, it expects actor 3, target 0 and an empty
     * target primary. For a give with actor count 2 to a quirkless target, it expects actor 1,
     * target 1 and the given id as primary. A target with a primary keeps it. Primaries are
     * compared in canonical form.
     */
    private static void verifyNativeResult(LivingEntity actor,LivingEntity target,boolean took,String id,String previousPrimary,int beforeActor,int beforeTarget) {
        int expectedActor=beforeActor+(took?1:-1),expectedTarget=beforeTarget+(took?0:1); String expectedPrimary=took?"":(previousPrimary.isEmpty()?id:previousPrimary);
        if (AfoStock.count(actor,id)!=expectedActor||AfoStock.count(target,id)!=expectedTarget||!AfoStock.canonical(AfoStock.requireData(target).getSkill()).equals(AfoStock.canonical(expectedPrimary))) throw new IllegalStateException("Native AFO action did not conserve the captured stock/primary; rolling back");
    }
    private static void feedback(LivingEntity entity,String message) { feedback(entity,message,false); }
    /**
     * Non-players are skipped, and force bypasses AFO_FEEDBACK. A display failure is only logged,
     * so feedback never aborts the caller.
     */
    private static void feedback(LivingEntity entity,String message,boolean force) { if (entity instanceof ServerPlayer player&&(force||ServerConfig.AFO_FEEDBACK.get())) try { player.m_5661_(Component.m_237113_("AFO: "+message),true); } catch (RuntimeException|LinkageError cause) { LOG.warn("Could not show AFO feedback to {}",entity.m_20148_(),cause); } }
    /**
     * All snapshots are restored before any entity is refreshed and synced, so each sync sees both
     * participants already restored. Every failure is added to the cause as suppressed.
     */
    private static void rollback(List<AfoSnapshots.Full> snapshots,Throwable cause) { for (AfoSnapshots.Full saved:snapshots) try { saved.restore(); } catch (RuntimeException|LinkageError rollbackFailure) { cause.addSuppressed(rollbackFailure); } for (AfoSnapshots.Full saved:snapshots) try { saved.entity().m_6210_(); AfoStock.sync(saved.entity()); } catch (RuntimeException|LinkageError rollbackFailure) { cause.addSuppressed(rollbackFailure); } }
    /**
     * The target is told first; the actor is skipped when it is the same player.
     */
    private static void notifyFailure(LivingEntity actor,LivingEntity target) { if (target instanceof ServerPlayer targetPlayer) notifyFailure(targetPlayer); if (actor instanceof ServerPlayer actorPlayer&&actorPlayer!=target) notifyFailure(actorPlayer); }
    /**
     * A messaging failure is only logged, so the remaining notification and the caller's return
     * still go ahead.
     */
    private static void notifyFailure(ServerPlayer player) { try { QuirkService.tell(player,"The AFO action failed. Ask an administrator to check the server log before retrying."); } catch (RuntimeException|LinkageError cause) { LOG.warn("Could not notify {} about a failed AFO action",player.m_20148_(),cause); } }
}
