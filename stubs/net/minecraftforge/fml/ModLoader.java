// Stand-in for Forge's mod loader: reads mods.toml, finds the @Mod and @Mod.EventBusSubscriber classes by scanning, constructs the mod and fires the mod-bus phases.
package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.kujira.mhc.command.SetQuirkCommand;
import com.kujira.mhc.init.ModEntities;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.RegisterEvent;

public final class ModLoader {
    private static String modId;
    private static Object mod;
    private static final List<Class<?>> SUBSCRIBERS = new ArrayList<>();

    private ModLoader() {
    }

    public static String modId() { return modId; }

    public static List<Class<?>> subscribers() { return SUBSCRIBERS; }

    /** Loads the mod once per process, with its configs under gameDir/config; later calls only reload the configs from gameDir. */
    public static synchronized void load(Path gameDir) {
        FMLPaths.setGameDir(gameDir);
        if (mod != null) {
            ModLoadingContext.get().reloadConfigs();
            return;
        }
        try {
            URL toml = ModLoader.class.getClassLoader().getResource("META-INF/mods.toml");
            if (toml == null) throw new IllegalStateException("META-INF/mods.toml is missing");
            Config mods;
            try (Reader reader = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
                mods = new TomlParser().parse(reader);
            }
            List<Config> entries = mods.get("mods");
            modId = entries.get(0).get("modId");
            Path root = Path.of(toml.toURI()).getParent().getParent();
            List<Class<?>> modClasses = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6), false, ModLoader.class.getClassLoader());
                    Mod annotation = type.getAnnotation(Mod.class);
                    if (annotation != null && annotation.value().equals(modId)) modClasses.add(type);
                    Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                    if (subscriber != null && (subscriber.modid().isEmpty() || subscriber.modid().equals(modId))) SUBSCRIBERS.add(type);
                }
            }
            if (modClasses.size() != 1) throw new IllegalStateException("Expected one @Mod(\"" + modId + "\") class, found " + modClasses);
            ModEntities.register();
            MinecraftForge.EVENT_BUS.register(SetQuirkCommand.class);
            ModList.get().add("mhc", "stand-in");
            ModList.get().add(modId, entries.get(0).get("version"));
            IEventBus modBus = new EventBus();
            FMLJavaModLoadingContext.begin(modBus);
            mod = modClasses.get(0).getConstructor().newInstance();
            // The stand-in is an integrated server: subscribers of both sides are registered.
            for (Class<?> type : SUBSCRIBERS) type.getAnnotation(Mod.EventBusSubscriber.class).bus().bus().get().register(type);
            modBus.post(new RegisterEvent(Registries.f_256939_));
            modBus.post(new EntityAttributeCreationEvent(LivingEntity.DEFAULT_ATTRIBUTES));
            modBus.post(new SpawnPlacementRegisterEvent());
            modBus.post(new RegisterKeyMappingsEvent());
            modBus.post(new EntityRenderersEvent.RegisterRenderers());
        } catch (IOException | URISyntaxException | ReflectiveOperationException failure) {
            throw new IllegalStateException("Mod loading failed: " + failure, failure);
        }
    }

}
