// Stand-in for Minecraft's pathfinder Node: one block position on a path.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Node {
    public final int f_77271_, f_77272_, f_77273_; // x, y, z

    public Node(int x, int y, int z) {
        f_77271_ = x;
        f_77272_ = y;
        f_77273_ = z;
    }

    public BlockPos m_77288_() { return new BlockPos(f_77271_, f_77272_, f_77273_); } // asBlockPos
}
