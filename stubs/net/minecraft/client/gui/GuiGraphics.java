// Stand-in for Minecraft's GuiGraphics: records every string drawn (tooltips marked), in order; fills draw nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /** The text drawn so far, one entry per draw call (one per line for tooltips). */
    public final List<String> text = new ArrayList<>();
    private final int width;
    private final int height;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** guiWidth */
    public int m_280182_() { return width; }

    /** guiHeight */
    public int m_280206_() { return height; }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {}

    /** drawString: returns the x after the text. */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        this.text.add(text);
        return x + font.m_92895_(text);
    }

    /** drawCenteredString */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        // This only records the text; Minecraft's version draws it centred on x.
        this.text.add(text);
    }

    /** renderTooltip */
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        for (FormattedCharSequence line : lines) text.add("(tooltip) " + line.text());
    }
}
