/*
 * Checks an All For One custom-skill recipe and classifies it. validate checks ownership, the slot
 * range, the unlocked level, and each quirk's catalog entry, uniqueness and stock. A lone quirk in
 * NATIVE_SINGLE becomes a native single. Any other recipe picks a spear, air cannon or punch base
 * from the quirks it contains, and every quirk must be in that base's allowlist. Recipe.dispatch
 * turns the result into a skill ID. Fixed presets can be browsed along with the components the
 * player lacks.
 */
package dev.mhc.server.core;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Validates All For One custom-skill recipes. A single supported quirk
 * dispatches its own native skill; multi-quirk recipes are compiled into a
 * Punch, Spear or Air Cannon combination.
 */
public final class AfoRecipes {
    /**
     * EMPTY is produced only when validate is called with allowEmpty true.
     */
    public enum Kind { EMPTY, NATIVE_SINGLE, PUNCH, SPEAR, AIR_CANNON }
    /**
     * missing holds the preset quirks the player cannot use now; the preset is ready when that
     * list is empty.
     */
    public record PresetAvailability(String name, List<String> components, List<String> missing) {
        public PresetAvailability { components = List.copyOf(components); missing = List.copyOf(missing); }
        public boolean ready() { return missing.isEmpty(); }
    }
    public record Recipe(Kind kind, List<String> components) {
        public Recipe { kind = Objects.requireNonNull(kind, "kind"); components = List.copyOf(components); }

        /**
         * A native single returns its quirk plus "_1", except tenso, which uses "_2": ["kaminari"]
         * gives "kaminari_1". Every combination kind returns the same slot-based ID, so native
         * slot 5 gives "allforone_4".
         */
        public String dispatch(int nativeSlot) {
            if (kind == Kind.EMPTY) throw new IllegalStateException("This custom skill slot is empty");
            if (kind == Kind.NATIVE_SINGLE) {
                var quirk = components.get(0);
                return quirk + (quirk.equals("tenso") ? "_2" : "_1");
            }
            return "allforone_" + (nativeSlot - 1);
        }
    }

    /**
     * Consulted only when a recipe has exactly one quirk; a lone quirk outside this set goes on to
     * combination checks.
     */
    private static final Set<String> NATIVE_SINGLE = Set.of(
        "13", "airwalk", "aizawa", "allforone", "allmight", "amajiki", "aoyama", "ashido",
        "bakugo", "banjo", "bruce", "bullet_laser", "byo", "byototsu",
        "centipeder", "chainsaw_man", "chimera", "compress", "dabi", "darkball", "deku", "deku_father",
        "deku_mother", "ectoplasm", "en", "endeavor", "exless", "gangorca", "gashly",
        "gentle", "gil", "grantorino", "gunhead", "gyokasen", "hado", "hagakure",
        "hawks", "hidaika", "hisho", "hojo", "iida", "jiro", "juka",
        "kamaitachi", "kaminari", "kendo", "kirishima", "koichi_mother", "kojin", "kojun",
        "kurogiri", "kyoko", "magune", "mineta", "mirio", "mirko",
        "mtlady", "muscular", "nagant", "nine", "oshidasu", "overhaul",
        "presentmic", "rappa", "recoverygirl", "ryukyu", "saibo", "samazu",
        "sato", "scan", "setsuno", "shigaraki", "shindo", "shiozaki",
        "shirakumo", "shishido", "shoda", "sirnighteye", "slice", "sokotsu",
        "star", "tabe", "tenso", "tetsutetsu", "todoroki", "toga",
        "twice", "ugo", "uraraka", "uwabami", "zoshoku");
    /**
     * Allowed quirks when the recipe has neither byototsu nor oshidasu. A lone ryoryoku is not a
     * native single, so it becomes a one-quirk punch.
     */
    private static final Set<String> PUNCH = Set.of("ryoryoku", "shunpatsu", "bane", "todoroki", "bakugo", "gangorca",
            "shishido", "mirko", "chimera", "hidaika", "zoshoku", "byo", "sokotsu", "muscular", "tetsutetsu", "kirishima",
            "kyoko", "ashido", "jiro", "airwalk", "juka");
    // Components accepted in a spear combination; alone, byototsu is a single native attack.
    private static final Set<String> SPEAR = Set.of("byototsu", "ashido", "shindo", "shigaraki", "airwalk");
    /**
     * Used when oshidasu is present; oshidasu itself is absent from this set because validate
     * returns a lone oshidasu as a native single before this check.
     */
    private static final Set<String> AIR = Set.of("oshidasu", "ryoryoku", "shunpatsu", "bane", "juka", "bakugo",
            "todoroki", "kaminari", "hado", "darkball", "endeavor", "dabi", "kamaitachi", "mineta", "kojin", "airwalk");
    /**
     * Components of each preset, which browse checks against the player's stock.
     */
    private static final Map<String, List<String>> PRESETS;

