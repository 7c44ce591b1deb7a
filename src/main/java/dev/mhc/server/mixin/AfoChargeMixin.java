/*
 * Changes SkillMath.Wait in two ways. The literal charge limit 40 is replaced for server players
 * whose current skill is allforone_1 while AfoStock is enabled, and every other actor keeps the
 * native value. After each return from Wait, an actor that still has the wait effect gets charging
 * feedback from AfoGameplayHooks.
 */
package dev.mhc.server.mixin;

import com.kujira.mhc.Math.SkillMath;
import com.kujira.mhc.init.ModEffects;
import com.kujira.mhc.variable.CapabilityRegistry;
import com.kujira.mhc.variable.entity.IEntityData;

import dev.mhc.server.AfoGameplayHooks;
import dev.mhc.server.AfoStock;
import dev.mhc.server.ServerConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SkillMath.class, remap = false)
public abstract class AfoChargeMixin {

    /**
     * Mixin rewrites the one literal 40 in Wait; loading fails if it appears zero times or more
     * than once.
     */
    @ModifyConstant(
            method = "Wait(Lnet/minecraft/world/entity/LivingEntity;)V",
            constant = @Constant(intValue = 40),
            remap = false,
            require = 1,
            allow = 1)
    private static int mhcServerControl$afoChargeLimit(
            int nativeLimit, LivingEntity actor) {
        if (!(actor instanceof ServerPlayer)
                || !AfoStock.enabled()) {
            return nativeLimit;
        }
        // An actor without the capability is read as null and keeps the native limit.
        IEntityData data = CapabilityRegistry.getData(actor).orElse(null);
        // Math.max lets the config only lengthen the wait: a configured 20 still gives 40, while
        // 100 gives 100.
        return data != null && data.getNowSkill().equals("allforone_1")
                ? Math.max(nativeLimit,
                        ServerConfig.AFO_STEAL_CHARGE_TICKS.get())
                : nativeLimit;
    }

    // Give charging feedback while the wait effect is still active.
    @Inject(method = "Wait(Lnet/minecraft/world/entity/LivingEntity;)V",
            at = @At("RETURN"), remap = false, require = 1)
    private static void mhcServerControl$afoChargingFeedback(
            LivingEntity actor, CallbackInfo finished) {
        // This feedback is not limited to server players or to AfoStock being enabled; any actor
        // that still has the effect gets it.
        if (actor.m_21023_(ModEffects.WAIT)) {
            AfoGameplayHooks.chargingFeedback(actor);
        }
    }
}
