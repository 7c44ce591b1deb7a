/*
 * Replaces each getGiveSkill() call inside SkillMath.TouchEffect with
 * AfoGameplayHooks.giftSelection, which receives the same entity data, so every one of those reads
 * sees the skill name the hook chooses.
 */
package dev.mhc.server.mixin;

import com.kujira.mhc.variable.entity.IEntityData;

import dev.mhc.server.AfoGameplayHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.kujira.mhc.Math.SkillMath", remap = false)
public abstract class AfoGiftSelectionMixin {

    /**
     * require and allow of 6 pin the redirect to exactly six such calls; any other count makes the
     * mixin fail at load.
     */
    @Redirect(
            method = "TouchEffect(Lnet/minecraft/world/entity/LivingEntity;"
                    + "Ljava/lang/String;F)V",
            at = @At(value = "INVOKE", target = "Lcom/kujira/mhc/variable/"
                    + "entity/IEntityData;getGiveSkill()Ljava/lang/String;"),
            remap = false,
            require = 6,
            allow = 6)
    private static String mhcServerControl$capturedGift(IEntityData data) {
        return AfoGameplayHooks.giftSelection(data);
    }
}
