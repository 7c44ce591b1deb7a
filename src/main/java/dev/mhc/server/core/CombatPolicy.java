/*
 * Turns configured "quirk=number" strings into an immutable map of combat multipliers and applies
 * such multipliers to native damage and cooldown values. Every id first passes through
 * canonical(), which trims, lowercases, drops an "mhc:" prefix and merges a few alternate
 * spellings; catalog checks, duplicate checks and lookups all use that result. multiplier falls
 * back from the exact id to its AssignmentLedger family and then to a neutral 1.0, which damage
 * and cooldown pass through unchanged. The collection helpers turn a count of distinct owned
 * quirks into a damage bonus capped at a ceiling and a cooldown factor held above a floor.
 */
package dev.mhc.server.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Canonicalizes and bounds combat tuning values. */
public final class CombatPolicy {
    private CombatPolicy() {}

    public static String canonical(String raw) {
        var id = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (id.startsWith("mhc:")) id = id.substring(4);
        return switch (id) {  // Alternate spellings map to one id.
            case "one-for-all" -> "one_for_all";
            case "all-for-one", "all_for_one" -> "allforone";
            case "nagant_villain" -> "nagant";
            default -> id;
        };
    }

    public static Map<String, Double> parse(List<? extends String> entries, Set<String> catalog, boolean cooldown) {
        // The size cap is checked before any parsing, so an oversized list is rejected even if
        // every entry is valid.
        if (entries.size() > 512) throw new IllegalArgumentException("At most 512 combat multiplier entries are allowed.");
        var result = new HashMap<String, Double>();
        for (var entry : entries) {
            // The -1 limit keeps trailing empty fields, so "deku=" splits into two fields and then
            // fails as a number, while "a=b=c" gives three fields and fails the shape check.
            var fields = entry.split("=", -1);
            if (fields.length != 2) throw new IllegalArgumentException("Combat multiplier must be quirk=number: " + entry);
            var id = canonical(fields[0]);   // reject separately spelled duplicates
            // "one_for_all" is accepted even when the catalog lacks it.
            if (!catalog.contains(id) && !id.equals("one_for_all")) throw new IllegalArgumentException("Unknown combat quirk: " + fields[0]);
            double value;
            try { value = Double.parseDouble(fields[1].trim()); }
            catch (NumberFormatException e) { throw new IllegalArgumentException("Invalid combat multiplier: " + entry); }
            // Cooldown multipliers must lie in [0.1, 10] and damage multipliers in [0, 10]; NaN
            // and infinities fail isFinite.
            if (!Double.isFinite(value) || value < (cooldown ? 0.1D : 0.0D) || value > 10.0D)
                throw new IllegalArgumentException("Combat multiplier must be finite and between "
                        + (cooldown ? "0.1" : "0") + " and 10: " + entry);
            // Duplicates are found after canonicalizing, so "all-for-one=2" and "allforone=3"
            // collide.
            if (result.putIfAbsent(id, value) != null) throw new IllegalArgumentException("Duplicate combat quirk: " + id);
        }
        return Map.copyOf(result);
    }

    public static double multiplier(Map<String, Double> values, String raw) {
        var id = canonical(raw);
        // Example: "MHC:Deku" canonicalizes to "deku". With no "deku" key, the lookup tries family
        // "one_for_all" and then defaults to 1.0.
        return values.getOrDefault(id, values.getOrDefault(AssignmentLedger.family(id), 1.0D));
    }

    /** Maps a numbered move id such as "name_2" to its base quirk when that base is in the catalog. */
    public static String moveQuirk(String raw, String fallback, Set<String> catalog) {
        var id = canonical(raw);
        if (catalog.contains(id)) return id;
        var underscore = id.lastIndexOf('_');
        // "nagant_2" canonicalizes unchanged, misses the catalog and splits at its last underscore
        // into "nagant" and "2". The all-digit suffix then lets "nagant" be returned if it is
        // catalogued. A leading or trailing underscore skips this step.
        if (underscore > 0 && underscore < id.length() - 1
                && id.substring(underscore + 1).chars().allMatch(Character::isDigit)) {
            var candidate = id.substring(0, underscore);
            if (catalog.contains(candidate)) return candidate;
        }
        return canonical(fallback);
    }

    /** Counts distinct catalog quirks held in stock; All For One itself is not counted. */
    public static int collectionSize(Map<String, Integer> stock, Set<String> catalog) {
        var distinct = new HashSet<String>();
        stock.forEach((raw, copies) -> {
            var id = canonical(raw);
            // Aliases canonicalize to one id, so two spellings of a quirk count once; null or
            // non-positive counts are ignored.
            if (copies != null && copies > 0 && !id.equals("allforone") && catalog.contains(id)) distinct.add(id);
        });
        return distinct.size();
    }

    public static double collectionDamage(int size, double perQuirk, double ceiling) {
        // Negative sizes count as zero; size 3 at 0.1 per quirk with a ceiling of 2.0 gives 1.3.
        return Math.min(ceiling, 1.0D + Math.max(0, size) * perQuirk);
    }

    public static double collectionCooldown(int size, double perQuirk, double floor) {
        // Size 3 at 0.1 per quirk with a floor of 0.5 gives 0.7.
        return Math.max(floor, 1.0D - Math.max(0, size) * perQuirk);
    }

    public static float damage(float nativeValue, double multiplier) {
        // Non-finite or non-positive damage passes through unscaled; the product is capped at
        // Float.MAX_VALUE.
        if (!Float.isFinite(nativeValue) || nativeValue <= 0.0f || multiplier == 1.0D) return nativeValue;
        return (float) Math.min(Float.MAX_VALUE, nativeValue * multiplier);
    }

    public static int cooldown(int nativeTicks, double multiplier) {
        // Other multipliers round up: 7 ticks at 0.5 gives ceil(3.5) = 4, and 3 ticks at 0.1 gives
        // 1.
        if (nativeTicks <= 0 || multiplier == 1.0D) return nativeTicks;
        // A configured attack cannot become free; neutral tuning preserves native zero cooldowns.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1.0D, Math.ceil(nativeTicks * multiplier)));
    }
}
