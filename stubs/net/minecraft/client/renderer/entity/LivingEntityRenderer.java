// Stand-in for Minecraft's LivingEntityRenderer: a renderer with a model and render layers (nothing is drawn here).
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    protected final M model;
    public final List<RenderLayer<T, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        // The shadow radius is ignored here; Minecraft's renderer keeps it.
        this.model = model;
    }

    public M model() {
        return model;
    }

    /** addLayer */
    protected boolean m_115326_(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }
}
