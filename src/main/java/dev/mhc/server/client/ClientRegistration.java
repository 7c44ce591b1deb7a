/*
 * Creates the mod's key mappings and registers them, the client config file and the REGULAR_HERO
 * entity renderer. key() builds each mapping with translation key "key.mhc_server_control.<name>",
 * key code -1 and a shared category. ClientEvents and ControlsScreen poll these static fields. The
 * keys handler on the mod event bus registers each of the 14 fields. configure() attaches
 * ClientConfig.SPEC as the CLIENT config that supplies the HUD switches and offsets read in
 * ClientEvents.
 */
package dev.mhc.server.client;

import dev.mhc.server.AddonEntities;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

@Mod.EventBusSubscriber(modid = "mhc_server_control", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientRegistration {
    /**
     * Each field is created during class initialisation, before the register event can hand it to
     * Forge.
     */
    public static final KeyMapping OPEN = key("open_collection");
    public static final KeyMapping NEXT = key("next_quirk");
    public static final KeyMapping PREVIOUS = key("previous_quirk");
    public static final KeyMapping RETURN = key("return_afo");
    public static final KeyMapping SEEKING = key("seeking_blast");
    public static final KeyMapping GRAVITY = key("gravity_crush");
    public static final KeyMapping CHAIN = key("chain_storm");
    public static final KeyMapping UNLEASHED = key("unleashed");
    public static final KeyMapping ARSENAL = key("arsenal");
    public static final KeyMapping FACTIONS = key("factions");
    public static final KeyMapping POWERS = key("powers");
    public static final KeyMapping WHEEL = key("favorite_wheel");
    public static final KeyMapping BURST = key("repulsor_burst");
    public static final KeyMapping BINDING = key("binding_surge");

    private ClientRegistration() {}

    private static KeyMapping key(String name) {
        // -1 is GLFW's unknown-key code, so every mapping starts unbound. This is why renderCombat
        // checks for an unbound key.
        return new KeyMapping("key.mhc_server_control." + name, -1,
                "key.categories.mhc_server_control");
    }

    public static void configure() {
        // Registers ClientConfig.SPEC as the CLIENT config stored under this file name.
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT,
                ClientConfig.SPEC, "mhc-server-control-client.toml");
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        // Every mapping has to be registered here to appear in the controls menu. A new field
        // needs its own register call.
        event.register(OPEN);
        event.register(NEXT);
        event.register(PREVIOUS);
        event.register(RETURN);
        for (KeyMapping mapping : List.of(SEEKING, GRAVITY, CHAIN, UNLEASHED, ARSENAL, FACTIONS, POWERS, WHEEL,
                BURST, BINDING)) {
            event.register(mapping);
        }
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Ties the REGULAR_HERO entity type to RegularHeroRenderer, which Forge builds from its
        // constructor reference.
        event.registerEntityRenderer(AddonEntities.REGULAR_HERO.get(), RegularHeroRenderer::new);
    }
}
