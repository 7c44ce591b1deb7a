// Stand-in for Forge's EntityRenderersEvent: RegisterRenderers (mod bus) builds each registered entity renderer for the client.
package net.minecraftforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.Event;

public class EntityRenderersEvent extends Event {
    public static class RegisterRenderers extends EntityRenderersEvent {
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            // Builds now; Forge only stores the provider.
            Minecraft.m_91087_().entityRenderers.put(type, provider.create(new EntityRendererProvider.Context()));
        }
    }
}
