/*
 * Redirects the setSkillCount call in each of Mogi, MogiRush and MogiWhip to AfoCustomSkills under
 * the "mineta" key, one site per method and three in all.
 */
package dev.mhc.server.mixin;

import com.kujira.mhc.Ability.Kosei.AClass.MogiMogi;

import dev.mhc.server.AfoCustomSkills;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = MogiMogi.class, remap = false)
public abstract class MogiAfoResourceMixin {

    @Redirect(method = {
            "Mogi(Lnet/minecraft/world/entity/LivingEntity;)V",
            "MogiRush(Lnet/minecraft/world/entity/LivingEntity;)V",
            "MogiWhip(Lnet/minecraft/world/entity/LivingEntity;)V"
    },
            at = @At(value = "INVOKE",
                    target = "Lcom/kujira/mhc/Math/SkillMath;setSkillCount(Lnet/minecraft/world/entity/LivingEntity;I)V"),
            remap = false, require = 3, allow = 3)
    private static void mhcServerControl$writeMinetaAmmunition(LivingEntity player, int value) {
        // No getSkillCount call is redirected here, so any read in these methods still goes to
        // SkillMath.
        AfoCustomSkills.setResourceCount(player, "mineta", value);
    }
}
