/*
 * Runs combat-key requests for the AFO techniques and Unleashed, and builds the combat HUD
 * snapshot sent to the client. perform dispatches CAST and UNLEASHED after the key gate and the
 * actor check. snapshot lists the first three techniques plus Unleashed. For each power it runs
 * its readiness checks in a fixed order and keeps the first failure message as the reason that
 * power is blocked. If the actor or key checks fail, the whole snapshot becomes a not-allowed
 * Combat with no powers.
 */
package dev.mhc.server;

import dev.mhc.server.core.AfoTechniquePolicy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class CombatControls {
    private CombatControls() {}

    /**
     * The key gate is checked before requireActor, so a disabled server reports that reason first.
     * Actions other than CAST and UNLEASHED return an empty string.
     */
    static String perform(ServerPlayer player, ControlsNetwork.Request request) {
        if (!ServerConfig.CONTROLS.combatKeys.get()) {
            throw new IllegalStateException("Addon combat keys are disabled.");
        }
        AfoActions.requireActor(player);
        if (request.action() == ControlsNetwork.Action.CAST) {
            return AfoTechniques.cast(player, request.argument());
        }
        if (request.action() == ControlsNetwork.Action.UNLEASHED) {
            // UNLEASHED toggles: a second press while active clears it instead of starting it
            // again.
            if (AfoUnleashed.active(player)) {
                AfoUnleashed.clear(player);
                return "Unleashed ended; cooldown retained.";
            }
            return AfoUnleashed.start(player);
        }
        return "";
    }

    static ControlsNetwork.Combat snapshot(ServerPlayer player, String message) {
        var powers = new ArrayList<ControlsNetwork.Power>();
        // Failures of the outer checks jump to the final catch. That catch reports the error in a
        // not-allowed snapshot instead of throwing.
        try {
            AfoActions.requireActor(player);
            if (!ServerConfig.CONTROLS.combatKeys.get()) {
                throw new IllegalStateException("Addon combat keys are disabled.");
            }
            // TECHNIQUES must hold at least three entries, or subList throws
            // IndexOutOfBoundsException, which neither catch clause handles.
            for (var technique : AfoTechniquePolicy.TECHNIQUES.subList(0, 3)) {
                int cooldown = AfoCooldowns.remaining(player,
                        "mhc_server_control:technique/" + technique.id());
                // The reason stays empty only if every check passes. Because the checks run in
                // order, a player who is both out of food and cooling down sees the food message,
                // not "Cooling down".
                String reason = "";
                try {
                    if (!ServerConfig.AFO_TECHNIQUES_ENABLED.get()) {
                        throw new IllegalStateException("Disabled by server");
                    }
                    AfoActions.requireIdle(player);
                    AfoTechniquePolicy.requireStock(technique, AfoStock.owned(player));
                    if (AfoTechniques.inFlight(player)) {
                        throw new IllegalStateException("Previous technique in flight");
                    }
                    AfoActions.requireFood(player, ServerConfig.AFO_TECHNIQUE_FOOD_COST.get());
                    if (cooldown > 0) throw new IllegalStateException("Cooling down");
                } catch (IllegalArgumentException | IllegalStateException e) {
                    // Trimmed to 256, the same limit encodeCombat uses for a power's reason.
                    reason = AfoUi.bounded(e.getMessage(), 256);
                }
                // The label is the id with underscores turned into spaces, for example "a_b"
                // becomes "a b". Techniques always report 0 active ticks.
                powers.add(new ControlsNetwork.Power(technique.id(),
                        technique.id().replace('_', ' '), cooldown, 0,
                        ServerConfig.AFO_TECHNIQUE_FOOD_COST.get(), reason));
            }
            int cooldown = AfoCooldowns.remaining(player, "mhc_server_control:unleashed");
            int active = AfoUnleashed.remainingDuration(player);
            String reason = "";
            // While Unleashed is running, its checks are skipped and the reason stays empty.
            if (active == 0) {
                try {
                    if (!ServerConfig.AFO_UNLEASHED_ENABLED.get()) {
                        throw new IllegalStateException("Disabled by server");
                    }
                    AfoActions.requireIdle(player);
                    // The stored quirk count is compared against the configured minimum, and the
                    // requirement is named in the message.
                    if (CombatBalance.storedQuirkCount(player)
                            < ServerConfig.AFO_UNLEASHED_MIN_QUIRKS.get()) {
                        throw new IllegalStateException("Need "
                                + ServerConfig.AFO_UNLEASHED_MIN_QUIRKS.get()
                                + " distinct recognized quirks");
                    }
                    AfoActions.requireFood(player,
                            ServerConfig.AFO_UNLEASHED_FOOD_COST.get());
                    if (cooldown > 0) throw new IllegalStateException("Cooling down");
                } catch (IllegalArgumentException | IllegalStateException e) {
                    reason = AfoUi.bounded(e.getMessage(), 256);
                }
            }
            powers.add(new ControlsNetwork.Power("unleashed", "Unleashed",
                    cooldown, active,
                    ServerConfig.AFO_UNLEASHED_FOOD_COST.get(), reason));
            return new ControlsNetwork.Combat(true,
                    AfoUi.bounded(message, 256), powers);
        } catch (IllegalArgumentException | IllegalStateException e) {
            // A blank caller message is replaced by the failure's own message, so the client still
            // sees why combat is unavailable.
            return new ControlsNetwork.Combat(false,
                    AfoUi.bounded(message.isBlank() ? e.getMessage() : message, 256),
                    List.of());
        }
    }
}
