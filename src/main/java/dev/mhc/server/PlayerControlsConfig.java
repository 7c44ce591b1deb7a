/*
 * Defines the "playerControls" config section: switches for the addon combat keys, the arsenal and
 * faction menus, and player-chosen factions, plus the faction switch cooldown in seconds. Values
 * are bound at construction and read through their .get() accessors.
 */
package dev.mhc.server;

import net.minecraftforge.common.ForgeConfigSpec;

public final class PlayerControlsConfig {
    public final ForgeConfigSpec.BooleanValue combatKeys;
    public final ForgeConfigSpec.BooleanValue arsenal;
    public final ForgeConfigSpec.BooleanValue factions;
    public final ForgeConfigSpec.BooleanValue chooseFaction;
    public final ForgeConfigSpec.IntValue factionCooldown;

    PlayerControlsConfig(ForgeConfigSpec.Builder builder) {
        // Every define until pop lands under "playerControls"; without pop, later entries on the
        // same builder would nest inside it.
        builder.push("playerControls");
        combatKeys = builder.comment("Allow optional addon technique/Unleashed keys; "
                + "native skill and collection input are unchanged.")
                .define("combatKeys", true);
        arsenal = builder.define("arsenalMenu", true);
        factions = builder.define("factionMenu", true);
        // Off by default, so players cannot pick a faction themselves unless this is enabled.
        chooseFaction = builder.comment("Allow players to choose neutral/hero/villain themselves. "
                + "Does not require NPC approval or change combat progression.")
                .define("allowFactionChoice", false);
        factionCooldown = builder.comment("Persistent cooldown for self-selected faction changes, "
                + "including the initial choice. Admin changes do not erase it.")
                .defineInRange("factionSwitchCooldownSeconds", 3600, 60, 604_800);
        builder.pop();
    }
}
