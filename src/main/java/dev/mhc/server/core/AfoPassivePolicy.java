/*
 * Validates passive quirk picks against a fixed list of four passives split into two families. A
 * pick list may hold at most one passive per family, and each pick needs a stocked copy and must
 * fit the slot count.
 */
package dev.mhc.server.core;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class AfoPassivePolicy {
    public enum Family { MOVEMENT, DEFENSE }
    public record Passive(String quirk, String label, Family family) {}

    public static final List<Passive> SUPPORTED = List.of(
            new Passive("iida", "Engine support", Family.MOVEMENT),
            new Passive("shunpatsu", "Springlike limbs", Family.MOVEMENT),
            new Passive("kirishima", "Hardening support", Family.DEFENSE),
            new Passive("tetsutetsu", "Steel support", Family.DEFENSE));

    private AfoPassivePolicy() {}

    public static Passive require(String quirk) {
        return SUPPORTED.stream().filter(passive -> passive.quirk.equals(quirk)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unsupported passive: " + quirk));
    }

    public static List<String> validate(List<String> selections, int slots, Map<String, Integer> stock) {
        // Unknown ids and family clashes are reported before the slot limit or stock are checked.
        validateSaved(selections);
        if (selections.size() > slots) throw new IllegalArgumentException("Passive slot limit is " + slots);
        for (var quirk : selections) {
            if (stock.getOrDefault(quirk, 0) <= 0)
                throw new IllegalArgumentException("Missing collected copy: " + quirk);
        }
        return List.copyOf(selections);
    }

    public static void validateSaved(List<String> selections) {
        // With two families and one pick each, a valid list never has more than two entries,
        // although the cap checked here is four.
        if (selections == null || selections.size() > 4) throw new IllegalArgumentException("Invalid passive selection list");
        var families = new HashSet<Family>();
        for (var id : selections) if (!families.add(require(id).family))
            throw new IllegalArgumentException("Only one passive per movement/defense family is allowed");
    }

    /**
     * True when mode is itself a supported passive in the same family as selected, for example
     * selected kirishima and mode tetsutetsu. require(selected) runs only when mode matches a
     * passive, so an unsupported selected throws only in that case.
     */
    public static boolean conflictsWithMode(String selected, String mode) {
        return SUPPORTED.stream().anyMatch(passive ->
                passive.quirk.equals(mode) && passive.family == require(selected).family);
    }
}
