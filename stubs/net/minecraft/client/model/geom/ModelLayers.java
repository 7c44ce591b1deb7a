// Stand-in for Minecraft's ModelLayers: the vanilla model layer names the mod uses.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayers {
    /** VILLAGER */
    public static final ModelLayerLocation f_171210_ = new ModelLayerLocation(new ResourceLocation("minecraft", "villager"), "main");

    private ModelLayers() {}
}
