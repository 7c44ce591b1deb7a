// Stand-in for Minecraft's BlockState: a block in a position; one state per block here.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block m_60734_() { return block; } // getBlock

    public boolean m_60795_() { return block == Blocks.f_50016_; } // isAir

    @Override public String toString() { return block.toString(); }
}
