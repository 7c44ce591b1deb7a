// Stand-in for Forge's RenderGuiOverlayEvent: posted around one HUD overlay with the GuiGraphics it is drawn with.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RenderGuiOverlayEvent extends Event {
    private final GuiGraphics graphics;
    private final float partialTick;
    private final NamedGuiOverlay overlay;

    protected RenderGuiOverlayEvent(GuiGraphics graphics, float partialTick, NamedGuiOverlay overlay) {
        this.graphics = graphics;
        this.partialTick = partialTick;
        this.overlay = overlay;
    }

    public GuiGraphics getGuiGraphics() { return graphics; }

    public float getPartialTick() { return partialTick; }

    public NamedGuiOverlay getOverlay() { return overlay; }

    /** After the overlay was drawn. */
    public static class Post extends RenderGuiOverlayEvent {
        public Post(GuiGraphics graphics, float partialTick, NamedGuiOverlay overlay) {
            super(graphics, partialTick, overlay);
        }
    }
}