    static {
        // Insertion order is the fixed order that presets() returns; browse sorts its own copy.
        var presets = new LinkedHashMap<String, List<String>>();
        presets.put("heavy_punch", List.of("byo", "bane", "shunpatsu", "ryoryoku", "hidaika", "zoshoku", "sokotsu", "airwalk"));
        presets.put("air_cannon", List.of("oshidasu", "bane", "shunpatsu", "ryoryoku"));
        presets.put("acid_spear", List.of("byototsu", "ashido"));
        presets.put("decay_spear", List.of("byototsu", "shigaraki"));
        presets.put("flame_cannon", List.of("oshidasu", "endeavor"));
        presets.put("blue_flame_cannon", List.of("oshidasu", "dabi"));
        presets.put("sticky_cannon", List.of("oshidasu", "mineta"));
        presets.put("dark_laser", List.of("oshidasu", "bane", "ryoryoku", "darkball", "kojin"));
        presets.put("teleport", List.of("tenso"));
        presets.put("engine", List.of("iida"));
        presets.put("lightning", List.of("kaminari"));
        presets.put("strengthened_punch", List.of("byo", "bane"));
        presets.put("impact_punch", List.of("byo", "ryoryoku"));
        presets.put("weighted_punch", List.of("byo", "juka"));
        presets.put("shock_spear", List.of("byototsu", "shindo"));
        presets.put("electric_cannon", List.of("oshidasu", "kaminari"));
        presets.put("wave_cannon", List.of("oshidasu", "hado"));
        PRESETS = Collections.unmodifiableMap(presets);
    }

    private AfoRecipes() {}

    /** Named presets for custom-slot recipes, in a fixed order. */
    public static Map<String, List<String>> presets() { return PRESETS; }

    /**
     * Lists each preset with the components the player lacks; ready presets
     * come first, then by name.
     */
    public static List<PresetAvailability> browse(Map<String, Integer> stock, Set<String> catalog) {
        // A component counts as missing when it is absent from the catalog or has a null or
        // non-positive stock count. Boolean sorts false first, so the reversed comparator puts
        // ready presets first, then sorts by name: ready "engine" comes before unready
        // "acid_spear".
        return PRESETS.entrySet().stream()
                .map(entry -> new PresetAvailability(entry.getKey(), entry.getValue(), entry.getValue().stream()
                .filter(id -> !catalog.contains(id) || stock.get(id) == null || stock.get(id) <= 0).toList()))
                .sorted(Comparator.comparing(PresetAvailability::ready).reversed()
                        .thenComparing(PresetAvailability::name)).toList();
    }

    public static Set<String> nativeSingleQuirks() { return NATIVE_SINGLE; }

    /**
     * True when a custom slot of an All For One user dispatches the single
     * native skill of the given resource-backed quirk.
     */
    public static boolean usesBorrowedResource(int nativeSlot, String effectiveQuirk,
            String dispatchedSkill, List<String> components, String resourceQuirk) {
        // Every condition must hold: a custom slot from 3 to 9, All For One as the effective
        // quirk, iida, kaminari or mineta as the resource quirk, a recipe of only that quirk, and
        // the "_1" skill that dispatch gives it. Slot 4 with ["kaminari"] and "kaminari_1" is
        // true; adding oshidasu makes it false.
        return nativeSlot >= 3 && nativeSlot <= 9 && "allforone".equals(effectiveQuirk)
                && Set.of("iida", "kaminari", "mineta").contains(resourceQuirk)
                && components.size() == 1 && components.get(0).equals(resourceQuirk)
                && dispatchedSkill.equals(resourceQuirk + "_1");
    }

