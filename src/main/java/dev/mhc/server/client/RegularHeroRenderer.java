/*
 * Draws RegularHero with the villager model and base villager texture. When outfit() is true and
 * m_20145_() is false, an extra layer draws the model a second time with the plains villager-type
 * texture, colour-multiplied by a role tint and a per-entity shade.
 */
package dev.mhc.server.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhc.server.RegularHero;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class RegularHeroRenderer extends MobRenderer<RegularHero,VillagerModel<RegularHero>> {
    private static final ResourceLocation TEXTURE=new ResourceLocation("minecraft","textures/entity/villager/villager.png");
    public RegularHeroRenderer(EntityRendererProvider.Context context){
        super(context,new VillagerModel<>(context.m_174023_(ModelLayers.f_171210_)),.5F);
        m_115326_(new RenderLayer<>(this){@Override public void m_6494_(PoseStack pose,MultiBufferSource source,int light,RegularHero hero,float swing,float swingAmount,float partial,float age,float yaw,float pitch){
            // floorMod keeps negative hash codes in 0..4, so shade is one of 0.80 to 1.00 in steps
            // of 0.05; a hash of -7 gives 3, so the shade is 0.95.
            if(!hero.outfit()||hero.m_20145_())return;float shade=.8F+Math.floorMod(hero.m_20148_().hashCode(),5)*.05F;
            float[] tint=switch(hero.role()){case VANGUARD->new float[]{.35F,.65F,1F};case DEFENDER->new float[]{1F,.35F,.35F};case STRIKER->new float[]{.5F,1F,.4F};case RANGED->new float[]{.8F,.45F,1F};default->new float[]{.9F,.9F,.9F};};
            var texture=new ResourceLocation("minecraft","textures/entity/villager/type/plains.png");
            // Each tint channel is scaled by shade with alpha fixed at 1, and the model is drawn
            // with no overlay.
            m_117386_().m_7695_(pose,source.m_6299_(RenderType.m_110458_(texture)),light,OverlayTexture.f_118083_,tint[0]*shade,tint[1]*shade,tint[2]*shade,1F);
        }});
    }
    @Override public ResourceLocation m_5478_(RegularHero unused){return TEXTURE;}
}
