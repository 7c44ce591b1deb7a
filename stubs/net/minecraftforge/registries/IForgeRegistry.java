// Stand-in for Forge's IForgeRegistry: a game registry seen through Forge, giving an object's registry name.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    /** The object's registry name, or null when it is not registered. */
    ResourceLocation getKey(V value);
}
