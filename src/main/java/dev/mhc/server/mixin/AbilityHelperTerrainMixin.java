/*
 * Runs at the start of AbilityHelper.placeBlockIfAllowed and makes it return false without running
 * when TerrainProtection.mayConstruct rejects the target block position; otherwise the original
 * method runs unchanged.
 */
package dev.mhc.server.mixin;

import dev.mhc.server.TerrainProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.kujira.mhc.Math.AbilityHelper", remap = false)
public abstract class AbilityHelperTerrainMixin {

    /**
     * require and allow of 1 make the mixin fail at load unless exactly one injection point
     * matches in that method.
     */
    @Inject(method = "placeBlockIfAllowed(Lnet/minecraft/world/level/Level;"
            + "DDDLnet/minecraft/world/level/block/Block;IZ)Z", at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1,
            allow = 1)
    private static void mhcServerControl$guardPlacement(
            Level level, double x, double y, double z, Block block,
            int flags, boolean onlyAir,
            CallbackInfoReturnable<Boolean> cancellableResult) {
        // The block the point lies in: -0.5 is in block -1.
        BlockPos pos = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        // Only the position and a state taken from the block decide; flags and onlyAir play no
        // part in the check.
        if (!TerrainProtection.mayConstruct(
                level, pos, block.m_49966_())) {
            // Report the placement as refused in protected terrain.
            cancellableResult.setReturnValue(false);
        }
    }
}
