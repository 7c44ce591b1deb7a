// Stand-in for Minecraft's Block: a block kind with one default state (block properties are not modelled).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState = new BlockState(this);

    public BlockState m_49966_() { return defaultState; } // defaultBlockState

    @Override public String toString() {
        var id = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
