/*
 * Declares the server's common settings as one ForgeConfigSpec, built once in a static initializer
 * that opens and closes TOML sections with push and pop. Each public static field is the handle
 * other code reads a setting through, and the four section objects at the end add their own
 * settings to the same builder. Order matters: every define call must run before build(), and the
 * builder must be back at the top level before those section objects are built. The fields are set
 * only here and never reassigned.
 */
package dev.mhc.server;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/** Common server settings, saved as config/mhc-server-control.toml. */
public final class ServerConfig {
    /**
     * Assigned last, so it includes every value defined in the static block, the four section
     * objects' values among them.
     */
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue ENABLED, ENFORCE_PRIMARY_OWNERSHIP;
    public static final ForgeConfigSpec.BooleanValue PRESERVE_EXISTING, START_QUIRKLESS, UNIQUE_POWERS, ALLOW_RECOVERY;
    public static final ForgeConfigSpec.DoubleValue QUIRK_CHANCE;
    /**
     * Both lists hold raw strings; their entry format (see the comments below) is checked by the
     * code that reads them, not by the spec.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> BLACKLIST, QUIRK_WEIGHTS;
    public static final ForgeConfigSpec.IntValue HISTORY_LIMIT;
    public static final ForgeConfigSpec.BooleanValue TRANSFER_ENABLED, REQUIRE_QUIRKLESS;
    public static final ForgeConfigSpec.IntValue TRANSFER_TIMEOUT;
    public static final ForgeConfigSpec.DoubleValue TRANSFER_RANGE;
    public static final ForgeConfigSpec.BooleanValue PROTECT_TERRAIN;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> TERRAIN_DIMENSION_RULES, TERRAIN_AREA_RULES;
    public static final ForgeConfigSpec.BooleanValue BALANCE_ENABLED, BALANCE_NPCS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> DAMAGE_MULTIPLIERS, COOLDOWN_MULTIPLIERS;
    public static final ForgeConfigSpec.BooleanValue REPUTATION_ENABLED, REPUTATION_REPLACE_NATIVE_CHART;
    public static final ForgeConfigSpec.DoubleValue REPUTATION_VILLAIN_NPC_HERO_MULTIPLIER, REPUTATION_HERO_NPC_VILLAIN_MULTIPLIER;
    /**
     * LongValue fields are needed because these three settings use long bounds; see the reputation
     * section.
     */
    public static final ForgeConfigSpec.LongValue REPUTATION_MAX_POINTS_PER_KILL, REPUTATION_MAX_POINTS_PER_WINDOW,
            REPUTATION_MINIMUM_LEADERBOARD_SCORE;
    public static final ForgeConfigSpec.IntValue REPUTATION_SCORE_WINDOW_SECONDS, REPUTATION_AUDIT_LIMIT;
    public static final ForgeConfigSpec.BooleanValue AFO_ENABLED, AFO_FEEDBACK, AFO_HISTORY_ENABLED, AFO_RECOVERY_ENABLED,
            AFO_INDEPENDENT_COOLDOWNS, AFO_LOADOUTS_ENABLED, AFO_CUSTOM_SKILL_FIXES, AFO_MOVE_BINDINGS_ENABLED,
            AFO_SAFE_FORM_EXIT, AFO_LIEUTENANTS_ENABLED, AFO_LIEUTENANT_ALLOW_PVP, AFO_TARGET_READOUT_ENABLED,
            AFO_TECHNIQUES_ENABLED, AFO_TECHNIQUES_PVP, AFO_UNLEASHED_ENABLED, AFO_COLLECTION_POWER_ENABLED;
    public static final ForgeConfigSpec.IntValue AFO_HISTORY_LIMIT, AFO_STEAL_CHARGE_TICKS, AFO_GLOBAL_CAST_DELAY_TICKS,
            AFO_MAX_FAVORITES, AFO_MAX_LOADOUTS, AFO_LIEUTENANT_MAX_ACTIVE, AFO_TARGET_READOUT_INTERVAL_TICKS,
            AFO_TECHNIQUE_COOLDOWN, AFO_TECHNIQUE_FOOD_COST, AFO_UNLEASHED_MIN_QUIRKS, AFO_UNLEASHED_FOOD_COST,
            AFO_UNLEASHED_COOLDOWN, AFO_UNLEASHED_DURATION;
    public static final ForgeConfigSpec.DoubleValue AFO_REACH, AFO_LIEUTENANT_RANGE, AFO_TARGET_READOUT_RANGE,
            AFO_TECHNIQUE_RANGE, AFO_TECHNIQUE_DAMAGE, AFO_UNLEASHED_DAMAGE, AFO_UNLEASHED_COOLDOWN_MULTIPLIER,
            AFO_UNLEASHED_DEFENSE, AFO_UNLEASHED_SPEED, AFO_DAMAGE_PER_QUIRK, AFO_MAX_DAMAGE_MULTIPLIER,
            AFO_COOLDOWN_REDUCTION_PER_QUIRK, AFO_MIN_COOLDOWN_MULTIPLIER;
    /**
     * Settings sections that build themselves from the shared builder in their constructors.
     */
    public static final ExpansionConfig EXPANSION;
    public static final NpcConfig NPC;
    public static final EncounterConfig ENCOUNTERS;
    public static final PlayerControlsConfig CONTROLS;

