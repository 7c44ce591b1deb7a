// Stand-in for Minecraft's BlockHitResult: a ray that hit a block, or missed (ending at its end point); face and inside flag are not kept.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final boolean miss;

    private BlockHitResult(boolean miss, Vec3 location) {
        super(location);
        this.miss = miss;
    }

    /**
     * Drops direction, pos and inside, which Minecraft keeps.
     */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside) { this(false, location); }

    public static BlockHitResult m_82426_(Vec3 location, Direction direction, BlockPos pos) { return new BlockHitResult(true, location); } // miss

    public static BlockHitResult m_82426_(Vec3 location, BlockPos pos) { return new BlockHitResult(true, location); } // miss, no face

    @Override public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }
}
