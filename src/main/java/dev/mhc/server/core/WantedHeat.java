/*
 * Immutable wanted-level state: points from 0 to 100 lose one point per decay period since
 * updated, and two timestamps hold back the next incident and the next response. The constructor
 * rejects out-of-range points and negative times.
 */
package dev.mhc.server.core;

public record WantedHeat(
        int points,
        long updated,
        long nextIncident,
        long nextResponse) {
    public static final WantedHeat EMPTY = new WantedHeat(0, 0, 0, 0);

    public WantedHeat {
        if (points < 0 || points > 100 || updated < 0
                || nextIncident < 0 || nextResponse < 0) {
            throw new IllegalArgumentException("Invalid wanted state");
        }
    }

    /**
     * With points 50, updated 0, decayMillis 1000 and now 3500, integer division gives 3 periods
     * and a result of 47; a clock earlier than updated counts as no time passed, and the result
     * never drops below 0.
     */
    public int at(long now, long decayMillis) {
        if (decayMillis < 1) {
            throw new IllegalArgumentException("Invalid decay period");
        }
        return (int) Math.max(0,
                points - Math.max(0, now - updated) / decayMillis);
    }

    public WantedHeat incident(long now, int amount, long decayMillis) {
        // This check comes before validation, so during the cooldown even an invalid amount
        // returns the state unchanged instead of throwing.
        if (now < nextIncident) {
            return this;
        }
        if (now < 0 || amount < 1 || amount > 100) {
            throw new IllegalArgumentException("Invalid incident");
        }
        // Decayed points plus amount, capped at 100; the next incident may come 10 seconds later,
        // and addExact throws on overflow rather than wrapping.
        return new WantedHeat(
                Math.min(100, at(now, decayMillis) + amount),
                now,
                Math.addExact(now, 10_000L),
                nextResponse);
    }

    public WantedHeat responded(long now, long cooldownMillis) {
        if (cooldownMillis < 1_000L) {
            throw new IllegalArgumentException("Invalid response cooldown");
        }
        // Only nextResponse changes; a negative result of now plus the cooldown would be rejected
        // by the constructor.
        return new WantedHeat(
                points,
                updated,
                nextIncident,
                Math.addExact(now, cooldownMillis));
    }

    public static int tier(int heat) {
        // 0–9 gives tier 0, 10–29 tier 1, 30–59 tier 2 and 60 or more tier 3.
        return heat >= 60 ? 3 : heat >= 30 ? 2 : heat >= 10 ? 1 : 0;
    }
}
