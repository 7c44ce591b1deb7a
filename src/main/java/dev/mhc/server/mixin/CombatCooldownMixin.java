/*
 * Post-processes SkillCD.CD: after the original computes a cooldown for a user and move type,
 * CombatBalance.cooldown receives that value, and its result is what callers get.
 */
package dev.mhc.server.mixin;

import dev.mhc.server.CombatBalance;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.kujira.mhc.Math.SkillCD", remap = false)
public abstract class CombatCooldownMixin {

    /**
     * With require and allow both 2, the target must have exactly two return points for the
     * injection to apply.
     */
    @Inject(method = "CD(Lnet/minecraft/world/entity/LivingEntity;Ljava/lang/String;)I",
            at = @At("RETURN"), cancellable = true, remap = false, require = 2, allow = 2)
    private static void mhcServerControl$cooldown(LivingEntity quirkUser,
                                                  String moveType,
                                                  CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(
                CombatBalance.cooldown(quirkUser, moveType, cir.getReturnValueI()));
    }
}
