/*
 * Stops despawn checks for MHCEntity instances that AfoLieutenants manages, while that feature is
 * enabled. Two injections target checkDespawn() and m_6043_(); each has require 0, but their
 * shared group demands exactly one successful injection. Both hand off to protect, which cancels
 * the check at its start.
 */
package dev.mhc.server.mixin;

import dev.mhc.server.AfoLieutenants;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.kujira.mhc.entity.MHCEntity", remap = false)
public abstract class AfoLieutenantDespawnMixin {

    @Inject(method = "checkDespawn()V", at = @At("HEAD"),
            cancellable = true, remap = false, require = 0, allow = 1)
    @Group(name = "mhcServerControl$lieutenantDespawn",
            min = 1, max = 1)
    private void mhcServerControl$namedDespawn(
            CallbackInfo cancellableDespawn) {
        protect(cancellableDespawn);
    }

    @Inject(method = "m_6043_()V", at = @At("HEAD"),
            cancellable = true, remap = false, require = 0, allow = 1)
    @Group(name = "mhcServerControl$lieutenantDespawn",
            min = 1, max = 1)
    private void mhcServerControl$srgDespawn(
            CallbackInfo cancellableDespawn) {
        protect(cancellableDespawn);
    }

    @Unique
    private void protect(CallbackInfo cancellableDespawn) {
        // Casting through Object lets this be used as the target entity, which Java would refuse
        // directly because the mixin class doesn't extend Entity.
        Object self = this;
        if (AfoLieutenants.enabled()
                && AfoLieutenants.isManaged((Entity) self)) {
            cancellableDespawn.cancel();
        }
    }
}