    static {
        // One builder is shared by every section, so push and pop calls must stay balanced or
        // later keys land under the wrong TOML path.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("general");
        // The key "enabled" recurs in several sections; it stays distinct because each one sits
        // under a different pushed path, such as general.enabled or allForOne.enabled.
        ENABLED = b.comment("Master switch for quirk ownership, birth rolls and the addon commands.").define("enabled", true);
        ENFORCE_PRIMARY_OWNERSHIP = b.comment("Restore each player's saved primary quirk every tick and block MHC's SetQuirk command.",
                "Use /quirkadmin set or clear to change ownership.").define("enforcePrimaryOwnership", true);
        b.pop();
        b.push("birth");
        PRESERVE_EXISTING = b.comment("Keep the quirks of players who joined before this addon, including offline players.")
                .define("preserveExistingPlayers", true);
        START_QUIRKLESS = b.comment("New players start quirkless instead of rolling a quirk.").define("startQuirkless", false);
        // defineInRange makes the spec reject values outside 0 to 1; at the default 1.0 every
        // birth roll grants a quirk.
        QUIRK_CHANCE = b.comment("Chance from 0 to 1 that a birth roll grants a quirk.").defineInRange("quirkChance", 1.0D, 0.0D, 1.0D);
        UNIQUE_POWERS = b.comment("At most one player owns each quirk family.").define("uniquePowers", true);
        // The validator only checks that each entry is a String; an empty list, the default,
        // blacklists nothing.
        BLACKLIST = b.comment("Quirk IDs never handed out by birth rolls or random grants. See /quirk list.")
                .defineListAllowEmpty("blacklist", List.of(), v -> v instanceof String);
        // A weight of 0.5 makes that quirk half as likely as an unlisted one, which weighs 1.
        QUIRK_WEIGHTS = b.comment("Relative birth roll weights as id=weight, e.g. deku=0.5. Unlisted quirks weigh 1.")
                .defineListAllowEmpty("quirkWeights", List.of(), v -> v instanceof String);
        // Every ownership change is one event; the oldest are dropped beyond this limit.
        HISTORY_LIMIT = b.defineInRange("historyLimit", 1000, 1, 100_000);
        ALLOW_RECOVERY = b.comment("Allow /quirkadmin recover to undo a recorded ownership event.").define("allowRecovery", true);
        b.pop();
        b.push("oneForAllTransfer");
        TRANSFER_ENABLED = b.comment("Allow One For All owners to pass it on with /quirk offer and /quirk accept.").define("enabled", true);
        // No comment is attached, so the generated TOML shows this key without a description.
        REQUIRE_QUIRKLESS = b.define("requireQuirklessRecipient", false);
        // Bounds run from 1 second to 3_600 seconds, one hour.
        TRANSFER_TIMEOUT = b.comment("Seconds an offer stays open.").defineInRange("offerTimeoutSeconds", 60, 1, 3_600);
        TRANSFER_RANGE = b.comment("Maximum distance between donor and recipient, in blocks.").defineInRange("range", 8.0D, 1.0D, 128.0D);
        b.pop();
        b.push("terrain");
        // Used only as the fallback: a matching dimension or area rule takes precedence over this
        // value.
        PROTECT_TERRAIN = b.comment("Protect terrain from quirk destruction wherever no dimension or area rule decides.")
                .define("protectTerrain", false);
        TERRAIN_DIMENSION_RULES = b.comment("Per-dimension defaults as dimension=protect or dimension=allow.")
                .defineListAllowEmpty("dimensionRules", List.of(), v -> v instanceof String);
        // Each area entry has nine pipe-separated fields, the last six being two corner
        // coordinates of the box.
        TERRAIN_AREA_RULES = b.comment("Boxes as name|dimension|protect/allow|minX|minY|minZ|maxX|maxY|maxZ.")
                .defineListAllowEmpty("areaRules", List.of(), v -> v instanceof String);
        b.pop();
        b.push("combatBalance");
        BALANCE_ENABLED = b.define("enabled", true);
        BALANCE_NPCS = b.comment("Also apply the multipliers to quirks used by NPCs.").define("applyToNpcs", false);
        // Entries are checked at server start; a bad entry stops the start.
        DAMAGE_MULTIPLIERS = b.comment("Damage multipliers as quirk=x, 0 to 10.")
                .defineListAllowEmpty("damageMultipliers", List.of(), v -> v instanceof String);
        // The lower bound of 0.1 keeps a cooldown from being scaled to nothing, while damage may
        // be scaled to 0.
        COOLDOWN_MULTIPLIERS = b.comment("Cooldown multipliers as quirk=x, 0.1 to 10.")
                .defineListAllowEmpty("cooldownMultipliers", List.of(), v -> v instanceof String);
        b.pop();
        b.push("reputation");
        REPUTATION_ENABLED = b.comment("Independent hero reputation and villain notoriety for defeating classified NPCs.").define("enabled", true);
        REPUTATION_REPLACE_NATIVE_CHART = b.define("replaceNativeHeroChart", true);
        // Bounded from 0 to 100; at 0 the matching kills earn no points of that kind.
        REPUTATION_VILLAIN_NPC_HERO_MULTIPLIER = b.defineInRange("villainNpcHeroPointsMultiplier", 1.0D, 0.0D, 100.0D);
        REPUTATION_HERO_NPC_VILLAIN_MULTIPLIER = b.defineInRange("heroNpcVillainPointsMultiplier", 1.0D, 0.0D, 100.0D);
        // The L suffixes select the long overload of defineInRange, which returns a LongValue; int
        // literals would return an IntValue and fail to match the field type.
        REPUTATION_MAX_POINTS_PER_KILL = b.defineInRange("maxPointsPerKill", 100L, 1L, 1_000_000L);
        // Bounded between 1 second and 604_800 seconds, which is seven days; the default 3_600 is
        // one hour.
        REPUTATION_SCORE_WINDOW_SECONDS = b.defineInRange("scoreWindowSeconds", 3_600, 1, 604_800);
        // The per-window cap works alongside the per-kill cap of 100 by default, so one window can
        // hold at most ten full-value kills.
        REPUTATION_MAX_POINTS_PER_WINDOW = b.defineInRange("maxPointsPerWindow", 1_000L, 1L, 100_000_000L);
        REPUTATION_MINIMUM_LEADERBOARD_SCORE = b.defineInRange("minimumLeaderboardScore", 1L, 0L, 100_000_000L);
        REPUTATION_AUDIT_LIMIT = b.defineInRange("auditLimit", 5_000, 1, 100_000);
        b.pop();
        // Everything from here to the double pop below lives under allForOne, with nested sections
        // such as allForOne.techniques, the TOML headers the tests write.
        b.push("allForOne");
        AFO_ENABLED = b.comment("Enable the All For One improvements: stock, /afo commands and controls.").define("enabled", true);
        AFO_FEEDBACK = b.comment("Action-bar feedback for stealing, giving and mode changes.").define("feedback", true);
        // Never below the native 40 ticks; the config can only lengthen the charge.
        AFO_STEAL_CHARGE_TICKS = b.defineInRange("stealChargeTicks", 40, 40, 1_200);
        // The upper bound of 32 blocks applies only when reach is set above 0.
        AFO_REACH = b.comment("Steal and give reach in blocks; 0 keeps the native entity reach.").defineInRange("reach", 0.0D, 0.0D, 32.0D);
        AFO_INDEPENDENT_COOLDOWNS = b.define("independentCooldowns", true);
        // A delay of 40 ticks is what AfoCombatJobsTest sets to see "Cooldown: 40 ticks remain."
        // after a cast.
        AFO_GLOBAL_CAST_DELAY_TICKS = b.defineInRange("globalCastDelayTicks", 0, 0, 200);
        AFO_LOADOUTS_ENABLED = b.define("loadoutsEnabled", true);
        AFO_MAX_FAVORITES = b.defineInRange("maxFavorites", 16, 1, 64);
        AFO_MAX_LOADOUTS = b.defineInRange("maxLoadouts", 8, 1, 32);
        AFO_CUSTOM_SKILL_FIXES = b.define("customSkillFixes", true);
        AFO_MOVE_BINDINGS_ENABLED = b.define("moveBindingsEnabled", true);
        AFO_SAFE_FORM_EXIT = b.define("safeFormExit", true);
        // Nested push: keys below are allForOne.history.*, and the pop after them returns to
        // allForOne.
        b.push("history");
        AFO_HISTORY_ENABLED = b.comment("Journal every AFO stock transaction so /quirkadmin afo recover can undo it.").define("enabled", true);
        AFO_HISTORY_LIMIT = b.defineInRange("limit", 1000, 1, 100_000);
        AFO_RECOVERY_ENABLED = b.define("recoveryEnabled", true);
        b.pop();
        b.push("lieutenants");
        AFO_LIEUTENANTS_ENABLED = b.define("enabled", true);
        AFO_LIEUTENANT_RANGE = b.defineInRange("range", 24.0D, 4.0D, 64.0D);
        // A value of 0 is allowed and permits no active lieutenants.
        AFO_LIEUTENANT_MAX_ACTIVE = b.defineInRange("maxActive", 3, 0, 16);
        AFO_LIEUTENANT_ALLOW_PVP = b.comment("Lieutenants may attack players where server PvP, teams and claims allow it.").define("allowPvp", true);
        b.pop();
        b.push("targetReadout");
        AFO_TARGET_READOUT_ENABLED = b.define("enabled", true);
        // Below 60 ticks, because the client hides a card older than three seconds.
        AFO_TARGET_READOUT_INTERVAL_TICKS = b.defineInRange("intervalTicks", 10, 1, 59);
        AFO_TARGET_READOUT_RANGE = b.defineInRange("range", 24.0D, 1.0D, 64.0D);
        b.pop();
        b.push("techniques");
        AFO_TECHNIQUES_ENABLED = b.define("enabled", true);
        AFO_TECHNIQUES_PVP = b.comment("Techniques may hit players where server PvP and teams allow it.").define("pvp", true);
        // The default 200 ticks is 10 seconds; the tests see 9.0 seconds because collection power
        // lowers it by 0.02 per distinct quirk, and 200 × 0.9 = 180 ticks for five quirks.
        AFO_TECHNIQUE_COOLDOWN = b.defineInRange("cooldownTicks", 200, 0, 72_000);
        // A food cost of 4 allows five casts from a full 20-point food bar before "needs 4 food
        // points" appears.
        AFO_TECHNIQUE_FOOD_COST = b.defineInRange("foodCost", 4, 0, 20);
        AFO_TECHNIQUE_RANGE = b.defineInRange("range", 24.0D, 1.0D, 64.0D);
        AFO_TECHNIQUE_DAMAGE = b.defineInRange("damage", 8.0D, 0.0D, 1_000.0D);
        b.pop();
        b.push("unleashed");
        AFO_UNLEASHED_ENABLED = b.define("enabled", true);
        // The default of 5 counts distinct quirks, not copies; the tests refuse with four and
        // allow once a fifth is granted.
        AFO_UNLEASHED_MIN_QUIRKS = b.comment("Distinct stored quirks needed to unleash.").defineInRange("minimumQuirks", 5, 1, 256);
        AFO_UNLEASHED_FOOD_COST = b.defineInRange("foodCost", 10, 0, 20);
        // The default 2_400 ticks is the "2400 ticks remain" the tests see after stopping
        // Unleashed.
        AFO_UNLEASHED_COOLDOWN = b.defineInRange("cooldownTicks", 2_400, 0, 72_000);
        // The minimum of 20 ticks is one second; the default 400 ticks shows as "unleashed for
        // 20.0 seconds".
        AFO_UNLEASHED_DURATION = b.defineInRange("durationTicks", 400, 20, 12_000);
        // Bounded at 1.0 from below, so Unleashed never lowers damage.
        AFO_UNLEASHED_DAMAGE = b.defineInRange("damageMultiplier", 1.25D, 1.0D, 10.0D);
        // Bounded at 1.0 from above, so Unleashed can only shorten cooldowns; 9.0 seconds × 0.75
        // gives the 6.75 seconds the tests expect.
        AFO_UNLEASHED_COOLDOWN_MULTIPLIER = b.defineInRange("cooldownMultiplier", 0.75D, 0.1D, 1.0D);
        AFO_UNLEASHED_DEFENSE = b.comment("Damage reduction fraction with Kirishima or Tetsutetsu stock.").defineInRange("defense", 0.25D, 0.0D, 1.0D);
        AFO_UNLEASHED_SPEED = b.comment("Movement bonus with Iida or Shunpatsu stock; 0 disables.").defineInRange("speed", 0.15D, 0.0D, 1.0D);
        b.pop();
        b.push("collectionPower");
        AFO_COLLECTION_POWER_ENABLED = b.comment("Stored quirk variety raises All For One damage and lowers its cooldowns.").define("enabled", true);
        // Eight distinct quirks give 1 + 8 × 0.05 = 1.4, still under the 1.5 cap below; eleven or
        // more would hit the cap.
        AFO_DAMAGE_PER_QUIRK = b.defineInRange("damagePerQuirk", 0.05D, 0.0D, 1.0D);
        AFO_MAX_DAMAGE_MULTIPLIER = b.defineInRange("maxDamageMultiplier", 1.5D, 1.0D, 10.0D);
        // Five distinct quirks give 1 − 5 × 0.02 = 0.9; the multiplier cannot fall below the 0.6
        // floor, reached at twenty quirks.
        AFO_COOLDOWN_REDUCTION_PER_QUIRK = b.defineInRange("cooldownReductionPerQuirk", 0.02D, 0.0D, 1.0D);
        AFO_MIN_COOLDOWN_MULTIPLIER = b.defineInRange("minCooldownMultiplier", 0.6D, 0.1D, 1.0D);
        // Closes collectionPower, then allForOne, so the section objects below start at the top
        // level.
        b.pop().pop();
        // Each section object receives the builder while it sits at the top level and must be
        // constructed before build().
        EXPANSION = new ExpansionConfig(b);
        NPC = new NpcConfig(b);
        ENCOUNTERS = new EncounterConfig(b);
        CONTROLS = new PlayerControlsConfig(b);
        // Freezes the definitions; no define call may follow.
        SPEC = b.build();
    }

    /**
     * Holds only static state, so instances are blocked.
     */
    private ServerConfig() {}
}
