// Stand-in for Minecraft's Font: a fixed 6-pixel glyph width for measuring, clipping and wrapping text; draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /**
     * Every character is 6 pixels wide here, while Minecraft's Font measures each glyph's own
     * width.
     */
    private static final int GLYPH = 6;

    /** width */
    public int m_92895_(String text) {
        return text.length() * GLYPH;
    }

    /** plainSubstrByWidth: the longest start of the text that fits the width. */
    public String m_92834_(String text, int width) {
        return text.substring(0, Math.min(text.length(), Math.max(0, width / GLYPH)));
    }

    /** split: the text word-wrapped to lines that fit the width; line breaks in the text are kept. */
    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int max = Math.max(1, width / GLYPH);
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > max) {
                    if (!line.isEmpty()) { lines.add(FormattedCharSequence.of(line.toString())); line.setLength(0); }
                    lines.add(FormattedCharSequence.of(word.substring(0, max)));
                    word = word.substring(max);
                }
                if (!line.isEmpty() && line.length() + 1 + word.length() > max) {
                    lines.add(FormattedCharSequence.of(line.toString()));
                    line.setLength(0);
                }
                line.append(line.isEmpty() ? "" : " ").append(word);
            }
            lines.add(FormattedCharSequence.of(line.toString()));
        }
        return lines;
    }
}
