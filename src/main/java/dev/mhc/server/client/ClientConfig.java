/*
 * Declares the client config spec for the crosshair target HUD and the combat HUD, each with an
 * on/off flag and an integer position.
 */
package dev.mhc.server.client;

import net.minecraftforge.common.ForgeConfigSpec;

/** Client-only combat HUD options. */
public final class ClientConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue TARGET_HUD;
    public static final ForgeConfigSpec.IntValue HUD_X;
    public static final ForgeConfigSpec.IntValue HUD_Y;
    public static final ForgeConfigSpec.BooleanValue COMBAT_HUD;
    public static final ForgeConfigSpec.IntValue COMBAT_X;
    public static final ForgeConfigSpec.IntValue COMBAT_Y;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        TARGET_HUD = b
            .comment("Show the server-validated primary quirk beside the crosshair. "
                + "This never selects or steals a quirk.")
            .define("targetHud", true);
        // These offsets are relative to the crosshair and may be negative, within -500 to 500.
        HUD_X = b.comment("Horizontal offset from the crosshair, in GUI pixels.")
            .defineInRange("hudOffsetX", 18, -500, 500);
        HUD_Y = b.comment("Vertical offset from the crosshair, in GUI pixels.")
            .defineInRange("hudOffsetY", 6, -500, 500);
        COMBAT_HUD = b.comment("Show own AFO technique/Unleashed status. Timers are predictions between server snapshots, not a permission to cast.")
            .define("combatHud", true);
        // The combat HUD position is absolute, from 0 to 2000, and unlike the other values it has
        // no comment.
        COMBAT_X = b.defineInRange("combatHudX", 8, 0, 2000);
        COMBAT_Y = b.defineInRange("combatHudY", 8, 0, 2000);
        // build() runs last, after every value has been defined on the builder.
        SPEC = b.build();
    }

    private ClientConfig() {}
}
