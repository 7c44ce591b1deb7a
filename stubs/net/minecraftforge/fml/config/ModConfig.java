// Stand-in for Forge's ModConfig: one registered config file of a mod, and its spec.
package net.minecraftforge.fml.config;

import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModConfig {
    public enum Type { COMMON, CLIENT }

    private final ForgeConfigSpec spec;
    private final String fileName;

    /** Both types live in the game's config folder. */
    public ModConfig(Type type, ForgeConfigSpec spec, String fileName) {
        // The type is ignored here; Forge's ModConfig keeps it.
        this.spec = spec;
        this.fileName = fileName;
    }

    public String getFileName() { return fileName; }

    /** Loads config/<fileName> under the game folder, writing the defaults when the file is missing. */
    public void load() {
        Path file = FMLPaths.CONFIGDIR.get().resolve(fileName);
        spec.load(file);
    }
}
