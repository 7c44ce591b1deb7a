// Stand-in for Minecraft's Registry: values registered once under their id, looked up both ways.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    /**
     * Unlike Minecraft's registries, this one never freezes, so registering stays allowed at any
     * time.
     */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice: " + id + " and " + byValue.get(value));
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public synchronized ResourceLocation m_7981_(T value) { return byValue.get(value); } // getKey: null when not registered

    public synchronized T get(ResourceLocation id) { return byId.get(id); }

    public synchronized Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byId.keySet()); }
}
