// Stand-in for Minecraft's FormattedCharSequence: one line of text as the font split it.
package net.minecraft.util;

public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence of(String text) {
        return () -> text;
    }
}
