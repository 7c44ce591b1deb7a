/*
 * Hooks the per-slot cooldown getter and setter of PlayerCap so that, for server players,
 * AfoCooldowns sees every write and decides every read. A setCoolDown call runs nativeWrite before
 * the original body and afterNativeWrite after it. getCoolDown first computes its own value, then
 * hands it to nativeRead, whose result replaces it. Entities that are not a ServerPlayer pass
 * through untouched.
 */
package dev.mhc.server.mixin;

import dev.mhc.server.AfoCooldowns;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Route the original per-slot cooldown reads and writes of server players through AfoCooldowns.
@Mixin(targets = "com.kujira.mhc.variable.entity.PlayerCap", remap = false)
public abstract class AfoPlayerCooldownMixin {

    /**
     * Shadowed owner of the capability; it is what decides whether a call is rerouted.
     */
    @Shadow @Final private LivingEntity livingEntity;

    @Inject(method = "getCoolDown(I)I", at = @At("RETURN"), cancellable = true,
            remap = false, require = 1, allow = 1)
    private void mhcServerControl$readCooldown(int moveIndex, CallbackInfoReturnable<Integer> cir) {
        if (this.livingEntity instanceof ServerPlayer player) {
            cir.setReturnValue(AfoCooldowns.nativeRead(player, moveIndex, cir.getReturnValueI()));
        }
    }

    @Inject(method = "setCoolDown(II)V", at = @At("HEAD"), remap = false,
            require = 1, allow = 1)
    private void mhcServerControl$recordCooldown(int moveIndex, int cooldown, CallbackInfo ci) {
        if (this.livingEntity instanceof ServerPlayer player) {
            AfoCooldowns.nativeWrite(player, moveIndex, cooldown);
        }
    }

    /**
     * Runs at RETURN so afterNativeWrite sees the state after the original setter has stored its
     * value; it receives only the cooldown, not the slot.
     */
    @Inject(method = "setCoolDown(II)V", at = @At("RETURN"), remap = false,
            require = 1, allow = 1)
    private void mhcServerControl$projectCooldown(int moveIndex, int cooldown, CallbackInfo ci) {
        if (this.livingEntity instanceof ServerPlayer player) {
            AfoCooldowns.afterNativeWrite(player, cooldown);
        }
    }
}
