/*
 * Widens one check inside the Taijutsu Punch lambda. Where it asks SkillMath.isSkillActive about
 * the player and a move name, the answer is also true when AfoCustomSkills.selectedPunchModifier
 * reports that move for the player.
 */
package dev.mhc.server.mixin;

import com.kujira.mhc.Ability.Taijutsu.Taijutsu;
import com.kujira.mhc.Math.SkillMath;

import dev.mhc.server.AfoCustomSkills;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = Taijutsu.class, remap = false)
public abstract class JukaAfoPunchMixin {

    @Redirect(method = "lambda$Punch$30(Lnet/minecraft/world/entity/LivingEntity;)Z",
            at = @At(value = "INVOKE",
                    target = "Lcom/kujira/mhc/Math/SkillMath;isSkillActive(Lnet/minecraft/world/entity/LivingEntity;Ljava/lang/String;)Z"),
            remap = false, require = 1, allow = 1)
    private static boolean mhcServerControl$includeSelectedHeavyPayload(LivingEntity player,
                                                                        String activeMove) {
        // The native check runs first and short-circuits, so selectedPunchModifier is consulted
        // only when the move is not natively active.
        return SkillMath.isSkillActive(player, activeMove)
                || AfoCustomSkills.selectedPunchModifier(player, activeMove);
    }
}
