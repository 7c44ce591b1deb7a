/*
 * Keeps one synchronized, insertion-ordered map from player UUID to a name and primary quirk,
 * where an empty quirk string means quirkless, and decides quirks for players it has not yet
 * recorded. Quirk aliases collapse to a family through family(), and uniqueness, blacklists and
 * transfers all compare families rather than raw strings. A draw filters the pool through
 * filterAvailable and then picks either uniformly or by weight in drawAvailable. enroll, rollOnce
 * and rerollBirth wrap that draw with a chance roll and store the result. The private instance
 * helpers are called only from synchronized methods, so they always run under the ledger's lock.
 */
package dev.mhc.server.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.random.RandomGenerator;

public final class AssignmentLedger {
    /**
     * Both fields are non-null; transfer and drawBirthQuirk use the empty string for a quirkless
     * player.
     */
    public record Entry(String name, String quirk) {
        public Entry { Objects.requireNonNull(name, "name"); Objects.requireNonNull(quirk, "quirk"); }
    }
    /**
     * Tells which enroll branch produced a result: SAVED for a player already in the ledger,
     * PRESERVED when the current quirk was kept, QUIRKLESS_MODE when quirkless start forced an
     * empty quirk, and RANDOM for an ordinary roll.
     */
    public enum BirthSource { SAVED, PRESERVED, QUIRKLESS_MODE, RANDOM }
    public record BirthResult(Entry entry, BirthSource source) {
        public BirthResult { Objects.requireNonNull(entry, "entry"); Objects.requireNonNull(source, "source"); }
    }

    /**
     * Insertion order is kept, so entries() lists players in the order they were first recorded,
     * and replacing a player's entry with put keeps their original position.
     */
    private final LinkedHashMap<UUID, Entry> assignments = new LinkedHashMap<>();

    /**
     * Matching is exact and case-sensitive: "deku", "allmight" and both one-for-all spellings give
     * "one_for_all", while any unlisted string, such as "Deku" or the empty string, is returned
     * unchanged as its own family.
     */
    public static String family(String quirk) {
        Objects.requireNonNull(quirk, "quirk");
        return switch (quirk) { case "deku", "allmight", "one_for_all", "one-for-all" -> "one_for_all";
            case "all_for_one", "all-for-one", "allforone" -> "allforone";
            case "nagant_villain" -> "nagant"; default -> quirk; };
    }

    /**
     * The copy is taken under the lock and then wrapped read-only, so later ledger changes do not
     * show through it.
     */
    public synchronized Map<UUID, Entry> entries() { return Collections.unmodifiableMap(new LinkedHashMap<>(assignments)); }
    public synchronized Optional<Entry> find(UUID player) {
        return Optional.ofNullable(assignments.get(Objects.requireNonNull(player, "player")));
    }

    /**
     * Overwrites any existing entry without a uniqueness check; Entry rejects a null name or
     * quirk.
     */
    public synchronized void restore(UUID player, String name, String quirk) {
        Objects.requireNonNull(player, "player");
        assignments.put(player, new Entry(name, quirk));
    }

    /**
     * Any other player whose quirk shares the family counts, so while one player holds "deku",
     * "allmight" is taken for everyone except that holder. The empty quirk is never taken, so any
     * number of players can be quirkless. A null excludingPlayer excludes nobody.
     */
    public synchronized boolean isTaken(String quirk, UUID excludingPlayer) {
        Objects.requireNonNull(quirk, "quirk");
        if (quirk.isEmpty()) return false;
        var family = family(quirk);
        return assignments.entrySet().stream().anyMatch(entry -> !entry.getKey().equals(excludingPlayer)
                && family(entry.getValue().quirk()).equals(family));
    }

    public synchronized List<String> availableQuirks(UUID player, List<String> pool, Set<String> blacklist, boolean unique) {
        return availableQuirks(player, pool, blacklist, unique, Map.of());
    }

