/*
 * Guards Compress.Asshuku. Before the original runs, TerrainProtection.protectsExtraction is asked
 * about the player's level, the origin block and the size. A true answer cancels the whole call,
 * so none of the original body runs.
 */
package dev.mhc.server.mixin;

import dev.mhc.server.TerrainProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.kujira.mhc.Ability.Kosei.Rengo.Compress", remap = false)
public abstract class CompressTerrainMixin {

    @Inject(method = "Asshuku(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/entity/player/Player;I)V",
            at = @At("HEAD"), cancellable = true, remap = false, require = 1, allow = 1)
    private static void mhcServerControl$protectExtraction(BlockPos origin,
                                                           Player player,
                                                           int size,
                                                           CallbackInfo ci) {
        // Size is passed through unchanged; how it maps to an area is left to TerrainProtection.
        if (TerrainProtection.protectsExtraction(player.m_9236_(), origin, size)) {
            ci.cancel();
        }
    }
}
