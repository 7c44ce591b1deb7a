/*
 * Decides whether an entity's native giant (SIZE) form may be ended and, when allowed, ends it
 * with a full undo record. plan gathers the capability data, the SIZE and jump effects, reach and
 * step attributes, an idle check and the effective quirk, and passes them to AfoFormPolicy for a
 * verdict; isSafeToExit and endKnownForm both act on that verdict. endKnownForm builds an Exit,
 * which snapshots capabilities, effects and attributes before removal, then checks that the
 * removal changed only the scale, the jump effect and the expected attribute drop. On any failure,
 * the Exit's rollback restores the snapshots and the error is rethrown.
 */
package dev.mhc.server;

import com.kujira.mhc.Math.SkillMath;
import com.kujira.mhc.entity.Hero.Pro.Pro_MtLady;
import com.kujira.mhc.init.ModEffects;
import com.kujira.mhc.variable.CapabilityRegistry;
import com.kujira.mhc.variable.entity.IEntityData;
import com.kujira.mhc.variable.entity.IPlayerData;
import com.mojang.logging.LogUtils;

import dev.mhc.server.core.AfoFormPolicy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.common.ForgeMod;

import org.slf4j.Logger;

public final class AfoForms {
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Key in the serialized entity data that verifyExit expects to read 1.0 after a successful
     * exit; every other key must still match the pre-exit copy.
     */
    private static final String SCALE_TAG = "MHC_Scale";
    private AfoForms() {}
    /**
     * Returns a BLOCKED plan when the entity has no MHC capability data; otherwise every fact
     * gathered below goes to AfoFormPolicy, which makes the decision.
     */
    public static AfoFormPolicy.Plan plan(LivingEntity entity) {
        var data=CapabilityRegistry.getData(entity).orElse(null);
        if (data==null) return new AfoFormPolicy.Plan(AfoFormPolicy.Action.BLOCKED,"MHC capabilities are unavailable.");
        MobEffectInstance size=entity.m_21124_(ModEffects.SIZE),jump=entity.m_21124_(MobEffects.f_19603_);
        String effective=AfoStock.effectiveQuirk(entity);
        // Each tracked attribute is reported with its current value, whether it has modifiers, and
        // the amount a native exit is expected to subtract from it (18 for entity and block reach,
        // 3 for step height, per attributes).
        List<AfoFormPolicy.Attribute> modifiers=attributes(entity).stream().map(saved->new AfoFormPolicy.Attribute(saved.instance().m_22115_(),saved.instance().m_22135_(),!saved.instance().m_22122_().isEmpty(),saved.decrement())).toList();
        // Native sizing must carry no attribute modifiers.
        boolean nativeEffects=ModEffects.SIZE.m_19485_().isEmpty()&&nativeEffect(size,1)&&(jump==null||nativeEffect(jump,4)&&Math.abs((long)size.m_19557_()-jump.m_19557_())<=1L);
        // The entity counts as idle only if it passes the level and entity state checks, has none
        // of START, WAIT or DISABLE, and has an empty current skill both in its capability data
        // and according to SkillMath; a ServerPlayer must also fail m_5833_.
        boolean idle=!entity.m_9236_().f_46443_&&entity.m_6084_()&&!entity.m_213877_()&&!(entity instanceof ServerPlayer player&&player.m_5833_())&&!entity.m_21023_(ModEffects.START)&&!entity.m_21023_(ModEffects.WAIT)&&!entity.m_21023_(ModEffects.DISABLE)&&data.getNowSkill().isEmpty()&&SkillMath.getNowSkill(entity).isEmpty();
        // The policy sees the feature as enabled only when AFO stock handling and
        // AFO_SAFE_FORM_EXIT are both on; the form counts as the known giant form when the
        // effective quirk is mtlady or machia, or when the entity is a Pro_MtLady.
        return AfoFormPolicy.plan(AfoStock.enabled()&&ServerConfig.AFO_SAFE_FORM_EXIT.get(),idle,size!=null,otherForm(entity),nativeEffects,effective.equals("mtlady")||effective.equals("machia")||entity instanceof Pro_MtLady,data.getScale(),modifiers);
    }
    /**
     * The plan is recomputed on every call, so the answer reflects the entity's state at the
     * moment of asking.
     */
    public static boolean isSafeToExit(LivingEntity entity) { return plan(entity).canExit(); }
    /**
     * A NONE plan returns an empty Exit whose changed() is false and whose rollback does nothing.
     * A plan that cannot exit throws with the policy's reason before anything is touched. The Exit
     * is built before removal so that its snapshots hold the pre-exit state.
     */
    public static Exit endKnownForm(LivingEntity entity) {
        var plan=plan(entity);
        if (plan.action()==AfoFormPolicy.Action.NONE) return new Exit();
        if (!plan.canExit()) throw new IllegalStateException(plan.reason());
        Exit exit=new Exit(entity);
        try {
            // Execute the reviewed plan through the native effect removal.
            if (!entity.m_21195_(ModEffects.SIZE)||entity.m_21023_(ModEffects.SIZE)) throw new IllegalStateException("The giant form could not be removed.");
            // Verification comes before m_6210_ and sync, so an unexpected change is rolled back
            // before it is ever synchronized.
            exit.verifyExit();
            entity.m_6210_();
            AfoStock.sync(entity);
            return exit;
        } catch (RuntimeException | LinkageError cause) {
            // A rollback failure is attached to the original cause as suppressed, so both failures
            // appear in the log and in the rethrown exception.
            try { exit.rollback(); } catch (RuntimeException | LinkageError rollbackFailure) { cause.addSuppressed(rollbackFailure); }
            LOG.error("Could not safely end the native SIZE form for {}; rollback attempted",entity.m_20148_(),cause);
            throw new IllegalStateException("The giant form could not be ended safely; restoration was attempted. Check the server log.",cause);
        }
    }
    /**
     * An effect matches only if it is present with exactly the given amplifier (plan asks for 1 on
     * SIZE and 4 on jump), has a positive duration, passes the three flag checks, and has no
     * HiddenEffect entry in its serialized form.
     */
    private static boolean nativeEffect(MobEffectInstance effect,int amplifier) { return effect!=null&&effect.m_19564_()==amplifier&&effect.m_19557_()>0&&!effect.m_19571_()&&effect.m_19572_()&&effect.m_19575_()&&!effect.m_19555_(new CompoundTag()).m_128441_("HiddenEffect"); }
    /**
     * Any of the listed effects, or an active Dragon or henshin skill, marks another form as
     * active; the policy receives this as a separate input.
     */
    private static boolean otherForm(LivingEntity entity) { return entity.m_21023_(ModEffects.CHIMERA)||entity.m_21023_(ModEffects.TRANSFORM)||entity.m_21023_(ModEffects.KINNIKU)||entity.m_21023_(ModEffects.RIN)||entity.m_21023_(ModEffects.ACIDMAN)||entity.m_21023_(ModEffects.DARKSHADOW)||SkillMath.isSkillActive(entity,"Dragon")||SkillMath.isSkillActive(entity,"henshin"); }
    /**
     * Attributes the entity lacks are skipped, so the list holds between zero and three entries
     * and is unmodifiable.
     */
    private static List<SavedAttribute> attributes(LivingEntity entity) { List<SavedAttribute> values=new ArrayList<>(); captureAttribute(entity,ForgeMod.ENTITY_REACH.get(),18.0,values); captureAttribute(entity,ForgeMod.BLOCK_REACH.get(),18.0,values); captureAttribute(entity,ForgeMod.STEP_HEIGHT_ADDITION.get(),3.0,values); return List.copyOf(values); }
    /**
     * The snapshot is a detached AttributeInstance with a no-op callback, filled from the live
     * instance. verifyExit and rollback both compare against it, and rollback restores from it the
     * same way.
     */
    private static void captureAttribute(LivingEntity entity,Attribute attribute,double decrement,List<SavedAttribute> values) { AttributeInstance instance=entity.m_21051_(attribute); if (instance==null) return; AttributeInstance snapshot=new AttributeInstance(attribute,ignored->{}); snapshot.m_22102_(instance); values.add(new SavedAttribute(instance,snapshot,decrement)); }
    /** Full conservative undo for one observed native form exit. */
    public static final class Exit {
        /**
         * restored stops rollback from running again after one pass that completed without
         * failures.
         */
        private final LivingEntity entity; private final IEntityData data; private final CompoundTag entityTag; private final IPlayerData playerData; private final CompoundTag playerTag; private final CompoundTag sizeTag; private final CompoundTag jumpTag; private final List<SavedAttribute> attributes; private boolean restored;
        private Exit() { entity=null; data=null; entityTag=null; playerData=null; playerTag=null; sizeTag=null; jumpTag=null; attributes=List.of(); }
        private Exit(LivingEntity entity) {
            // Expects SIZE to be present, because sizeTag is read from it without a null check.
            // Player data is optional, and playerTag stays null when it is absent.
            this.entity=entity; data=CapabilityRegistry.getData(entity).orElseThrow(()->new IllegalStateException("MHC capabilities disappeared before form cleanup.")); entityTag=data.serializeNBT().m_6426_(); playerData=CapabilityRegistry.getData2(entity).orElse(null); playerTag=playerData==null?null:playerData.serializeNBT().m_6426_(); sizeTag=entity.m_21124_(ModEffects.SIZE).m_19555_(new CompoundTag()); MobEffectInstance jump=entity.m_21124_(MobEffects.f_19603_); jumpTag=jump==null?null:jump.m_19555_(new CompoundTag()); attributes=AfoForms.attributes(entity);
        }
        public boolean changed() { return entity!=null; }
        private void verifyExit() {
            // The expected tag is the snapshot with only the scale key set to 1.0. Any other
            // difference, a jump effect that is still present, or changed player data fails the
            // check.
            CompoundTag expected=entityTag.m_6426_(); expected.m_128350_(SCALE_TAG,1.0f);
            if (!expected.equals(data.serializeNBT())||entity.m_21023_(MobEffects.f_19603_)||playerData!=null&&!playerTag.equals(playerData.serializeNBT())) throw new IllegalStateException("Giant cleanup changed state beyond scale and its native jump effect.");
            // Each attribute must be finite, free of modifiers, and within 1e-7 of its snapshot
            // base minus the decrement; for example, an entity reach captured at 23.0 must now
            // read 5.0.
            for (SavedAttribute saved:attributes) if (!Double.isFinite(saved.instance().m_22115_())||!saved.instance().m_22122_().isEmpty()||Math.abs(saved.instance().m_22115_()-(saved.snapshot().m_22115_()-saved.decrement()))>1.0e-7) throw new IllegalStateException("Giant cleanup produced unexpected reach or step attributes.");
        }
        public void rollback() {
            // Every restore step runs through attempt, so one failing step does not stop the rest.
            // Failures are thrown together as suppressed exceptions, and restored becomes true
            // only when no step failed.
            if (!changed()||restored) return; List<Throwable> failures=new ArrayList<>();
            attempt(failures,()->data.deserializeNBT(entityTag.m_6426_()));
            // SIZE is re-applied from the snapshot only when it is missing or differs from it, and
            // the current instance is removed first.
            attempt(failures,()->{ MobEffectInstance current=entity.m_21124_(ModEffects.SIZE); if (current==null||!sizeTag.equals(current.m_19555_(new CompoundTag()))) {entity.m_6234_(ModEffects.SIZE); entity.m_147215_(MobEffectInstance.m_19560_(sizeTag.m_6426_()),null);} });
            // The jump effect is always removed and is re-added only if one was captured, so
            // rollback never leaves a jump effect the entity did not have.
            attempt(failures,()->{ entity.m_21195_(MobEffects.f_19603_); if (jumpTag!=null) entity.m_147215_(MobEffectInstance.m_19560_(jumpTag.m_6426_()),null); });
            for (SavedAttribute saved:attributes) attempt(failures,()->saved.instance().m_22102_(saved.snapshot()));
            // Entity data is deserialized a second time after the effect and attribute restores,
            // so the end state is the snapshot even if those steps touched it. After that, player
            // data is restored, the result is verified, and the entity is refreshed and synced.
            attempt(failures,()->data.deserializeNBT(entityTag.m_6426_())); if (playerData!=null) attempt(failures,()->playerData.deserializeNBT(playerTag.m_6426_())); attempt(failures,this::verifyRestored); attempt(failures,entity::m_6210_); attempt(failures,()->AfoStock.sync(entity));
            if (!failures.isEmpty()) { IllegalStateException failure=new IllegalStateException("Giant-form rollback did not finish; check server logs."); failures.forEach(failure::addSuppressed); throw failure; }
            restored=true;
        }
        /**
         * Requires exact equality with every snapshot: the entity tag, SIZE and its tag, the
         * presence and tag of the jump effect, player data, and each attribute's base value and
         * modifier collection.
         */
        private void verifyRestored() { MobEffectInstance size=entity.m_21124_(ModEffects.SIZE),jump=entity.m_21124_(MobEffects.f_19603_); if (!entityTag.equals(data.serializeNBT())||size==null||!sizeTag.equals(size.m_19555_(new CompoundTag()))||(jumpTag==null?jump!=null:jump==null||!jumpTag.equals(jump.m_19555_(new CompoundTag())))||playerData!=null&&!playerTag.equals(playerData.serializeNBT())) throw new IllegalStateException("The captured giant form and capabilities were not fully restored."); for (SavedAttribute saved:attributes) if (Double.compare(saved.instance().m_22115_(),saved.snapshot().m_22115_())!=0||!saved.instance().m_22122_().equals(saved.snapshot().m_22122_())) throw new IllegalStateException("Captured giant reach or step attributes were not fully restored."); }
        /**
         * Only RuntimeException and LinkageError are collected; any other throwable leaves
         * rollback at once.
         */
        private static void attempt(List<Throwable> failures,Runnable action){ try{action.run();}catch(RuntimeException|LinkageError failure){failures.add(failure);} }
    }
    /**
     * Pairs the live attribute instance with its detached copy and the amount a native exit should
     * subtract from it.
     */
    private record SavedAttribute(AttributeInstance instance,AttributeInstance snapshot,double decrement){}
}
