// Stand-in for Minecraft's chat Component: styled text with appended parts; getString() is the plain text.
package net.minecraft.network.chat;

public interface Component {
    /** literal */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null); }

    /** translatable: shows the current language's text for the key, or the key itself */
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key); }

    String getString();

    /** The plain text with " [-> /command]" after each clickable part, so a console user sees what a chat button does. */
    default String consoleString() { return getString(); }
}
