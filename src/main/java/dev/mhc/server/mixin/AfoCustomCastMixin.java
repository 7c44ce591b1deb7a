/*
 * Gates KoseiSkills.Skill: when AfoCustomSkills.allowRuntime refuses the actor and the skill name
 * passed at runtime, the call is cancelled at its start and no skill code runs.
 */
package dev.mhc.server.mixin;

import com.kujira.mhc.Ability.KoseiSkills;

import dev.mhc.server.AfoCustomSkills;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KoseiSkills.class, remap = false)
public abstract class AfoCustomCastMixin {

    // Validate the skill before the native dispatcher runs it.
    @Inject(method = "Skill(Lnet/minecraft/world/entity/LivingEntity;"
            + "Lnet/minecraft/world/level/Level;Ljava/lang/String;)V",
            at = @At("HEAD"), cancellable = true, remap = false,
            require = 1, allow = 1)
    private static void mhcServerControl$validateExecution(
            LivingEntity actor, Level level, String runtimeSkill,
            CallbackInfo rejected) {
        // Cancelling a void method at HEAD skips its whole body; there is no result to set, so
        // callers see the call finish normally.
        if (!AfoCustomSkills.allowRuntime(actor, runtimeSkill)) {
            rejected.cancel();
        }
    }
}
