/*
 * Moves the counter used by Iida.Engine off the shared SkillMath skill count and onto a per-player
 * resource keyed "iida" in AfoCustomSkills. The reads and the write inside Engine are redirected
 * together, so Engine reads back what it stored under that key.
 */
package dev.mhc.server.mixin;

import com.kujira.mhc.Ability.Kosei.AClass.Iida;

import dev.mhc.server.AfoCustomSkills;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = Iida.class, remap = false)
public abstract class IidaAfoResourceMixin {

    /**
     * Both getSkillCount calls in Engine are replaced, and exactly two must match.
     */
    @Redirect(method = "Engine(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/level/Level;)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/kujira/mhc/Math/SkillMath;getSkillCount(Lnet/minecraft/world/entity/LivingEntity;)I"),
            remap = false, require = 2, allow = 2)
    private static int mhcServerControl$readEngineFuel(LivingEntity player) {
        return AfoCustomSkills.resourceCount(player, "iida");
    }

    /**
     * The single setSkillCount call writes to the same key the reads use.
     */
    @Redirect(method = "Engine(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/level/Level;)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/kujira/mhc/Math/SkillMath;setSkillCount(Lnet/minecraft/world/entity/LivingEntity;I)V"),
            remap = false, require = 1, allow = 1)
    private static void mhcServerControl$writeEngineFuel(LivingEntity player, int value) {
        AfoCustomSkills.setResourceCount(player, "iida", value);
    }
}
