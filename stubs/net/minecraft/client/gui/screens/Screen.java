// Stand-in for Minecraft's Screen: widget list, focus, init/tick/close and a recorded frame; the console and tests act on it.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    private final Component title;
    /** minecraft */
    protected Minecraft f_96541_;
    /** font */
    protected Font f_96547_;
    /** width, height */
    public int f_96543_, f_96544_;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;
    private List<String> drawn = List.of();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component title() {
        return title;
    }

    /** Opening: size and client set, then the widgets built. */
    public void init(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        m_232761_();
    }

    /** init: builds the widgets. */
    protected void m_7856_() {}

    /** rebuildWidgets: drops every widget and the focus, then builds them again. */
    protected void m_232761_() {
        widgets.clear();
        focused = null;
        m_7856_();
    }

    /** addRenderableWidget */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** setFocused */
    public void m_7522_(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }

    /** tick */
    public void m_86600_() {}

    /** onClose */
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(null);
    }

    /** mouseScrolled */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // This always returns false here, while Minecraft's Screen passes the scroll to the widget
        // under the cursor.
        return false;
    }

    /** renderBackground */
    public void m_280273_(GuiGraphics graphics) {}

    /** render: widgets draw nothing here; the hovered widget's tooltip is drawn. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : widgets) {
            if (widget.tooltip() != null && widget.isMouseOver(mouseX, mouseY)) {
                graphics.m_280245_(f_96547_, f_96547_.m_92923_(widget.tooltip().message(), 170), mouseX, mouseY);
            }
        }
    }

    public List<AbstractWidget> widgets() {
        return List.copyOf(widgets);
    }

    /** Renders one frame at the cursor position and returns the text drawn. */
    public List<String> frame() {
        GuiGraphics graphics = new GuiGraphics(f_96543_, f_96544_);
        m_88315_(graphics, (int) GLFW.cursorX(), (int) GLFW.cursorY(), 0F);
        drawn = List.copyOf(graphics.text);
        return drawn;
    }

    /** The text of the last frame. */
    public List<String> drawn() {
        return drawn;
    }

    /** Title, widgets and the text of a fresh frame, one line each. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        lines.add("Screen: " + title.getString());
        for (AbstractWidget widget : widgets) lines.add("  " + widget.describe());
        for (String text : frame()) lines.add("  text: " + text);
        return lines;
    }

    /**
     * Clicks a widget by label: an exact match, else the one label containing the text (case ignored). The widget gets
     * the focus and, when active, its click.
     */
    public void click(String label) {
        AbstractWidget widget = widgets.stream().filter(w -> w.label().equals(label)).findFirst().orElse(null);
        if (widget == null) {
            String needle = label.toLowerCase(Locale.ROOT);
            List<AbstractWidget> matches = widgets.stream().filter(w -> w.label().toLowerCase(Locale.ROOT).contains(needle)).toList();
            if (matches.size() != 1) {
                throw new IllegalArgumentException(matches.isEmpty() ? "No widget labelled \"" + label + "\""
                        : "\"" + label + "\" matches " + matches.size() + " widgets: "
                        + String.join(", ", matches.stream().map(AbstractWidget::label).toList()));
            }
            widget = matches.get(0);
        }
        if (!widget.f_93623_) throw new IllegalStateException("\"" + widget.label() + "\" is inactive");
        m_7522_(widget);
        widget.onClick();
    }

    /** Types into the focused edit box; with none focused, the screen's first edit box is clicked first. */
    public void type(String text) {
        if (!(focused instanceof EditBox)) {
            EditBox box = (EditBox) widgets.stream().filter(w -> w instanceof EditBox).findFirst()
                    .orElseThrow(() -> new IllegalStateException("This screen has no text field"));
            m_7522_(box);
        }
        ((EditBox) focused).type(text);
    }
}
