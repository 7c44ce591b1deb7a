/*
 * Passes the float returned by SkillMath.Damage and SkillMath.TaijutsuDamage through
 * CombatBalance.damage together with the source entity, so callers of either method get the
 * balanced figure.
 */
package dev.mhc.server.mixin;

import dev.mhc.server.CombatBalance;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.kujira.mhc.Math.SkillMath", remap = false)
public abstract class CombatDamageMixin {

    @Inject(method = {"Damage(Lnet/minecraft/world/entity/LivingEntity;D)F",
                      "TaijutsuDamage(Lnet/minecraft/world/entity/LivingEntity;D)F"},
            at = @At("RETURN"), cancellable = true, remap = false, require = 2, allow = 2)
    private static void mhcServerControl$damage(LivingEntity source,
                                                double percent,
                                                CallbackInfoReturnable<Float> cir) {
        // The percent argument is not forwarded; CombatBalance sees only the source and the
        // already computed damage.
        cir.setReturnValue(CombatBalance.damage(source, cir.getReturnValueF()));
    }
}
