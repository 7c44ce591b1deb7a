package dev.mhc.server.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Server-authoritative stock rules for quirks stored by All For One. */
public final class AfoStockPolicy {
    private AfoStockPolicy() {}
    public record Entry(String id, int count) {}

    public static String canonical(String raw) {
        // Null becomes empty; trimming and lowercasing happen before the "mhc:" prefix is
        // stripped, so " MHC:Deku " becomes "deku".
        var id = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (id.startsWith("mhc:")) id = id.substring(4);
        // Both Nagant variants share one stock identity.
        if (id.equals("nagant_villain")) id = "nagant";
        // "none" and "random" mean no quirk and map to empty, which every caller treats as not
        // owned.
        return id.equals("none") || id.equals("random") ? "" : id;
    }

    public static Map<String, Integer> owned(List<Entry> entries) {
        var owned = new LinkedHashMap<String, Integer>();
        for (var entry : entries) {
            if (entry == null) continue;
            var id = canonical(entry.id());
            // Duplicate IDs after canonicalisation keep the highest count rather than a sum, so
            // nagant 2 and nagant_villain 3 give 3.
            if (!id.isEmpty() && entry.count() > 0) owned.merge(id, entry.count(), Math::max);
        }
        return Collections.unmodifiableMap(owned);
    }

    public static int count(Map<String, Integer> owned, String id) {
        return owned.getOrDefault(canonical(id), 0);
    }

    public static String requireGift(Map<String, Integer> owned, String requested) {
        var id = canonical(requested);
        if (id.isEmpty() || count(owned, id) <= 0) {
            throw new IllegalArgumentException("Select a quirk with a positive stock count before giving it.");
        }
        return id;
    }

    /**
     * Keeps the current gift choice while it is still in stock; otherwise
     * falls back to the first owned quirk, or empty when none remain.
     */
    public static String nextGift(Map<String, Integer> owned, String current) {
        var id = canonical(current);
        // The fallback is the first key in the map's iteration order, which owned() keeps as the
        // order of the entries.
        return count(owned, id) > 0 ? id : owned.keySet().stream().findFirst().orElse("");
    }

    /** Walks the stored quirks in order, wrapping at each end. */
    public static String cycleGift(Map<String, Integer> owned, String current, double direction) {
        var ids = List.copyOf(owned.keySet());
        if (ids.isEmpty()) return "";
        int index = ids.indexOf(canonical(current));
        // An unknown or empty current choice starts at the first quirk, whatever the direction.
        if (index < 0) return ids.get(0);
        // Any direction that is not positive, including zero, steps backwards.
        int step = (direction > 0.0D ? 1 : -1);
        // floorMod wraps, so stepping back from index 0 lands on the last entry.
        return ids.get(Math.floorMod(index + step, ids.size()));
    }

    /**
     * The selected stolen quirk, if it differs from the player's primary and
     * is still in stock; otherwise empty.
     */
    public static String activeSelection(Map<String, Integer> owned, String primary, String current) {
        var id = canonical(current);
        if (id.isEmpty() || id.equals(canonical(primary))) return "";
        return count(owned, id) > 0 ? id : "";
    }

    /** Saturating total of all stored copies. */
    public static int total(Map<String, Integer> owned) {
        long total = 0L;
        // Summing in a long capped at Integer.MAX_VALUE keeps the total from overflowing int.
        for (var count : owned.values()) total = Math.min(Integer.MAX_VALUE, total + count);
        return (int) total;
    }
}
