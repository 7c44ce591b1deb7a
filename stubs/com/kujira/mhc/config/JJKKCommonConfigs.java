// Stand-in for the quirk mod's common config: whether hero and villain NPCs spawn; the file is registered on first use.
package com.kujira.mhc.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

public final class JJKKCommonConfigs {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec.BooleanValue HERO = BUILDER.comment("Hero NPCs spawn").define("Hero", true);
    public static final ForgeConfigSpec.BooleanValue VILLAIN = BUILDER.comment("Villain NPCs spawn").define("Villain", true);
    private static final ForgeConfigSpec SPEC = BUILDER.build();

    static {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC, "mhc-common.toml");
    }

    private JJKKCommonConfigs() {}
}
