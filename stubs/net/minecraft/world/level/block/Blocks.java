// Stand-in for Minecraft's Blocks: the vanilla blocks a flat test world and its terrain checks need, registered under their ids.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    public static final Block f_50016_ = register("air", new Block()); // AIR
    public static final Block f_50069_ = register("stone", new Block()); // STONE
    public static final Block f_49992_ = register("sand", new FallingBlock()); // SAND
    public static final Block f_49990_ = register("water", new LiquidBlock()); // WATER
    public static final Block f_50083_ = register("fire", new BaseFireBlock()); // FIRE

    private Blocks() {}

    private static Block register(String id, Block block) { return BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", id), block); }
}
