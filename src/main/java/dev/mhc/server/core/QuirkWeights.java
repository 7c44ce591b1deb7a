/*
 * Parses and normalizes quirk weight settings and looks a quirk's weight up, falling back from its
 * exact ID to its family and then to 1.0. Keys are trimmed, lowercased, stripped of an "mhc:"
 * prefix and a few alias spellings are folded into one key, so duplicates are detected after that
 * folding. Weights must be finite and between 0 and MAX_WEIGHT.
 */
package dev.mhc.server.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class QuirkWeights {
    public static final double MAX_WEIGHT = 1_000_000.0;

    private QuirkWeights() {}

    public static Map<String, Double> parse(List<? extends String> entries) {
        if (entries == null) throw new IllegalArgumentException("Quirk weight entries must not be null");
        Map<String, Double> weights = new LinkedHashMap<>();
        for (String entry : entries) {
            if (entry == null) throw new IllegalArgumentException("Quirk weight entry must not be null");
            // Exactly one '=' after at least one key character: "=5" and "a=b=3" are rejected; a
            // blank key such as " =1" passes here and fails in normalizeKey.
            int separator = entry.indexOf('=');
            if (separator < 1 || separator != entry.lastIndexOf('='))
                throw new IllegalArgumentException("Expected quirk ID=weight, got: " + entry);
            String key = normalizeKey(entry.substring(0, separator));
            double value;
            try {
                // parseDouble also accepts "NaN" and "Infinity"; putChecked rejects them.
                value = Double.parseDouble(entry.substring(separator + 1).trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid weight for quirk " + key
                    + ": " + entry, e);
            }
            putChecked(weights, key, value);
        }
        return Collections.unmodifiableMap(weights);
    }

    /**
     * Applies the same key folding and value checks to a map built elsewhere, rejecting null
     * values.
     */
    static Map<String, Double> normalize(Map<String, Double> supplied) {
        if (supplied == null) throw new IllegalArgumentException("Quirk weights must not be null");
        Map<String, Double> normalized = new LinkedHashMap<>();
        supplied.forEach((key, value) -> putChecked(normalized, normalizeKey(key), value));
        return Collections.unmodifiableMap(normalized);
    }

    /**
     * The quirk is folded but not validated; an exact key wins, then its family, otherwise the
     * weight is 1.0.
     */
    static double resolve(String quirk, Map<String, Double> normalized) {
        String key = canonicalKey(quirk);
        Double exact = normalized.get(key);
        if (exact != null) return exact;
        return normalized.getOrDefault(AssignmentLedger.family(key), 1.0);
    }

    private static String normalizeKey(String key) {
        if (key == null) throw new IllegalArgumentException("Quirk weight ID must not be null");
        String normalized = canonicalKey(key);
        if (normalized.isEmpty() || !normalized.matches("[a-z0-9_./-]+"))
            throw new IllegalArgumentException("Invalid quirk weight ID: " + key);
        return normalized;
    }

    private static String canonicalKey(String key) {
        // Locale.ROOT keeps lowercasing independent of the server locale, such as Turkish dotless
        // i.
        String normalized = key.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("mhc:")) normalized = normalized.substring(4);
        // Aliases are matched after the prefix is removed, so "mhc:all-for-one" becomes
        // "allforone".
        return switch (normalized) {
            case "one-for-all" -> "one_for_all";
            case "all-for-one", "all_for_one" -> "allforone";
            case "nagant_villain" -> "nagant";
            default -> normalized;
        };
    }

    private static void putChecked(Map<String, Double> target, String key, Double value) {
        if (value == null || !Double.isFinite(value) || value < 0 || value > MAX_WEIGHT)
            throw new IllegalArgumentException("Weight for " + key
                + " must be finite and between 0 and " + MAX_WEIGHT);
        // Keys that fold alike collide, so "mhc:one-for-all=2" and "one_for_all=3" together are
        // rejected.
        if (target.putIfAbsent(key, value) != null)
            throw new IllegalArgumentException("Duplicate quirk weight ID: " + key);
    }
}
