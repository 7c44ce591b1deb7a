// Stand-in for Minecraft's ChatFormatting: the chat colours the mod styles text with.
package net.minecraft;

public enum ChatFormatting {
    /**
     * Only three of Minecraft's formatting codes; others such as RED or BOLD are absent.
     */
    AQUA, GRAY, GREEN
}
