// Stand-in for blaze3d's Window: a fixed-size window with a handle and no native window behind it (GUI scale 1).
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** getWindow: the GLFW handle. */
    public long m_85439_() { return 1L; }

    /** getScreenWidth */
    public int m_85443_() { return width; }

    /** getScreenHeight */
    public int m_85444_() { return height; }
}
