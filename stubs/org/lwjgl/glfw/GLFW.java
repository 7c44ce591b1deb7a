// Stand-in for LWJGL's GLFW bindings: no native window; the physical key, mouse button and cursor state the client stand-in sets.
package org.lwjgl.glfw;

import java.util.HashSet;
import java.util.Set;

public final class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    private static final Set<Integer> KEYS = new HashSet<>();
    private static final Set<Integer> BUTTONS = new HashSet<>();
    private static double cursorX, cursorY;

    private GLFW() {}

    /**
     * The window is ignored; state comes from setKey, not native input.
     */
    public static int glfwGetKey(long window, int key) {
        return KEYS.contains(key) ? GLFW_PRESS : GLFW_RELEASE;
    }

    public static int glfwGetMouseButton(long window, int button) {
        return BUTTONS.contains(button) ? GLFW_PRESS : GLFW_RELEASE;
    }

    public static void glfwSetCursorPos(long window, double x, double y) {
        cursorX = x;
        cursorY = y;
    }

    /** Stand-in input: a physical key or mouse button goes down or up. */
    public static void setKey(int key, boolean down) {
        if (down) KEYS.add(key); else KEYS.remove(key);
    }

    public static void setMouseButton(int button, boolean down) {
        if (down) BUTTONS.add(button); else BUTTONS.remove(button);
    }

    public static double cursorX() { return cursorX; }

    public static double cursorY() { return cursorY; }
}
