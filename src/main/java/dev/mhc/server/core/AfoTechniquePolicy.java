/*
 * Holds a fixed table of synthesis techniques, each built from two stored quirks. require finds
 * one by ID. missing and requireStock compare its components with the player's stock.
 * chainMultiplier sets the damage falloff across hops, and active decides whether a timed effect
 * still applies.
 */
package dev.mhc.server.core;

import java.util.List;
import java.util.Map;

/** Fixed, server-authoritative AFO synthesis techniques. */
public final class AfoTechniquePolicy {
    public enum Kind { SEEKING_BLAST, GRAVITY_CRUSH, CHAIN_STORM, REPULSOR_BURST, BINDING_SURGE }
    public record Technique(String id, Kind kind, List<String> components, String description) {
        public Technique { components = List.copyOf(components); }
    }

    public static final List<Technique> TECHNIQUES = List.of(
            new Technique("seeking_blast", Kind.SEEKING_BLAST, List.of("oshidasu", "scan"), "A visible homing blast that stops at solid blocks."),
            new Technique("gravity_crush", Kind.GRAVITY_CRUSH, List.of("deku_mother", "ryoryoku"), "Pull a struck target closer, then strike again if it stays close and visible."),
            new Technique("chain_storm", Kind.CHAIN_STORM, List.of("kaminari", "hado"), "A diminishing electric attack chaining through up to four visible enemies."),
            new Technique("repulsor_burst", Kind.REPULSOR_BURST, List.of("oshidasu", "bakugo"),
                    "A six-block forward burst: damage and knockback against at most six visible enemies."),
            new Technique("binding_surge", Kind.BINDING_SURGE, List.of("mineta", "kaminari"),
                    "An electric hit with two seconds of Slowness IV; no immobilization or terrain changes."));

    private AfoTechniquePolicy() {}
    public static Technique require(String id) {
        return TECHNIQUES.stream().filter(t -> t.id().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown technique; use /afo techniques."));
    }
    public static List<String> missing(Technique technique, Map<String, Integer> stock) {
        // A component is missing when its stock count is absent or non-positive; the technique's
        // component order is kept. Unlike AfoRecipes.browse, the catalog is not checked.
        return technique.components().stream().filter(id -> stock.getOrDefault(id, 0) <= 0).toList();
    }
    public static void requireStock(Technique technique, Map<String, Integer> stock) {
        var missing = missing(technique, stock);
        if (!missing.isEmpty()) throw new IllegalArgumentException("Missing positive stored quirks: " + String.join(", ", missing));
    }
    /** Damage multiplier 0.75^hop, bounded to four hops. */
    public static double chainMultiplier(int hop) {
        // Only hops 0 to 3 are allowed, giving 1.0, 0.75, 0.5625 and 0.421875.
        if (hop < 0 || hop >= 4) throw new IllegalArgumentException("Chain hop outside its bounded attack.");
        return Math.pow(0.75D, hop);
    }
    public static boolean active(long now, long expiry, boolean sameDimension, boolean alive, boolean owned) {
        // The comparison is strict, so the effect ends at the exact expiry tick.
        return now < expiry && sameDimension && alive && owned;
    }
}
