// Stand-in for Forge's RegisterEvent: mod-bus event, fired once per registry, in which deferred entries are registered.
package net.minecraftforge.registries;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
    /**
     * Only entity types here; Forge fires this event for every registry.
     */
    private static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = Map.of(Registries.f_256939_, BuiltInRegistries.f_256780_);
    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        if (!REGISTRIES.containsKey(registryKey)) throw new IllegalArgumentException("No registry stand-in for " + registryKey);
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }

    /** Registers the supplied object when this event is for that registry; does nothing for the other registries. */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (registryKey.equals(key)) ((Registry<T>) REGISTRIES.get(key)).register(name, valueSupplier.get());
    }
}
