/*
 * Holds one player's saved All For One data as an immutable record: favorite quirk IDs, named
 * loadouts of seven recipe slots, move bindings keyed by native slot, and passives. The compact
 * constructors check every part and keep unmodifiable copies. Each with-method builds changed
 * collections and sends them back through the canonical constructor, so every edit is checked
 * again. validateLoad re-checks a stored loadout against current stock and catalog through
 * AfoModePolicy and AfoRecipes.validate before it is used.
 */
package dev.mhc.server.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Bounded saved AFO recipe profile; contains only validated IDs and labels. */
public record AfoProfile(List<String> favorites, Map<String, Loadout> loadouts,
        Map<Integer, String> bindings, List<String> passives) {
    /**
     * Hard caps checked by the constructor; they are also the upper bounds allowed for the
     * per-call limits passed to withFavorite and withLoadout.
     */
    public static final int MAX_LOADOUTS = 32;
    public static final int MAX_FAVORITES = 64;

    /** A saved recipe plus an optional binding for an allowlisted active Move. */
    public record Slot(String name, List<String> components, String move) {
        /**
         * An empty move string means the slot has no bound move.
         */
        public Slot(String name, List<String> components) { this(name, components, ""); }

        /**
         * The name is checked before the empty-recipe rename below, so even an unused slot needs a
         * legal name.
         */
        public Slot {
            if (name == null || name.length() > 96 || name.codePoints().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException("Recipe names must have at most 96 characters and no control characters.");
            }
            if (components == null || components.size() > 32) throw new IllegalArgumentException("A recipe can contain at most 32 distinct quirks.");
            // The copy comes before the ID checks; List.copyOf throws NullPointerException on a
            // null element, so a null component fails here rather than in requireId.
            components = List.copyOf(components);
            components.forEach(AfoProfile::requireId);
            // A set smaller than the list means a repeat, e.g. [a, b, a] gives set size 2 against
            // list size 3.
            if (new LinkedHashSet<>(components).size() != components.size())
                throw new IllegalArgumentException("A saved recipe contains duplicate quirk IDs.");
            // An empty recipe is always stored under the name "none", whatever name was supplied.
            if (components.isEmpty()) name = "none";
            if (move == null) throw new IllegalArgumentException("Missing saved move binding.");
            // A bound move requires the recipe to be exactly the one quirk that AfoMovePolicy
            // reports for that move; a two-quirk recipe that contains it still fails.
            if (!move.isEmpty() && (!components.equals(List.of(AfoMovePolicy.require(move).quirk())))) {
                throw new IllegalArgumentException("Saved move does not match the recipe's stored quirk.");
            }
        }
    }

    /** Exactly seven saved custom-skill recipes. */
    public record Loadout(String mode, List<Slot> slots) {
        /**
         * The mode must follow the quirk-ID rules, and the seven slots line up with native slots 3
         * to 9 in validateLoad.
         */
        public Loadout {
            requireId(mode);
            if (slots == null || slots.size() != 7) throw new IllegalArgumentException("A loadout must contain exactly seven custom slots.");
            slots = List.copyOf(slots);
        }
    }

    /**
     * Defaults to no bindings and, through the next constructor, no passives.
     */
    public AfoProfile(List<String> favorites, Map<String, Loadout> loadouts) {
        this(favorites, loadouts, Map.of());
    }

    public AfoProfile(List<String> favorites, Map<String, Loadout> loadouts, Map<Integer, String> bindings) {
        this(favorites, loadouts, bindings, List.of());
    }

    /**
     * Runs on every construction, including each with-method, so limits and IDs cannot be bypassed
     * by editing.
     */
    public AfoProfile {
        AfoPassivePolicy.validateSaved(passives);
        passives = List.copyOf(passives);
        if (favorites == null || favorites.size() > MAX_FAVORITES
                || loadouts == null || loadouts.size() > MAX_LOADOUTS) {
            throw new IllegalArgumentException("AFO profile exceeds its storage limits.");
        }
        favorites = List.copyOf(favorites);
        favorites.forEach(AfoProfile::requireId);
        if (new LinkedHashSet<>(favorites).size() != favorites.size())
            throw new IllegalArgumentException("AFO favorites contain duplicate IDs.");
        // A LinkedHashMap keeps the caller's loadout order; the result is wrapped read-only.
        LinkedHashMap<String, Loadout> copy = new LinkedHashMap<>();
        loadouts.forEach((name, loadout) -> {
            requireName(name);
            if (loadout == null) throw new IllegalArgumentException("Missing loadout: " + name);
            copy.put(name, loadout);
        });
        loadouts = Collections.unmodifiableMap(copy);
        // Keys must be native custom slots 3 to 9, and each bound move must pass
        // AfoMovePolicy.require.
        if (bindings == null || bindings.size() > 7) throw new IllegalArgumentException("Invalid active AFO move bindings.");
        bindings.forEach((slot, move) -> {
            if (slot == null || slot < 3 || slot > 9) throw new IllegalArgumentException("Invalid bound AFO slot.");
            AfoMovePolicy.require(move);
        });
        bindings = Map.copyOf(bindings);
    }

    public static AfoProfile empty() { return new AfoProfile(List.of(), Map.of()); }

    /**
     * An ID already present returns this unchanged before the limit check, so re-adding at full
     * capacity succeeds: with limit 10 and 10 favorites, a repeat returns this and a new ID
     * throws.
     */
    public AfoProfile withFavorite(String id, int limit) {
        requireId(id); requireLimit(limit, MAX_FAVORITES);
        if (favorites.contains(id)) return this;
        if (favorites.size() >= limit) throw new IllegalArgumentException("Favorite limit reached (" + limit + "). Remove one first.");
        var next = new ArrayList<>(favorites); next.add(id); return new AfoProfile(next, loadouts, bindings, passives);
    }

    public AfoProfile withoutFavorite(String id) {
        // Removing an absent ID is an error, not a no-op.
        if (!favorites.contains(id)) throw new IllegalArgumentException("That quirk is not in your favorites.");
        var next = new ArrayList<>(favorites); next.remove(id); return new AfoProfile(next, loadouts, bindings, passives);
    }

    /**
     * Replacing an existing name skips the limit: with limit 5 and 5 loadouts, saving under a used
     * name replaces it in place, while a new name throws.
     */
    public AfoProfile withLoadout(String name, Loadout loadout, int limit) {
        requireName(name); requireLimit(limit, MAX_LOADOUTS);
        if (!loadouts.containsKey(name) && loadouts.size() >= limit) {
            throw new IllegalArgumentException("Loadout limit reached (" + limit + "). Delete one first.");
        }
        var next = new LinkedHashMap<>(loadouts); next.put(name, loadout); return new AfoProfile(favorites, next, bindings, passives);
    }

    public AfoProfile withoutLoadout(String name) {
        if (!loadouts.containsKey(name)) throw new IllegalArgumentException("Unknown loadout: " + name);
        var next = new LinkedHashMap<>(loadouts); next.remove(name); return new AfoProfile(favorites, next, bindings, passives);
    }

    public AfoProfile withBindings(Map<Integer, String> next) {
        return new AfoProfile(favorites, loadouts, next, passives);
    }

    public AfoProfile withPassives(List<String> next) {
        return new AfoProfile(favorites, loadouts, bindings, next);
    }

    /**
     * Fails for unknown names instead of returning null.
     */
    public Loadout requireLoadout(String name) {
        var result = loadouts.get(name);
        if (result == null) throw new IllegalArgumentException("Unknown loadout: " + name);
        return result;
    }

    /** Revalidates a saved loadout against the player's current capability gates. */
    public static void validateLoad(Loadout loadout, Map<String, Integer> stock, Set<String> catalog,
            int maxNativeSlot, boolean busy, boolean unsafeForm) {
        // The mode is checked first; then each non-empty slot at index i is checked as native slot
        // i + 3, with ownership assumed and empty recipes refused. Errors get a 1-based slot
        // number, so index 2 fails as native slot 5 with "Loadout slot 3: ...".
        AfoModePolicy.requireSelection("allforone", loadout.mode(), stock, catalog, busy, unsafeForm);
        for (int slot = 0; slot < 7; slot++) {
            var saved = loadout.slots().get(slot);
            if (saved.components().isEmpty()) continue;
            try { AfoRecipes.validate(slot + 3, maxNativeSlot, true, saved.components(), stock, catalog, false); }
            catch (IllegalArgumentException error) {
                throw new IllegalArgumentException("Loadout slot " + (slot + 1) + ": " + error.getMessage(), error);
            }
        }
    }

    public static void requireName(String name) {
        // Starts with a letter or digit and has 1 to 32 characters in total: "my-set_1" passes,
        // while "_a" and "A" fail.
        if (name == null || !name.matches("[a-z0-9][a-z0-9_-]{0,31}"))
            throw new IllegalArgumentException("Loadout names must use 1-32 lowercase letters, digits, underscores or hyphens.");
    }

    private static void requireId(String id) {
        // Allows no hyphens, and rejects "none" and "random", the same IDs that
        // AfoStockPolicy.canonical turns into empty.
        if (id == null || !id.matches("[a-z0-9_]{1,64}") || id.equals("none") || id.equals("random"))
            throw new IllegalArgumentException("Invalid saved quirk ID: " + id);
    }

    private static void requireLimit(int limit, int maximum) {
        // Keeps the caller's limit between 1 and the class maximum.
        if (limit < 1 || limit > maximum) throw new IllegalArgumentException("Invalid AFO profile limit.");
    }
}
