/*
 * Adds three vetoes to SkillMath's targeting: lieutenant rules, NPC faction rules and claim
 * protection. A true result from isLog becomes false when any of them blocks the actor and target
 * pair, and TouchEffect is cancelled at its start when any of them blocks the touch.
 */
package dev.mhc.server.mixin;

import com.kujira.mhc.Math.SkillMath;

import dev.mhc.server.AfoLieutenants;
import dev.mhc.server.ClaimProtection;
import dev.mhc.server.NpcFactions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SkillMath.class, remap = false)
public abstract class AfoLieutenantRelationsMixin {

    // Turn a native "may attack" answer into false for protected relations.
    @Inject(method = "isLog(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/LivingEntity;)Z",
            at = @At("RETURN"), cancellable = true, remap = false,
            require = 1)
    private static void mhcServerControl$protectLieutenantRelations(
            Entity actor, LivingEntity target,
            CallbackInfoReturnable<Boolean> result) {
        // A native false is never changed, so these checks can only narrow who may be hit; they
        // run only when the answer is true, and || stops at the first blocker, so later checks may
        // not be called.
        if (result.getReturnValueZ()
                && (AfoLieutenants.blocksAttack(actor, target)
                || NpcFactions.blocksAttack(actor, target)
                || ClaimProtection.blocks(actor, target))) {
            result.setReturnValue(false);
        }
    }

    // Also guard the common touch entry point.
    @Inject(method = "TouchEffect(Lnet/minecraft/world/entity/LivingEntity;"
            + "Ljava/lang/String;F)V",
            at = @At("HEAD"), cancellable = true, remap = false,
            require = 1, allow = 1)
    private static void mhcServerControl$protectDirectTouches(
            LivingEntity actor, String runtimeSkill, float radius,
            CallbackInfo rejected) {
        // The checks run in order and stop at the first true; cancelling at HEAD skips the whole
        // touch body, including the getGiveSkill reads that AfoGiftSelectionMixin redirects.
        if (AfoLieutenants.blocksTouch(actor, runtimeSkill, radius)
                || NpcFactions.blocksTouch(actor, runtimeSkill, radius)
                || ClaimProtection.blocksTouch(
                        actor, runtimeSkill, radius)) {
            rejected.cancel();
        }
    }
}
