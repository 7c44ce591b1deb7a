// Stand-in for Minecraft's BaseFireBlock: fire.
package net.minecraft.world.level.block;

public class BaseFireBlock extends Block {}
