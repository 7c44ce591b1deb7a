/*
 * Builds the powers panel sent to a client: one row per supported passive and per technique, each
 * with a status text and an enabled flag, plus two header lines. Passive rows combine
 * AfoPassives.reason (does it apply) with selectionProblem (would a toggle succeed), so the panel
 * shows the same messages the commands would raise. Technique rows replay the cast checks without
 * casting.
 */
package dev.mhc.server;

import dev.mhc.server.core.AfoPassivePolicy;
import dev.mhc.server.core.AfoTechniquePolicy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class AfoPowerControls {
    private AfoPowerControls() {}

    public static void open(ServerPlayer p) { ControlsNetwork.send(p, snapshot(p, true, "")); }

    /**
     * If requireActor or any uncaught policy check throws, the result is a panel with no rows and
     * a false flag, carrying the message.
     */
    static ControlsNetwork.Panel snapshot(ServerPlayer p, boolean open, String message) {
        try {
            AfoActions.requireActor(p);
            ArrayList<ControlsNetwork.Row> rows = new ArrayList<>();
            List<String> choices = AfoPassives.selected(p);
            for (AfoPassivePolicy.Passive passive : AfoPassivePolicy.SUPPORTED) {
                boolean selected = choices.contains(passive.quirk());
                String reason = AfoPassives.reason(p, passive.quirk());
                String problem = AfoPassives.selectionProblem(p, passive.quirk());
                // Any family other than MOVEMENT shows the defense value, as a percentage: 0.15
                // becomes 15%.
                double strength = passive.family() == AfoPassivePolicy.Family.MOVEMENT
                        ? ServerConfig.EXPANSION.speed.get()
                        : ServerConfig.EXPANSION.defense.get();
                // The row is enabled only when a toggle would currently succeed, whether that adds
                // or removes the passive.
                rows.add(new ControlsNetwork.Row("passive/" + passive.quirk(),
                        (selected ? "[Selected] " : "[Passive] ") + passive.label(),
                        AfoUi.bounded(passive.quirk() + " x" + AfoStock.count(p, passive.quirk())
                                + " | " + Math.round(strength * 100.0) + "% | "
                                + (reason.isBlank() ? "Active" : reason) + " | "
                                + (problem.isBlank() ? "Toggle available; one per family" : problem),
                                256), problem.isBlank()));
            }
            // The checks run in a fixed order, and the first failure's message replaces the
            // default hint and disables only this row.
            for (AfoTechniquePolicy.Technique technique : AfoTechniquePolicy.TECHNIQUES) {
                String reason = "Aim at a visible enemy to cast";
                boolean ready = true;
                try { AfoTechniques.requireEnabled(technique); AfoActions.requireIdle(p);
                    AfoTechniquePolicy.requireStock(technique, AfoStock.owned(p));
                    AfoActions.requireFood(p, ServerConfig.AFO_TECHNIQUE_FOOD_COST.get());
                    AfoCooldowns.requireReady(p, "mhc_server_control:technique/" + technique.id());
                    if (AfoTechniques.inFlight(p)) throw new IllegalStateException(
                            "Previous technique in flight");
                } catch (IllegalArgumentException | IllegalStateException e) {
                    ready = false; reason = e.getMessage();
                }
                rows.add(new ControlsNetwork.Row("technique/" + technique.id(),
                        "[Cast] " + technique.id().replace('_', ' '),
                        AfoUi.bounded(String.join(" + ", technique.components()) + " | "
                                + technique.description() + " | " + reason, 256), ready));
            }
            // The cooldown is divided by 20.0 for display in seconds, so 100 becomes 5.0s.
            return new ControlsNetwork.Panel(ControlsNetwork.Kind.POWERS, open, true,
                    AfoUi.bounded(message, 256), List.of(
                    "Passives: " + choices.size() + "/"
                            + ServerConfig.EXPANSION.slots.get() + " selected; no copies added or consumed.",
                    "Casts: food " + ServerConfig.AFO_TECHNIQUE_FOOD_COST.get()
                            + "; cooldown " + CombatBalance.customAfoCooldown(p,
                            ServerConfig.AFO_TECHNIQUE_COOLDOWN.get()) / 20.0
                            + "s; range up to " + ServerConfig.AFO_TECHNIQUE_RANGE.get() + "."), rows,
                    List.of(), 1, false);
        } catch (IllegalArgumentException | IllegalStateException e) {
            // The error panel keeps the requested open flag so the client still shows the message.
            return new ControlsNetwork.Panel(ControlsNetwork.Kind.POWERS, open, false,
                    AfoUi.bounded(e.getMessage(), 256), List.of(), List.of(), List.of(),
                    1, false);
        }
    }
}
