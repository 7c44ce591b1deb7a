/*
 * Declares the factionEncounters config section and its nested missions section, exposing each
 * setting as a public final handle that other code reads with get(). The constructor runs against
 * the builder before the spec is built, and its pushes and pops must pair up. missions is pushed
 * inside factionEncounters, so the final pop().pop() closes both levels.
 */
package dev.mhc.server;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class EncounterConfig {
    public final ForgeConfigSpec.BooleanValue enabled, targeting, missions;
    public final ForgeConfigSpec.IntValue heroThreshold, villainThreshold, kills, seconds, cooldown, reward, radius, farmWindow, areaLimit;
    public final ForgeConfigSpec.DoubleValue targetingRange, contribution;
    public final ForgeConfigSpec.ConfigValue<List<? extends String>> safeAreas;

    EncounterConfig(ForgeConfigSpec.Builder b) {
        b.push("factionEncounters");
        enabled = b.comment("Opt-in faction-aware NPC combat and reputation missions. Requires independent reputation.",
                "False restores native relationships; never changes PvP settings, NPC spawning, quirks or combat level.")
                .define("enabled", false);
        targeting = b.define("targetingEnabled", true);
        heroThreshold = b.comment("Minimum seasonal hero reputation before villains actively seek a hero-faction player.")
                .defineInRange("heroReputationThreshold", 0, 0, 10_000_000);
        villainThreshold = b.comment("Minimum seasonal villain notoriety before heroes actively seek a villain-faction player.")
                .defineInRange("villainNotorietyThreshold", 0, 0, 10_000_000);
        targetingRange = b.defineInRange("targetingRange", 24.0, 8.0, 48.0);
        safeAreas = b.comment("Separate encounter-safe boxes using name|dimension|protect|minX|minY|minZ|maxX|maxY|maxZ.",
                "Blocks attributed faction NPC/player damage and targeting across either endpoint, and mission credit. Not general land protection.")
                .defineListAllowEmpty("safeAreas", List.of(), o -> o instanceof String);
        b.push("missions");
        missions = b.comment("Enable /qmission start: hero patrols against natural villains or villain raids against natural heroes.")
                .define("enabled", true);
        kills = b.defineInRange("requiredDefeats", 3, 1, 100);
        seconds = b.defineInRange("durationSeconds", 600, 30, 7_200);
        // The duration defaults to 600 s and the cooldown to 1,800 s; the cooldown accepts 60 s up
        // to 86,400 s, one day.
        cooldown = b.comment("Persists after completion/cancel/death/faction changes. Time continues while the server is stopped.")
                .defineInRange("cooldownSeconds", 1_800, 60, 86_400);
        reward = b.comment("Reputation only, subject to the existing shared reputation time-window cap. No items, XP or quirks.")
                .defineInRange("completionReputation", 50, 1, 1_000);
        radius = b.defineInRange("radius", 96, 16, 256);
        contribution = b.comment("Required final damage divided by victim max health. Existing NPCs without new natural-spawn provenance do not count.")
                .defineInRange("minimumDamageFraction", 0.20, 0.05, 1.0);
        farmWindow = b.defineInRange("areaWindowSeconds", 3_600, 60, 86_400);
        areaLimit = b.comment("Per player, per dimension/128-block XZ cell, across all missions. Eggs, commands, pets, followers and summons never count.")
                .defineInRange("maxDefeatsPerAreaWindow", 3, 1, 100);
        // Two pops are needed because missions is nested in factionEncounters; a single pop would
        // leave the builder one level deep for whatever is defined next.
        b.pop().pop();
    }
}
