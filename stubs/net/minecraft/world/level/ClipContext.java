// Stand-in for Minecraft's ClipContext: a ray between two points for Level.clip.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    public enum Block { COLLIDER }

    public enum Fluid { NONE }

    final Vec3 from, to;

    /**
     * Block, fluid and entity are ignored, unlike Minecraft.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
    }
}
