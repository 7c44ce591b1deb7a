// Stand-in for Forge's VanillaGuiOverlay: the vanilla HUD overlays the client posts (only the crosshair).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    CROSSHAIR("crosshair");

    private final NamedGuiOverlay type;

    VanillaGuiOverlay(String id) {
        type = new NamedGuiOverlay(new ResourceLocation("minecraft", id));
    }

    public ResourceLocation id() { return type.id(); }

    public NamedGuiOverlay type() { return type; }
}
