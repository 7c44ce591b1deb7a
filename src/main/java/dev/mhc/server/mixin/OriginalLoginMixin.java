/*
 * Cancels joinPlayer.SetChakura at its head for server player logins whenever ServerConfig.ENABLED
 * is true; otherwise the original handler runs unchanged.
 */
package dev.mhc.server.mixin;

import com.kujira.mhc.event.joinPlayer;

import dev.mhc.server.ServerConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Skip the original login enrollment for server players while the mod is enabled.
@Mixin(value = joinPlayer.class, remap = false)
public abstract class OriginalLoginMixin {

    @Inject(method = "SetChakura", at = @At("HEAD"),
            cancellable = true, remap = false)
    private static void mhcServerControl$replaceEnrollment(PlayerEvent.PlayerLoggedInEvent event, CallbackInfo ci) {
        // ENABLED is read on every login, so changing it affects later logins without reapplying
        // the mixin.
        if (event.getEntity() instanceof ServerPlayer && ServerConfig.ENABLED.get()) {
            ci.cancel();
        }
    }
}
