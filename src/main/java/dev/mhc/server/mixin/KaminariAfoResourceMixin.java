/*
 * Redirects the SkillMath skill-count read and write inside Kaminari.ElectricGage to a per-player
 * resource keyed "kaminari" in AfoCustomSkills, so the gauge logic works on that counter instead
 * of the shared one. Exactly one read site and one write site must match.
 */
package dev.mhc.server.mixin;

import com.kujira.mhc.Ability.Kosei.AClass.Kaminari;

import dev.mhc.server.AfoCustomSkills;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = Kaminari.class, remap = false)
public abstract class KaminariAfoResourceMixin {

    @Redirect(method = "ElectricGage(Lnet/minecraft/world/entity/LivingEntity;I)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/kujira/mhc/Math/SkillMath;getSkillCount(Lnet/minecraft/world/entity/LivingEntity;)I"),
            remap = false, require = 1, allow = 1)
    private static int mhcServerControl$readElectricity(LivingEntity player) {
        // The int argument of ElectricGage is not seen here; only the player selects the counter.
        return AfoCustomSkills.resourceCount(player, "kaminari");
    }

    @Redirect(method = "ElectricGage(Lnet/minecraft/world/entity/LivingEntity;I)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/kujira/mhc/Math/SkillMath;setSkillCount(Lnet/minecraft/world/entity/LivingEntity;I)V"),
            remap = false, require = 1, allow = 1)
    private static void mhcServerControl$writeElectricity(LivingEntity player, int value) {
        AfoCustomSkills.setResourceCount(player, "kaminari", value);
    }
}
