/*
 * Decides whether an active transformation can be ended automatically before powers change. NONE
 * is returned when there is no form and the scale is 1; EXIT_SIZE only for a lone size form from a
 * native source at scale 13 with clean reach and step attributes; otherwise BLOCKED. The checks
 * run in a fixed order, so the first failing condition supplies the reason.
 */
package dev.mhc.server.core;

import java.util.List;

public final class AfoFormPolicy {
    public enum Action { NONE, EXIT_SIZE, BLOCKED }
    public record Attribute(double base, double value, boolean modified, double decrement) {}
    public record Plan(Action action, String reason) { public boolean canExit() { return action == Action.EXIT_SIZE; } }
    private AfoFormPolicy() {}

    public static Plan plan(boolean automatic, boolean settledAndIdle, boolean sizeForm, boolean otherForm, boolean nativeSource,
            boolean knownScaleContext, float scale, List<Attribute> attributes) {
        // A NaN or infinite scale fails here and falls through to the blocking checks.
        if (!sizeForm && !otherForm && Float.isFinite(scale) && Math.abs(scale - 1f) < 0.0001f) {
            return new Plan(Action.NONE, "No transformation needs to end.");
        }
        if (!automatic) return blocked("Automatic giant-form exit is disabled; end the form first.");
        if (!settledAndIdle) return blocked("Finish the current move before ending a giant form.");
        if (!sizeForm || otherForm) return blocked("This transformation must be ended through its native controls.");
        // The scale must equal 13 within the same tolerance of 0.0001.
        if (!nativeSource || !knownScaleContext || !Float.isFinite(scale)
                || Math.abs(scale - 13.0f) > 0.0001f) {
            return blocked("This giant form does not match the supported native state; end it through its native controls.");
        }
        // Every attribute must be unmodified and finite, with base exactly equal to value by
        // Double.compare, and a positive decrement no larger than base; base 5 with decrement 6
        // blocks. An empty list passes.
        for (Attribute attribute : attributes) {
            if (attribute.modified() || !Double.isFinite(attribute.base()) || !Double.isFinite(attribute.value())
                    || Double.compare(attribute.base(), attribute.value()) != 0
                    || !Double.isFinite(attribute.decrement()) || attribute.decrement() <= 0
                    || attribute.base() < attribute.decrement()) {
                return blocked("A reach or step modifier makes automatic giant-form exit unsafe; end the form first.");
            }
        }
        return new Plan(Action.EXIT_SIZE, "The supported giant form can end before changing powers.");
    }
    private static Plan blocked(String reason) { return new Plan(Action.BLOCKED, reason); }
}