    public synchronized List<String> availableQuirks(UUID player, List<String> pool, Set<String> blacklist, boolean unique,
                                                     Map<String, Double> weights) {
        // Weights are normalized through QuirkWeights once here, and filterAvailable checks each
        // quirk against the normalized map.
        return filterAvailable(player, pool, blacklist, unique, QuirkWeights.normalize(weights));
    }

    private List<String> filterAvailable(UUID player, List<String> pool, Set<String> blacklist, boolean unique,
                                         Map<String, Double> weights) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(pool, "pool");
        Objects.requireNonNull(blacklist, "blacklist");
        // Blacklist entries are reduced to families, so blacklisting one alias excludes every pool
        // quirk of that family; a null blacklist entry fails inside family().
        var denied = new LinkedHashSet<String>();
        for (var quirk : blacklist) denied.add(family(quirk));
        var result = new LinkedHashSet<String>();
        for (var quirk : pool) {
            Objects.requireNonNull(quirk, "pool quirk");
            // A quirk survives only if it is non-empty, is not the literal "random", lies outside
            // every blacklisted family, is not held by another player when unique is set, and has
            // a positive resolved weight. The caller's own holding never blocks them, because
            // isTaken excludes this player.
            if (!quirk.isEmpty() && !quirk.equals("random") && !denied.contains(family(quirk))
                    && (!unique || !isTaken(quirk, player)) && QuirkWeights.resolve(quirk, weights) > 0.0D) result.add(quirk);
        }
        // The set drops exact duplicates while keeping pool order, but two aliases of one family
        // can both remain, since uniqueness only looks at other players' entries.
        return List.copyOf(result);
    }

    public synchronized Optional<String> chooseAvailable(UUID player, List<String> pool, Set<String> blacklist,
                                                         boolean unique, RandomGenerator random) {
        return chooseAvailable(player, pool, blacklist, unique, random, Map.of());
    }

    public synchronized Optional<String> chooseAvailable(UUID player, List<String> pool, Set<String> blacklist,
                                                         boolean unique, RandomGenerator random,
                                                         Map<String, Double> weights) {
        Objects.requireNonNull(random, "random");
        // random is checked before filtering; an empty result means no pool quirk passed the
        // filter.
        return drawAvailable(player, pool, blacklist, unique, random, QuirkWeights.normalize(weights));
    }

    private Optional<String> drawAvailable(UUID player, List<String> pool, Set<String> blacklist, boolean unique,
                                           RandomGenerator random, Map<String, Double> weights) {
        var available = filterAvailable(player, pool, blacklist, unique, weights);
        if (available.isEmpty()) return Optional.empty();
        // The first quirk's weight is the reference. If every weight equals it, the pick is a
        // plain uniform index, which draws nextInt rather than nextDouble from the generator.
        double first = QuirkWeights.resolve(available.get(0), weights), total = 0.0D; boolean uniform = true;
        for (var quirk : available) { double weight = QuirkWeights.resolve(quirk, weights); uniform &= weight == first; total += weight; }
        if (uniform) return Optional.of(available.get(random.nextInt(available.size())));
        // Roulette selection with weights a=1 and b=3: the total is 4, and a nextDouble of 0.5
        // puts the cursor at 2.0. a fails because 2.0 < 1 is false, so the cursor drops to 1.0,
        // and b is chosen because 1.0 < 3.
        double cursor = random.nextDouble() * total;
        for (var quirk : available) { double weight = QuirkWeights.resolve(quirk, weights);
            if (cursor < weight) return Optional.of(quirk); cursor -= weight; }
        // Reached only if floating-point rounding leaves the cursor at or above the last weight;
        // the last quirk then absorbs that remainder.
        return Optional.of(available.get(available.size() - 1));
    }

    public synchronized BirthResult enroll(UUID player, String name, String currentQuirk, boolean previouslyJoined,
                                           boolean preserveExisting, boolean startQuirkless, List<String> pool,
                                           Set<String> blacklist, boolean unique, double chance, RandomGenerator random) {
        return enroll(player, name, currentQuirk, previouslyJoined, preserveExisting, startQuirkless,
                pool, blacklist, unique, chance, random, Map.of());
    }

    public synchronized BirthResult enroll(UUID player, String name, String currentQuirk, boolean previouslyJoined,
                                           boolean preserveExisting, boolean startQuirkless, List<String> pool,
                                           Set<String> blacklist, boolean unique, double chance,
                                           RandomGenerator random, Map<String, Double> weights) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(currentQuirk, "currentQuirk");
        // A recorded player keeps their entry whatever the other arguments say; no random value is
        // drawn and nothing is stored.
        var existing = assignments.get(player); if (existing != null) return new BirthResult(existing, BirthSource.SAVED);
        var normalizedWeights = QuirkWeights.normalize(weights);
        // Preservation needs the flag plus either an earlier join or a non-empty current quirk. A
        // returning player can therefore be preserved as quirkless, while a first-time player with
        // no quirk falls through to a roll.
        if (preserveExisting && (previouslyJoined || !currentQuirk.isEmpty())) {
            var preserved = new Entry(name, currentQuirk); assignments.put(player, preserved);
            return new BirthResult(preserved, BirthSource.PRESERVED);
        }
        // Pool, blacklist, chance and random are validated only on these last two branches.
        // Quirkless mode goes through rerollBirth with startQuirkless set, so drawBirthQuirk
        // returns the empty quirk without touching the generator.
        if (startQuirkless) return new BirthResult(rerollBirth(player, name, true, pool, blacklist, unique,
                chance, random, normalizedWeights), BirthSource.QUIRKLESS_MODE);
        return new BirthResult(rollOnce(player, name, pool, blacklist, unique, chance, random, normalizedWeights), BirthSource.RANDOM);
    }

    public synchronized Entry rollOnce(UUID player, String name, List<String> pool, Set<String> blacklist,
                                       boolean unique, double chance, RandomGenerator random) {
        return rollOnce(player, name, pool, blacklist, unique, chance, random, Map.of());
    }

    public synchronized Entry rollOnce(UUID player, String name, List<String> pool, Set<String> blacklist,
                                       boolean unique, double chance, RandomGenerator random,
                                       Map<String, Double> weights) {
        // Validation runs before the existing-entry check, so bad arguments throw even for a
        // player who is already recorded.
        validateBirthInputs(player, name, pool, blacklist, chance, random);
        var normalizedWeights = QuirkWeights.normalize(weights);
        var existing = assignments.get(player);
        // An existing entry is returned untouched; unlike rerollBirth, this never replaces a
        // recorded quirk.
        if (existing != null) return existing;
        var result = new Entry(name, drawBirthQuirk(player, false, pool, blacklist, unique, chance,
                random, normalizedWeights));
        assignments.put(player, result);
        return result;
    }

    public synchronized Entry rerollBirth(UUID player, String name, boolean startQuirkless, List<String> pool,
                                          Set<String> blacklist, boolean unique, double chance, RandomGenerator random) {
        return rerollBirth(player, name, startQuirkless, pool, blacklist, unique, chance, random, Map.of());
    }

    public synchronized Entry rerollBirth(UUID player, String name, boolean startQuirkless, List<String> pool,
                                          Set<String> blacklist, boolean unique, double chance,
                                          RandomGenerator random, Map<String, Double> weights) {
        validateBirthInputs(player, name, pool, blacklist, chance, random);
        var normalizedWeights = QuirkWeights.normalize(weights);
        var replacement = new Entry(name, drawBirthQuirk(player, startQuirkless, pool, blacklist, unique,
                chance, random, normalizedWeights));
        // The entry is always replaced, even an existing one. With unique set, the player's
        // current quirk does not count against them, because filterAvailable excludes this player.
        assignments.put(player, replacement);
        return replacement;
    }

    private static void validateBirthInputs(UUID player, String name, List<String> pool, Set<String> blacklist,
                                            double chance, RandomGenerator random) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(pool, "pool");
        Objects.requireNonNull(blacklist, "blacklist");
        Objects.requireNonNull(random, "random");
        // chance must be a finite probability; NaN fails isFinite, and both 0 and 1 are accepted.
        if (!Double.isFinite(chance) || chance < 0.0D || chance > 1.0D)
            throw new IllegalArgumentException("chance must be between 0 and 1 inclusive");
    }

    private String drawBirthQuirk(UUID player, boolean startQuirkless, List<String> pool, Set<String> blacklist,
                                  boolean unique, double chance, RandomGenerator random,
                                  Map<String, Double> weights) {
        // A chance of 0 always gives quirkless, and a chance of 1 skips the roll entirely.
        // Otherwise a nextDouble at or above chance means quirkless: with chance 0.25, a roll of
        // 0.3 gives "" and a roll of 0.1 goes on to the draw.
        if (startQuirkless || chance == 0.0D || (chance < 1.0D && random.nextDouble() >= chance)) return "";
        // An empty filtered pool also yields the empty quirk rather than an error.
        return drawAvailable(player, pool, blacklist, unique, random, weights).orElse("");
    }

    public synchronized void assign(UUID player, String name, String quirk, boolean unique) {
        Objects.requireNonNull(player, "player");
        var replacement = new Entry(name, quirk);
        // The Entry is built first, so a null name or quirk throws before the uniqueness check; a
        // uniqueness clash throws and leaves the ledger unchanged.
        if (unique && isTaken(quirk, player)) throw new IllegalStateException("Quirk is already assigned: " + quirk);
        assignments.put(player, replacement);
    }

    /**
     * Records a primary quirk change made through gameplay. The player must
     * already be recorded, and the previous quirk must match the recorded one.
     */
    public synchronized boolean recordGameplayChange(UUID player, String name,
                                                     String beforeQuirk, String afterQuirk) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(beforeQuirk, "beforeQuirk");
        Objects.requireNonNull(afterQuirk, "afterQuirk");
        // An unchanged quirk returns false before the lookup, so this call never throws for an
        // unrecorded player in that case.
        if (beforeQuirk.equals(afterQuirk)) return false;
        var existing = assignments.get(player);
        if (existing == null) throw new IllegalStateException("Cannot record gameplay change for an unmanaged player");
        // Comparing against the recorded quirk rejects a change based on stale state; the stored
        // name becomes the one passed in.
        if (!existing.quirk().equals(beforeQuirk))
            throw new IllegalStateException("Gameplay change does not match the recorded primary quirk");
        assignments.put(player, new Entry(name, afterQuirk));
        return true;
    }

    /**
     * Moves the donor's expected quirk to the recipient in one synchronized
     * operation, leaving the donor quirkless. Returns false without changes
     * if either player is unrecorded or any check fails.
     */
    public synchronized boolean transfer(UUID donor, UUID recipient, String expectedQuirk,
                                         boolean recipientMustBeQuirkless, boolean unique) {
        // Bad identifiers return false instead of throwing, unlike the other mutators, and an
        // empty quirk cannot be transferred.
        if (donor == null || recipient == null || donor.equals(recipient)
                || expectedQuirk == null || expectedQuirk.isEmpty()) return false;
        var source = assignments.get(donor);
        var target = assignments.get(recipient);
        // When recipientMustBeQuirkless is false, whatever the recipient held is overwritten by
        // the transfer.
        if (source == null || target == null || !source.quirk().equals(expectedQuirk)
                || (recipientMustBeQuirkless && !target.quirk().isEmpty())) return false;
        var family = family(expectedQuirk);
        // Donor and recipient are left out of the uniqueness scan, because the donor's copy is the
        // one moving and the recipient's current quirk is about to be replaced.
        if (unique && assignments.entrySet().stream().anyMatch(entry ->
                !entry.getKey().equals(donor) && !entry.getKey().equals(recipient)
                        && family(entry.getValue().quirk()).equals(family))) return false;
        // Both entries keep their stored names. The two puts happen under one lock, so no other
        // synchronized call sees only one side of the move.
        assignments.put(donor, new Entry(source.name(), ""));
        assignments.put(recipient, new Entry(target.name(), expectedQuirk));
        return true;
    }
}
