// Stand-in for Minecraft's Options: the hide-GUI flag and the registered key mappings (the controls menu's list).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    /** hideGui */
    public boolean f_92062_;
    public final List<KeyMapping> keyMappings = new ArrayList<>();
}
