/*
 * Inside OneForAll.Air, the single getSkill() read is replaced by AfoModes.ofaAirPrimary, which
 * gets both the entity data and the actor, so the skill name that Air checks comes from AfoModes
 * instead of the stored value.
 */
package dev.mhc.server.mixin;

import com.kujira.mhc.Ability.Kosei.OneForAll;
import com.kujira.mhc.variable.entity.IEntityData;

import dev.mhc.server.AfoModes;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = OneForAll.class, remap = false)
public abstract class AfoOneForAllMixin {

    /**
     * A redirect handler for an instance call takes the receiver first and may then take the
     * target method's own arguments, here the actor.
     */
    @Redirect(method = "Air(Lnet/minecraft/world/entity/LivingEntity;)Z",
            at = @At(value = "INVOKE", target = "Lcom/kujira/mhc/variable/"
                    + "entity/IEntityData;getSkill()Ljava/lang/String;"),
            remap = false,
            require = 1,
            allow = 1)
    private static String mhcServerControl$storedDekuAir(
            IEntityData data, LivingEntity actor) {
        return AfoModes.ofaAirPrimary(actor, data);
    }
}
