/*
 * Declares config handles for collected-quirk passives, additional techniques, claim protection
 * and wanted heat. Sections are pushed and popped on the builder in sequence. afoExpansion holds
 * the two technique switches and a nested passives section, and the pop().pop() that closes
 * passives also closes afoExpansion, so claimProtection and wanted are opened beside afoExpansion
 * rather than inside it.
 */
package dev.mhc.server;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ExpansionConfig {
    public final ForgeConfigSpec.BooleanValue passives, techniques, wheel, protection, ftb, wanted;
    public final ForgeConfigSpec.IntValue slots, swapCooldown, heatPerIncident, decay, responders, responseDuration, responseCooldown;
    public final ForgeConfigSpec.DoubleValue speed, defense, responseRange;
    public final ForgeConfigSpec.ConfigValue<List<? extends String>> safeAreas;

    ExpansionConfig(ForgeConfigSpec.Builder builder) {
        builder.push("afoExpansion");
        techniques = builder.comment("Enable the additional explicit combinations. Original three retain their existing switch.").define("additionalTechniques", true);
        wheel = builder.comment("Allow hold/release selection of owned favorite modes; native give/steal is unchanged.").define("favoriteWheel", true);
        builder.push("passives");
        passives = builder.comment("Allow selected collected quirks to provide bounded addon passives. No selections are equipped automatically.").define("enabled", true);
        // At most two passive selections can be configured, and 0 is also accepted.
        slots = builder.defineInRange("slots", 2, 0, 2);
        // Both bonuses are fractions capped at 0.5; they default to 0.15 movement and 0.10 damage
        // reduction.
        speed = builder.defineInRange("movementBonus", 0.15, 0.0, 0.5);
        defense = builder.defineInRange("damageReduction", 0.10, 0.0, 0.5);
        swapCooldown = builder.comment("Cooldown for changing selections; clear is always available and never refunds it.").defineInRange("selectionCooldownTicks", 100, 0, 12000);
        // Closes passives and then afoExpansion, so the next push starts a sibling section at the
        // outer level.
        builder.pop().pop();
        builder.push("claimProtection");
        protection = builder.comment("Guard supported MHC theft, touches and attributed combat. Not universal protection for every upstream ability.").define("enabled", true);
        ftb = builder.comment("Use FTB Chunks entity-interaction permissions IF installed. FTB Chunks is never a required dependency.",
                "An incompatible installed API denies protected actions and logs an error; disable this adapter to opt out.").define("ftbChunks", true);
        safeAreas = builder.comment("Optional addon combat/theft-safe boxes: name|dimension|protect|minX|minY|minZ|maxX|maxY|maxZ. Work without any claim mod.")
                .defineListAllowEmpty("safeAreas", List.of(), v -> v instanceof String);
        builder.pop();
        builder.push("wanted");
        wanted = builder.comment("Opt-in temporary villain heat from damaging heroes. Requires addon NPC controls and reputation.",
                "Dispatches existing loaded regular heroes (at most one Pro at tier 3). Never spawns NPCs or grants rewards.").define("enabled", false);
        // The tiers and the cap of 100 named in the comment are not enforced by this range, which
        // bounds a single increment to 1 through 100.
        heatPerIncident = builder.comment("At most one incident per player per 10 seconds. Tiers at 10, 30, 60; maximum heat 100.").defineInRange("heatPerIncident", 10, 1, 100);
        decay = builder.comment("One heat point decays per interval, including offline time. Independent of reputation and combat XP.").defineInRange("decaySeconds", 30, 1, 3_600);
        responders = builder.defineInRange("maxRespondersPerPlayer", 3, 1, 8);
        responseRange = builder.defineInRange("responseRange", 32.0, 8.0, 64.0);
        responseDuration = builder.defineInRange("responseDurationSeconds", 30, 5, 120);
        responseCooldown = builder.defineInRange("responseCooldownSeconds", 120, 30, 3_600);
        builder.pop();
    }
}
