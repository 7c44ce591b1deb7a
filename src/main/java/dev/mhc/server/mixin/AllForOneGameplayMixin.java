/*
 * Redirects both calls to SkillMath.TouchEffect inside AllForOne.Take_Give to
 * AfoGameplayHooks.touchEffect with the same actor, effect id and reach, so the native effect call
 * is replaced rather than merely observed.
 */
package dev.mhc.server.mixin;

import com.kujira.mhc.Ability.Kosei.AllForOne;

import dev.mhc.server.AfoGameplayHooks;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = AllForOne.class, remap = false)
public abstract class AllForOneGameplayMixin {

    /**
     * With require and allow both 2, the mixin fails unless exactly two call sites match.
     */
    @Redirect(method = "Take_Give",
            at = @At(value = "INVOKE",
                    target = "Lcom/kujira/mhc/Math/SkillMath;TouchEffect(Lnet/minecraft/world/entity/LivingEntity;Ljava/lang/String;F)V"),
            remap = false, require = 2, allow = 2)
    private static void mhcServerControl$recordNativeAfo(LivingEntity actor,
                                                         String effectId,
                                                         float reach) {
        AfoGameplayHooks.touchEffect(actor, effectId, reach);
    }
}
