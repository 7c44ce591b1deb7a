/*
 * Sends each player a periodic readout of the living entity they aim at, or an empty readout when
 * nothing qualifies. tick staggers players by tick counter and entity id, then calls show. show
 * builds a policy context from the player's capability data and effects, raycasts when the policy
 * allows, and sends a CompanionNetwork.Target holding the target's id, UUID, dimension, bounded
 * name and canonical skill. Any other outcome sends Target.empty(). describe builds the same
 * name-and-quirk pairing as text.
 */
package dev.mhc.server;

import com.kujira.mhc.Math.SkillMath;
import com.kujira.mhc.Math.Utils;
import com.kujira.mhc.init.ModEffects;
import com.kujira.mhc.variable.CapabilityRegistry;
import com.kujira.mhc.variable.entity.IEntityData;

import dev.mhc.server.core.AfoTargetReadoutPolicy;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/** Periodically sends each eligible player the living entity they are aiming at, or an empty readout. */
public final class AfoTargetReadout {
    private AfoTargetReadout() {}

    public static void tick(MinecraftServer server) {
        // With either switch off, nothing is sent at all, not even an empty readout.
        if (!AfoStock.enabled() || !ServerConfig.AFO_TARGET_READOUT_ENABLED.get()) return;
        int interval = ServerConfig.AFO_TARGET_READOUT_INTERVAL_TICKS.get();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Adding the entity id spreads players over different ticks. floorMod keeps the result
            // non-negative: with interval 10, counter 37 and id 3, the sum 40 gives 0 and the
            // readout is shown. An interval of 0 would throw ArithmeticException.
            if (Math.floorMod(player.f_19797_ + player.m_19879_(), interval) == 0) show(player);
        }
    }

    private static void show(ServerPlayer player) {
        IEntityData data = CapabilityRegistry.getData(player).orElse(null);
        // Missing capability data makes both idle and the quirk flag in the context false.
        // Otherwise idle needs none of the three effects and an empty skill from both lookups.
        boolean idle = data != null && !player.m_21023_(ModEffects.START)
                && !player.m_21023_(ModEffects.WAIT)
                && !player.m_21023_(ModEffects.DISABLE) && data.getNowSkill().isEmpty()
                && SkillMath.getNowSkill(player).isEmpty();
        AfoTargetReadoutPolicy.Context context = new AfoTargetReadoutPolicy.Context(
                true, player.m_6084_(), player.m_5833_(),
                data != null && AfoStock.canonical(data.getSkill()).equals("allforone"), idle);
        // A refusal still sends an empty readout, so a stale target is replaced.
        if (!AfoTargetReadoutPolicy.shouldShow(context)) { clear(player); return; }
        double range = ServerConfig.AFO_TARGET_READOUT_RANGE.get();
        HitResult hit = Utils.raycastForEntity(player.m_9236_(), player, (float) range, true, 0.4f);
        // Self, non-living hits and entities failing either of the two target checks all fall back
        // to the empty readout.
        if (!(hit instanceof EntityHitResult entityHit)
                || !(entityHit.m_82443_() instanceof LivingEntity target)
                || target == player
                || !target.m_6084_() || target.m_213877_()) {
            clear(player); return;
        }
        // requireData or the send may throw. The name and skill are cut to 64 and 128 characters.
        try {
            IEntityData targetData = AfoStock.requireData(target);
            CompanionNetwork.send(player, new CompanionNetwork.Target(target.m_19879_(), target.m_20148_(),
                    target.m_9236_().m_46472_().m_135782_().toString(),
                    AfoUi.bounded(target.m_7755_().getString(), 64),
                    AfoUi.bounded(AfoStock.canonical(targetData.getSkill()), 128)));
        } catch (RuntimeException | LinkageError unavailable) {
            // A failed read or send clears the readout instead of failing the tick.
            clear(player);
        }
    }

    private static void clear(ServerPlayer player) {
        CompanionNetwork.send(player, CompanionNetwork.Target.empty());
    }

    /** Summary text of the target's name and quirk. */
    public static String describe(LivingEntity target) {
        // Unlike show, describe does not catch failures from requireData; they reach the caller.
        IEntityData data = AfoStock.requireData(target);
        return AfoTargetReadoutPolicy.summary(
                target.m_7755_().getString(),
                QuirkService.display(AfoStock.canonical(data.getSkill())));
    }
}
