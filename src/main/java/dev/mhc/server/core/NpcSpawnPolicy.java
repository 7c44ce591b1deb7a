/*
 * Holds static NPC spawn rules: sorting entity IDs into groups from fixed ID sets, multiplying
 * three spawn multipliers into one probability, checking local and per-dimension caps, and parsing
 * per-entity multiplier settings written as id=value. The one range rule for multipliers, finite
 * and from 0 to 1, is shared by probability and the parser.
 */
package dev.mhc.server.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class NpcSpawnPolicy {
    public static final String REGULAR_HERO = "mhc_server_control:regular_hero";
    public enum Group { PRO_HERO, STUDENT, NAMED_VILLAIN, GENERIC_VILLAIN, REGULAR_HERO, OTHER }
    public enum Denial { NONE, NATIVE_DISABLED, REGULAR_DISABLED, RATE, LOCAL_CAP, DIMENSION_CAP, PRO_CAP }
    private static final Set<String> PRO = ids("pro_allmight pro_ectoplasm pro_endeavor pro_eraserhead pro_exless pro_gangorca pro_gunhead pro_hawks pro_ladynagant pro_lunchrush pro_mirko pro_mtlady pro_presentmic pro_shishido pro_star pro_thirteen");
    private static final Set<String> STUDENT = ids("student_amajiki student_aoyama student_ashido student_bakugo student_hado student_hagakure student_hatsume student_iida student_kirishima student_midoriya student_mineta student_todoroki student_togata student_uraraka");
    private static final Set<String> VILLAIN = ids("nine_chimera nine_nine nine_slice rengo_compress rengo_dabi rengo_dabi_ino rengo_kurogiri rengo_magune rengo_muscular rengo_mustard rengo_shigaraki rengo_shigaraki_ino rengo_spinner rengo_toga rengo_twice villan_doro");

    private NpcSpawnPolicy() {}

    /**
     * Prefixes each space-separated name with "mhc:", so "pro_mirko" becomes "mhc:pro_mirko".
     */
    private static Set<String> ids(String list) {
        return List.of(list.split(" ")).stream().map(id -> "mhc:" + id).collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Sets are checked in this order, and any ID not matched falls through to OTHER.
     */
    public static Group group(String id) {
        if (PRO.contains(id)) return Group.PRO_HERO;
        if (STUDENT.contains(id)) return Group.STUDENT;
        if (VILLAIN.contains(id)) return Group.NAMED_VILLAIN;
        if (id.equals("mhc:villan_mob")) return Group.GENERIC_VILLAIN;
        if (id.equals(REGULAR_HERO)) return Group.REGULAR_HERO;
        return Group.OTHER;
    }

    /**
     * Named villains, generic villains and OTHER count as non-heroes.
     */
    public static boolean hero(Group group) {
        return group == Group.PRO_HERO || group == Group.STUDENT || group == Group.REGULAR_HERO;
    }

    /**
     * Each factor must be in 0 to 1 or the call throws; for example 0.5, 0.5 and 1.0 give 0.25.
     */
    public static double probability(double global, double group, double entity) {
        return rate(global) * rate(group) * rate(entity);
    }

    private static double rate(double value) {
        // isFinite rejects NaN and both infinities before the range checks.
        if (!Double.isFinite(value) || value < 0 || value > 1)
            throw new IllegalArgumentException("NPC multipliers must be finite values from 0 to 1");
        return value;
    }

    /**
     * A cap of zero or less disables that check; the local cap is tested first and reaching it
     * denies, so local 4 with localCap 4 gives LOCAL_CAP.
     */
    public static Denial cap(int local, int dimension, int localCap, int dimensionCap) {
        if (localCap > 0 && local >= localCap) return Denial.LOCAL_CAP;
        if (dimensionCap > 0 && dimension >= dimensionCap) return Denial.DIMENSION_CAP;
        return Denial.NONE;
    }

    public static Map<String, Double> overrides(List<? extends String> entries) {
        if (entries.size() > 256)
            throw new IllegalArgumentException("At most 256 NPC entity multipliers are supported");
        Map<String, Double> result = new LinkedHashMap<>();
        for (String entry : entries) {
            // The -1 limit keeps trailing empty parts, so "a=" yields an empty value that fails
            // parsing and "a=b=c" yields three parts and is rejected.
            String[] parts = entry.split("=", -1);
            if (parts.length != 2 || !parts[0].trim().matches("[a-z0-9_.-]+:[a-z0-9/._-]+"))
                throw new IllegalArgumentException("Expected NPC entity=multiplier: " + entry);
            String id = parts[0].trim();
            double value;
            // NumberFormatException is an IllegalArgumentException, so this catch wraps both
            // unparsable text and out-of-range values.
            try {
                value = rate(Double.parseDouble(parts[1].trim()));
            } catch (IllegalArgumentException invalid) {
                throw new IllegalArgumentException("Invalid NPC multiplier: " + entry, invalid);
            }
            // IDs are compared after trimming, so " a:b" and "a:b" collide.
            if (result.putIfAbsent(id, value) != null)
                throw new IllegalArgumentException("Duplicate NPC multiplier: " + id);
        }
        // The returned map is immutable and does not keep the entry order.
        return Map.copyOf(result);
    }
}
