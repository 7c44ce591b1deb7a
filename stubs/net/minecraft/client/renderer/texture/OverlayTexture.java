// Stand-in for Minecraft's OverlayTexture: the packed overlay coordinates (hurt/white flash) passed to models.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** NO_OVERLAY */
    public static final int f_118083_ = 0;

    private OverlayTexture() {}
}
