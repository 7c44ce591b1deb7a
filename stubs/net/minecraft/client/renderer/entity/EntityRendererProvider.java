// Stand-in for Minecraft's EntityRendererProvider: builds an entity renderer from the client's renderer context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        /** bakeLayer */
        public ModelPart m_174023_(ModelLayerLocation layer) {
            // Any layer gives an empty part here; Minecraft throws for a layer with no model.
            return new ModelPart();
        }
    }
}
