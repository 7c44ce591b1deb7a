// Stand-in for Minecraft's chat Style: immutable colour, click action and hover text of a component.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Unlike Minecraft's Style, holds no bold or italic flags.
 */
public final class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, null, null);

    final ChatFormatting color;
    final ClickEvent click;
    final HoverEvent hover;

    private Style(ChatFormatting color, ClickEvent click, HoverEvent hover) {
        this.color = color;
        this.click = click;
        this.hover = hover;
    }

    /** withColor */
    public Style m_131140_(ChatFormatting color) { return new Style(color, click, hover); }

    /** withClickEvent */
    public Style m_131142_(ClickEvent click) { return new Style(color, click, hover); }

    /** withHoverEvent */
    public Style m_131144_(HoverEvent hover) { return new Style(color, click, hover); }
}
