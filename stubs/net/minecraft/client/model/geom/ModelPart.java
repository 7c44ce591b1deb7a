// Stand-in for Minecraft's ModelPart: a baked model layer, holding nothing.
package net.minecraft.client.model.geom;

public class ModelPart {}
