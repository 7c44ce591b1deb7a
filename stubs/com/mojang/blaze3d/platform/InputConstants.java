// Stand-in for blaze3d's InputConstants: keyboard/mouse key identities, reading the held state from the GLFW stand-in.
package com.mojang.blaze3d.platform;

import java.util.Locale;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);
    private static final Map<String, Integer> NAMED = Map.ofEntries(Map.entry("space", 32), Map.entry("apostrophe", 39),
            Map.entry("comma", 44), Map.entry("minus", 45), Map.entry("period", 46), Map.entry("slash", 47),
            Map.entry("semicolon", 59), Map.entry("equal", 61), Map.entry("left.bracket", 91), Map.entry("backslash", 92),
            Map.entry("right.bracket", 93), Map.entry("grave.accent", 96), Map.entry("escape", 256), Map.entry("enter", 257),
            Map.entry("tab", 258), Map.entry("backspace", 259), Map.entry("right", 262), Map.entry("left", 263),
            Map.entry("down", 264), Map.entry("up", 265), Map.entry("left.shift", 340), Map.entry("left.control", 341),
            Map.entry("left.alt", 342), Map.entry("right.shift", 344), Map.entry("right.control", 345), Map.entry("right.alt", 346));

    private InputConstants() {}

    /** isKeyDown: the physical keyboard key is held. */
    public static boolean m_84830_(long window, int key) {
        return GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }

    /**
     * Stand-in for the controls menu's key choice: "none", a key name ("r", "f4", "left.shift", "key.keyboard.r"),
     * a mouse button ("mouse4", "key.mouse.4", "mouse.left") or a GLFW key code.
     */
    public static Key parse(String text) {
        String s = text.toLowerCase(Locale.ROOT).replaceFirst("^key\\.(keyboard\\.)?", "");
        if (s.equals("none") || s.equals("-1")) return UNKNOWN;
        if (s.matches("mouse\\.?[1-8]")) return new Key(Type.MOUSE, s.charAt(s.length() - 1) - '1');
        if (s.matches("mouse\\.?(left|right|middle)")) return new Key(Type.MOUSE, s.endsWith("left") ? 0 : s.endsWith("right") ? 1 : 2);
        if (s.matches("[a-z0-9]")) return new Key(Type.KEYSYM, Character.toUpperCase(s.charAt(0)));
        if (s.matches("f([1-9]|1[0-2])")) return new Key(Type.KEYSYM, 289 + Integer.parseInt(s.substring(1)));
        if (NAMED.containsKey(s)) return new Key(Type.KEYSYM, NAMED.get(s));
        if (s.matches("\\d{2,3}")) return new Key(Type.KEYSYM, Integer.parseInt(s));
        throw new IllegalArgumentException("Unknown key: " + text);
    }

    /**
     * Only keyboard and mouse kinds exist in this stub; Minecraft's InputConstants.Type also has a
     * SCANCODE kind.
     */
    public enum Type { KEYSYM, MOUSE }

    public record Key(Type type, int value) {
        /** getType */
        public Type m_84868_() { return type; }

        /** getValue */
        public int m_84873_() { return value; }

        public boolean held() {
            return value >= 0 && (type == Type.MOUSE ? GLFW.glfwGetMouseButton(0L, value) == GLFW.GLFW_PRESS : m_84830_(0L, value));
        }

        public void setHeld(boolean down) {
            if (value < 0) return;
            if (type == Type.MOUSE) GLFW.setMouseButton(value, down); else GLFW.setKey(value, down);
        }

        /** The name the controls menu shows. */
        public String displayName() {
            // This stub returns a plain English string, while Minecraft's InputConstants.Key
            // returns a translated Component for its display name.
            if (value < 0) return "Not bound";
            if (type == Type.MOUSE) return value == 0 ? "Left Button" : value == 1 ? "Right Button" : value == 2 ? "Middle Button" : "Button " + (value + 1);
            if (value >= 290 && value <= 301) return "F" + (value - 289);
            if (value > 32 && value < 127) return String.valueOf((char) value);
            return NAMED.entrySet().stream().filter(e -> e.getValue() == value).map(e -> capitalize(e.getKey())).findFirst()
                    .orElse("Key " + value);
        }

        private static String capitalize(String name) {
            StringBuilder out = new StringBuilder();
            for (String part : name.split("\\.")) out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            return out.toString();
        }
    }
}
