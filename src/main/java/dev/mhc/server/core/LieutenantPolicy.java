/*
 * Stateless checks for mobs of the one supported type id. They decide whether a mob is bound to an
 * owner, whether its order lets it act, which mobs hold each owner's limited active seats, and
 * whether it may attack a target. Callers pass in identifiers and precomputed booleans, and
 * nothing is stored between calls.
 */
package dev.mhc.server.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Rules for lieutenant mobs: owner binding, activity bounds, per-owner
 * admission and attack checks.
 */
public final class LieutenantPolicy {
    public static final String SUPPORTED_TYPE = "mhc:villan_mob";

    public enum Order { FOLLOW, GUARD, DEFEND, RETREAT, FOCUS }
    public record Candidate(UUID entity, UUID owner, boolean eligible) {}

    private LieutenantPolicy() {}

    public static boolean supported(String id) { return SUPPORTED_TYPE.equals(id); }

    /**
     * An owner is reported only when the live entity id matches the stored one, the owner is
     * non-null, and the order string exactly matches an Order constant name, so a lower-case
     * "follow" yields empty.
     */
    public static Optional<UUID> boundOwner(UUID actualEntity, UUID storedEntity, UUID owner, String order) {
        return actualEntity != null && actualEntity.equals(storedEntity) && owner != null
                && Arrays.stream(Order.values()).anyMatch(value -> value.name().equals(order))
                ? Optional.of(owner)
                : Optional.empty();
    }

    /** A null order is never within bounds; GUARD also needs the recorded dimension and owner and anchor in range. */
    public static boolean withinActivityBounds(Order order, boolean recordedDimension,
                                               boolean ownerWithinRange, boolean anchorWithinRange) {
        if (order == null) return false;
        return order != Order.GUARD || recordedDimension && ownerWithinRange && anchorWithinRange;
    }

    /** Admits eligible candidates in entity-id order, up to the limit per owner; ineligible ones take no seat. */
    public static Set<UUID> active(Collection<Candidate> candidates, int maximumPerOwner) {
        // A zero limit is allowed and admits nobody.
        if (maximumPerOwner < 0) throw new IllegalArgumentException("Negative lieutenant limit");
        var counts = new HashMap<UUID, Integer>();
        var selected = new LinkedHashSet<UUID>();
        candidates.stream().filter(Candidate::eligible)
                .sorted(Comparator.comparing(Candidate::entity))
                .forEach(candidate -> {
                    // Candidates without an owner get no seat, and an entity already admitted is
                    // not counted again. Sorting by entity UUID makes the outcome independent of
                    // collection order.
                    if (candidate.owner() == null || selected.contains(candidate.entity())) return;
                    int count = counts.getOrDefault(candidate.owner(), 0);
                    if (count < maximumPerOwner) {
                        selected.add(candidate.entity());
                        counts.put(candidate.owner(), count + 1);
                    }
                });
        return Set.copyOf(selected);
    }

    /**
     * Every condition must hold; a player target additionally needs PvP enabled, while non-player
     * targets ignore pvpEnabled.
     */
    public static boolean canAttack(boolean active, boolean alive, boolean inRange, boolean allied,
                                    boolean protectedPet, boolean player, boolean playerInvulnerable,
                                    boolean pvpEnabled, boolean threatening) {
        return active && alive && inRange && !allied && !protectedPet && !playerInvulnerable
                && (!player || pvpEnabled) && threatening;
    }
}
