/*
 * Replaces the literal "mogimogi" used inside AllForOne_OriginalSkill with "mineta" when
 * AfoCustomSkills is enabled and the level's f_46443_ flag is false; otherwise the literal stays
 * as it is.
 */
package dev.mhc.server.mixin;

import com.kujira.mhc.Ability.Kosei.AllForOne;

import dev.mhc.server.AfoCustomSkills;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = AllForOne.class, remap = false)
public abstract class AfoCombinationMixin {

    /**
     * require and allow of 1 tie this to exactly one occurrence of the literal in that method;
     * loading fails otherwise.
     */
    @ModifyConstant(
            method = "AllForOne_OriginalSkill("
                    + "Lnet/minecraft/world/entity/LivingEntity;"
                    + "Lnet/minecraft/world/level/Level;)V",
            constant = @Constant(stringValue = "mogimogi"),
            remap = false,
            require = 1,
            allow = 1)
    private static String mhcServerControl$nativeMineta(
            String original, LivingEntity actor, Level level) {
        // Only the server side uses the canonical skill name; the client
        // keeps the original one.
        return AfoCustomSkills.enabled() && !level.f_46443_
                ? "mineta"
                : original;
    }
}
