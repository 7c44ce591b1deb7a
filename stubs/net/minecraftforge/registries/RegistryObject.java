// Stand-in for Forge's RegistryObject: a named handle whose object exists once the registry phase has registered it.
package net.minecraftforge.registries;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> {
    private final ResourceLocation id;
    private volatile T value;

    RegistryObject(ResourceLocation id) { this.id = id; }

    /** A handle for an object that already exists (Forge's own built-in entries). */
    public static <T> RegistryObject<T> of(ResourceLocation id, T value) {
        RegistryObject<T> object = new RegistryObject<>(id);
        object.value = value;
        return object;
    }

    void bind(T registered) { value = registered; }

    public T get() { return Objects.requireNonNull(value, () -> "Registry Object not present: " + id); }
}