    /** Maps logical custom slots 1-7 to native slots 3-9. */
    public static int nativeSlot(int logicalSlot) {
        // Logical slot 1 maps to 3 and slot 7 maps to 9; anything else throws.
        if (logicalSlot < 1 || logicalSlot > 7)
            throw new IllegalArgumentException("Custom skill slot must be between 1 and 7");
        return logicalSlot + 2;
    }

    public static Recipe validate(int nativeSlot, int unlockedMaxSlot, boolean ownsAfo,
            List<String> components, Map<String, Integer> stock, Set<String> catalog, boolean allowEmpty) {
        Objects.requireNonNull(stock, "stock"); Objects.requireNonNull(catalog, "catalog");
        if (!ownsAfo) throw new IllegalArgumentException("You must own All For One to use custom skills");
        if (nativeSlot < 3 || nativeSlot > 9) throw new IllegalArgumentException("This is not a custom skill slot (custom slots are 1 through 7)");
        // The unlocked maximum is a native slot number: 5 allows native slots 3 to 5, which are
        // logical slots 1 to 3.
        if (nativeSlot > unlockedMaxSlot) throw new IllegalArgumentException("This custom skill slot is locked at your current MHC level");
        var recipe = List.copyOf(components);
        if (recipe.isEmpty()) {
            // validateLoad passes false here but skips empty slots before calling.
            if (allowEmpty) return new Recipe(Kind.EMPTY, recipe);
            throw new IllegalArgumentException("This custom skill slot is empty; save a recipe or choose a preset");
        }
        if (recipe.size() > 32) throw new IllegalArgumentException("A custom skill can contain at most 32 different quirks");
        var distinct = new LinkedHashSet<String>();
        // Checks run in order per quirk: catalog, then repeat, then stock; the first quirk that
        // fails stops the loop.
        for (var quirk : recipe) {
            if (!catalog.contains(quirk)) throw new IllegalArgumentException("Unknown recipe quirk: " + quirk);
            if (!distinct.add(quirk)) throw new IllegalArgumentException("Select each quirk once; owned copies already supply the native multiplier");
            var owned = stock.get(quirk);
            if (owned == null || owned <= 0) throw new IllegalArgumentException("You do not own a positive stored copy of " + quirk);
        }
        // Checked before choosing a base, so a lone byototsu or oshidasu dispatches natively
        // instead of forming a spear or cannon.
        if (recipe.size() == 1 && NATIVE_SINGLE.contains(recipe.get(0))) return new Recipe(Kind.NATIVE_SINGLE, recipe);
        if (distinct.contains("byototsu") && distinct.contains("oshidasu"))
            throw new IllegalArgumentException("Choose one attack base: byototsu (spear) or oshidasu (air cannon)");
        // ["byototsu", "ashido"] becomes SPEAR, ["oshidasu", "dabi"] becomes AIR_CANNON, and
        // ["byo", "bane"] becomes PUNCH.
        var kind = distinct.contains("byototsu") ? Kind.SPEAR
                : distinct.contains("oshidasu") ? Kind.AIR_CANNON : Kind.PUNCH;
        var supported = kind == Kind.SPEAR ? SPEAR : kind == Kind.AIR_CANNON ? AIR : PUNCH;
        // ["byototsu", "bane"] fails here, because bane is not a spear component.
        for (var quirk : recipe) if (!supported.contains(quirk))
            throw new IllegalArgumentException(quirk + " is not supported in this "
                + (kind == Kind.SPEAR ? "spear" : kind == Kind.AIR_CANNON ? "air cannon" : "punch")
                + " combination; use it alone or choose a supported preset");
        return new Recipe(kind, recipe);
    }
}
