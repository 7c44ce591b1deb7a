package dev.mhc.server.core;

import java.util.Objects;

/** Pure, bounded presentation policy for a persistent AFO idle readout. */
public final class AfoTargetReadoutPolicy {
    private static final int NAME_LIMIT = 32;
    private static final int QUIRK_LIMIT = 40;

    private AfoTargetReadoutPolicy() {}

    /** Visibility predicates for the readout. */
    public record Context(boolean enabled, boolean alive, boolean spectator,
                          boolean primaryAfo, boolean idle) {}

    /** One-line action-bar suffix for a visible, idle All For One player. */
    public static String summary(String targetName, String primary) {
        return "AFO | " + clean(targetName, "Target", NAME_LIMIT)
                + " | " + clean(primary, "Quirkless", QUIRK_LIMIT);
    }

    /** True only when every visibility condition holds. */
    public static boolean shouldShow(Context context) {
        Objects.requireNonNull(context, "context");
        return context.enabled() && context.alive() && !context.spectator() && context.primaryAfo() && context.idle();
    }

    private static String clean(String value, String fallback, int limit) {
        if (value == null) return fallback;
        // Runs of control characters become spaces, then whitespace is collapsed and the ends
        // trimmed, so "a\n\tb" becomes "a b".
        var cleaned = value.replaceAll("\\p{Cntrl}+", " ").trim().replaceAll("\\s+", " ");
        if (cleaned.isEmpty()) return fallback;
        // An over-length value keeps limit minus 3 characters plus "...", so a name never exceeds
        // its limit: 32 for names, 40 for quirks.
        return cleaned.length() <= limit ? cleaned : cleaned.substring(0, limit - 3) + "...";
    }
}
