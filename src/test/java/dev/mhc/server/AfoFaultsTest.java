package dev.mhc.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhc.server.mixin.AbilityHelperTerrainMixin;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Faults found in the AFO files and their mixin handlers. */
class AfoFaultsTest {
    /** The native placement helper's HEAD guard checks the block that contains the given point. */
    @Test
    void placementGuardChecksTheBlockThePointLiesIn() throws Exception {
        // The protected box spans x -8..8, y 0..255, z -8..8, so both probe points below lie
        // inside it and only the block under each point differs.
        try (TestServer server = TestServer.start("[terrain]",
                "areaRules = [\"spawn|minecraft:overworld|protect|-8|0|-8|8|255|8\"]")) {
            ServerLevel overworld = server.host.server.m_129783_();
            overworld.m_7731_(new BlockPos(-1, 65, 0), Blocks.f_49990_.m_49966_(), 3);
            // The handler is looked up by its exact name and parameter list, so renaming it or
            // changing its signature breaks this test before any assertion runs.
            Method guard = AbilityHelperTerrainMixin.class.getDeclaredMethod("mhcServerControl$guardPlacement",
                    Level.class, double.class, double.class, double.class, Block.class, int.class, boolean.class,
                    CallbackInfoReturnable.class);
            guard.setAccessible(true);
            // x = -0.5 lies in block -1, which holds protected water: placing stone there is refused.
            CallbackInfoReturnable<Boolean> inWater = new CallbackInfoReturnable<>("placeBlockIfAllowed", true, null);
            // The first argument is null because the handler is static. -0.5 floors to block -1;
            // rounding toward zero would wrongly check block 0.
            guard.invoke(null, overworld, -0.5, 65.5, 0.5, Blocks.f_50069_, 3, false, inWater);
            assertTrue(inWater.isCancelled());
            assertFalse(inWater.getReturnValue());
            // x = 0.5 lies in block 0, which is air: the placement goes ahead.
            CallbackInfoReturnable<Boolean> inAir = new CallbackInfoReturnable<>("placeBlockIfAllowed", true, null);
            guard.invoke(null, overworld, 0.5, 65.5, 0.5, Blocks.f_50069_, 3, false, inAir);
            assertFalse(inAir.isCancelled());
        }
    }
}
