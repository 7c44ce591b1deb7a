// Stand-in for Forge's FMLJavaModLoadingContext: gives the mod being constructed its own mod event bus.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static volatile FMLJavaModLoadingContext current;
    private final IEventBus modBus;

    private FMLJavaModLoadingContext(IEventBus modBus) { this.modBus = modBus; }

    /** Loader side: the bus that the mod constructed next (and its EventBusSubscriber classes) will use. */
    public static void begin(IEventBus modBus) { current = new FMLJavaModLoadingContext(modBus); }

    public static FMLJavaModLoadingContext get() {
        if (current == null) throw new IllegalStateException("No mod is being loaded: FMLJavaModLoadingContext.begin was not called");
        return current;
    }

    public IEventBus getModEventBus() { return modBus; }
}
