/*
 * Declares the server's NPC spawn settings on a Forge config builder and keeps each returned value
 * handle as a public final field for other server code to read. The constructor opens an
 * npcSpawning section and defines the population filters, caps and entity lists there. It then
 * opens a nested regularHeroes section for the naturally spawned hero and closes both sections.
 * Each probability setting is built through rate, which bounds it to 0..1.
 */
package dev.mhc.server;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeConfigSpec.BooleanValue;
import net.minecraftforge.common.ForgeConfigSpec.ConfigValue;
import net.minecraftforge.common.ForgeConfigSpec.DoubleValue;
import net.minecraftforge.common.ForgeConfigSpec.IntValue;

/**
 * Server-owned MHC companion controls.
 *
 * <p>All multipliers are probabilities in {@code [0,1]}.
 * They cannot add population and are not encounter frequencies.
 */
public final class NpcConfig {
    public final BooleanValue enabled;
    public final BooleanValue respectNativeFactionToggles;
    public final BooleanValue regularHeroes;
    public final DoubleValue global;
    public final DoubleValue proHeroes;
    public final DoubleValue students;
    public final DoubleValue namedVillains;
    public final DoubleValue genericVillains;
    public final DoubleValue regularHeroRate;
    public final DoubleValue structureHatsume;
    public final IntValue localRadius;
    public final IntValue localCap;
    public final IntValue dimensionCap;
    public final IntValue proLocalCap;
    public final IntValue minimumLevel;
    public final IntValue maximumLevel;
    public final BooleanValue roleTactics;
    public final BooleanValue outfitVariants;
    public final ConfigValue<List<? extends String>> dimensions;
    public final ConfigValue<List<? extends String>> entityMultipliers;
    public final ConfigValue<List<? extends String>> regularQuirks;

    /**
     * Keys resolve under the active push, so the two keys named enabled become npcSpawning.enabled
     * and npcSpawning.regularHeroes.enabled; the define calls must keep their place relative to
     * the pushes.
     */
    NpcConfig(ForgeConfigSpec.Builder builder) {
        builder.push("npcSpawning");
        enabled = builder.comment("Enable companion NPC spawn filters and new regular-hero natural spawns.",
                "False restores native spawn frequencies and stops new regular-hero natural spawns. Existing NPCs are never removed.").define("enabled", true);
        respectNativeFactionToggles = builder.comment("Never permit a native-disabled faction. Also closes MHC's natural/village Hatsume and Lunch Rush classification gap.",
                "Spawn eggs, commands and existing NPCs are not affected by companion filters.").define("respectNativeFactionToggles", true);
        global = rate(builder, "globalNaturalMultiplier", 0.40D);
        // With the defaults a pro hero keeps 0.40 * 0.25 = 0.10 of its native natural attempts
        // before any entity multiplier, and an entity entry of 0.02 would bring that to 0.002.
        proHeroes = rate(builder, "proHeroMultiplier", 0.25D);
        students = rate(builder, "studentHeroMultiplier", 0.60D);
        namedVillains = rate(builder, "namedVillainMultiplier", 0.50D);
        genericVillains = rate(builder, "genericVillainMultiplier", 0.50D);
        // The element check only requires a String, so entries are not checked as dimension IDs
        // here, and an empty list is accepted.
        dimensions = builder.comment("Apply population controls and regular-hero natural spawns only in these dimensions.")
                .defineListAllowEmpty("dimensions", List.of("minecraft:overworld"), value -> value instanceof String);
        // Bounded 16 to 512 with default 128, and defined without a comment of its own.
        localRadius = builder.defineInRange("localCapRadius", 128, 16, 512);
        localCap = builder.comment("Maximum loaded MHC combat NPCs within the radius; 0 disables. Counts all sources, denies future natural spawns only.")
                .defineInRange("maxMhcNpcsInLocalRadius", 12, 0, 4096);
        dimensionCap = builder.comment("Maximum loaded MHC combat NPCs in each controlled dimension; 0 disables.")
                .defineInRange("maxMhcNpcsPerDimension", 64, 0, 16_384);
        proLocalCap = builder.comment("Separate nearby Pro Hero limit for future natural spawns. Counts all loaded sources; never removes existing heroes. 0 disables.")
                .defineInRange("maxProHeroesInLocalRadius", 1, 0, 4096);
        // Entries are only checked to be Strings; the id=value form, the 0..1 range and the
        // no-duplicates rule are not enforced by this spec.
        entityMultipliers = builder.comment("Additional exact entity-ID multipliers, e.g. mhc:pro_allmight=0.02. Values 0..1, no duplicates.",
                "Effective natural probability is global * group * entity. Rejection consumes a native spawn attempt; it is not an exact encounter rate.")
                .defineListAllowEmpty("entityMultipliers", List.of(), value -> value instanceof String);
        // Defined directly instead of through rate so it keeps its own comment, with the same 0..1
        // bounds.
        structureHatsume = builder.comment("Separate multiplier on MHC's village Hatsume source; also respects local/dimension caps. Not multiplied by natural rates.")
                .defineInRange("structureHatsumeMultiplier", 0.25D, 0.0D, 1.0D);
        builder.push("regularHeroes");
        regularHeroes = builder.comment("Naturally spawn the companion's regular hero. Requires this companion on clients and server.",
                "Uses native MHC hero targeting and abilities, a villager-style model, and 30 + 10 * level health. No approval workflow.")
                .define("enabled", true);
        regularHeroRate = rate(builder, "naturalMultiplier", 1.0D);
        roleTactics = builder.comment("Allow ranged regular heroes to briefly retreat and all regular heroes to abandon unreachable targets. Native abilities and melee goals remain.")
                .define("roleTactics", true);
        outfitVariants = builder.comment("Show role-colored vanilla clothing on regular heroes. No original MHC textures are copied.").define("outfitVariants", true);
        // Each level bound is limited to 1..4 on its own; this spec does not require minimumLevel
        // to be at most maximumLevel.
        minimumLevel = builder.defineInRange("minimumLevel", 1, 1, 4);
        maximumLevel = builder.defineInRange("maximumLevel", 4, 1, 4);
        regularQuirks = builder.comment("Quirks for NEW regular heroes only. Existing or stolen primaries are never rerolled on reload.",
                "Use known MHC IDs with NPC-compatible moves; these four already have native student NPC users.")
                .defineListAllowEmpty("quirks", List.of("iida", "kirishima", "bakugo", "aoyama"), value -> value instanceof String);
        // The first pop closes regularHeroes and the second closes npcSpawning, matching the two
        // pushes so that later keys on the same builder do not nest inside them.
        builder.pop().pop();
    }

    /**
     * Gives every probability key the same comment and a 0..1 range; value is only the default.
     */
    private static DoubleValue rate(ForgeConfigSpec.Builder builder, String name, double value) {
        return builder.comment("Multiplier from 0 (none) to 1 (native attempts unchanged), applied only to natural spawns.")
                .defineInRange(name, value, 0.0D, 1.0D);
    }
}
