// Stand-in for Minecraft's KeyMapping: a named binding to one key with queued clicks; held state is the physical key's (GLFW stand-in).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final String name;
    private InputConstants.Key key;
    private int clicks;

    public KeyMapping(String name, int code, String category) {
        // The category is ignored, while Minecraft keeps it for the controls menu.
        this.name = name;
        this.key = code < 0 ? InputConstants.UNKNOWN : new InputConstants.Key(InputConstants.Type.KEYSYM, code);
    }

    public String name() { return name; }

    /** consumeClick: takes one queued click, if any. */
    public boolean m_90859_() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /** isUnbound */
    public boolean m_90862_() {
        return key.m_84873_() < 0;
    }

    /** getTranslatedKeyMessage: the bound key's name. */
    public Component m_90863_() {
        return Component.m_237113_(key.displayName());
    }

    public InputConstants.Key getKey() {
        return key;
    }

    /** The controls menu's binding. */
    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    /** One press of the bound key queues one click. */
    public void click() {
        clicks++;
    }
}
