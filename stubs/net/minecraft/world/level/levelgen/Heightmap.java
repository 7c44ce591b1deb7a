// Stand-in for Minecraft's Heightmap: only its kinds, which spawn placement rules name.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types { MOTION_BLOCKING_NO_LEAVES }
}
