// Stand-in for Minecraft's AbstractWidget: a placed, labelled widget with active/focus state and an optional tooltip; draws nothing itself.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected final int x, y, width, height;
    protected final Component message;
    /** active */
    public boolean f_93623_ = true;
    private boolean focused;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** setTooltip */
    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public Tooltip tooltip() {
        return tooltip;
    }

    /** isFocused */
    public boolean m_93696_() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public String label() {
        return message.getString();
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        // The active flag is not checked here, while Minecraft's widget also needs it for a hover.
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** A left click on the widget (only reached while it is active). */
    public abstract void onClick();

    /** One line for the console's screen listing. */
    public String describe() {
        return (f_93623_ ? "" : " (inactive)") + (focused ? " (focused)" : "") + " @" + x + "," + y + " " + width + "x" + height
                + (tooltip == null ? "" : " tooltip: " + tooltip.message().getString().replace("\n", " / "));
    }
}
