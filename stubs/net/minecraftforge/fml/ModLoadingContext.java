// Stand-in for Forge's ModLoadingContext: registers a mod's config files and loads them from the config folder.
package net.minecraftforge.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    public static ModLoadingContext get() { return INSTANCE; }

    /** Records the config (replacing one with the same file name) and loads it at once. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ModConfig config = new ModConfig(type, spec, fileName);
        configs.removeIf(existing -> existing.getFileName().equals(fileName));
        configs.add(config);
        config.load();
    }

    /** Loader side: reads every registered config file again (a server start picks up an admin's edits). */
    public void reloadConfigs() { configs.forEach(ModConfig::load); }
}
