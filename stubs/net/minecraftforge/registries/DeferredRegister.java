// Stand-in for Forge's DeferredRegister: collects a mod's entries and registers them when its registry's RegisterEvent fires.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private record Entry<T>(RegistryObject<T> object, ResourceLocation id, Supplier<? extends T> supplier) {}

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final List<Entry<? extends T>> entries = new ArrayList<>();
    private boolean busRegistered, registered;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    public synchronized <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (registered) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        ResourceLocation id = new ResourceLocation(modid, name);
        if (entries.stream().anyMatch(entry -> entry.id().equals(id))) throw new IllegalArgumentException("Duplicate registration " + name);
        RegistryObject<I> object = new RegistryObject<>(id);
        entries.add(new Entry<>(object, id, supplier));
        return object;
    }

    /** Listens for the registry phase on the mod bus; one bus only, as the registry is filled once. */
    public synchronized void register(IEventBus bus) {
        if (busRegistered) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        busRegistered = true;
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::addEntries);
    }

    private synchronized void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        registered = true;
        for (Entry<? extends T> entry : entries) add(event, entry);
    }

    private <I extends T> void add(RegisterEvent event, Entry<I> entry) {
        I value = entry.supplier().get();
        event.register(registryKey, entry.id(), () -> value);
        entry.object().bind(value);
    }
}
