/*
 * Tracks each player's mission: at most one active mission, the earliest time a new one may start,
 * and recent area and victim records that limit how NPC defeats earn credit. start installs a
 * mission, credit checks validity, target board, location and repeat limits before advancing
 * progress, and cancel clears the mission; each write replaces the player's immutable State in an
 * insertion-ordered map. restore loads saved states once per player before play, and states()
 * hands out a copy for saving.
 */
package dev.mhc.server.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class MissionLedger {
    /**
     * Saved or new missions must satisfy these bounds: a non-NEUTRAL faction, a 30 second to 2
     * hour window, radius 16 to 256, reward 1 to 1000 and a cooldown of 1 minute to 1 day;
     * progress below required means a finished mission is never stored.
     */
    public record Mission(UUID id, ReputationLedger.Faction faction, int season, String dimension,
                          int x, int z, int radius, long started, long expires, int required,
                          int progress, long reward, long cooldownMillis) {
        public Mission {
            Objects.requireNonNull(id); Objects.requireNonNull(faction); Objects.requireNonNull(dimension);
            if (faction == ReputationLedger.Faction.NEUTRAL || season < 1
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9/._-]+") || radius < 16 || radius > 256
                || started < 0 || expires <= started || expires - started < 30_000
                || expires - started > 7_200_000 || required < 1 || required > 100
                || progress < 0 || progress >= required || reward < 1 || reward > 1_000
                || cooldownMillis < 60_000 || cooldownMillis > 86_400_000)
                throw new IllegalArgumentException("Invalid saved mission");
        }
        /**
         * The time window is half-open, so a mission stops being valid at exactly expires, and a
         * change of faction or season also invalidates it.
         */
        public boolean valid(long now, ReputationLedger.Faction current, int currentSeason) {
            return now >= started && now < expires && current == faction && season == currentSeason;
        }
        public boolean contains(String dim, int px, int pz) {
            // Subtracting as doubles keeps the squares from overflowing int; for example px
            // 2_000_000_000 and x -2_000_000_000 would wrap in int arithmetic, while here the
            // distance is exact and the boundary itself counts as inside.
            double dx = (double) px - x, dz = (double) pz - z;
            return dimension.equals(dim) && dx * dx + dz * dz <= (double) radius * radius;
        }
        /**
         * Every faction other than HERO maps to the villain board; the constructor already
         * excludes NEUTRAL.
         */
        public ReputationLedger.Board board() {
            return faction == ReputationLedger.Faction.HERO
                ? ReputationLedger.Board.HERO : ReputationLedger.Board.VILLAIN;
        }
    }
    /**
     * since is when an area's credit window opened and count is the credits earned there since, 1
     * to 100.
     */
    public record Cell(long since, int count) {
        public Cell { if (since < 0 || count < 1 || count > 100)
            throw new IllegalArgumentException("Invalid mission area counter"); }
    }
    /**
     * active is null when no mission runs; bounds are checked before copying, and the area keys
     * must match the dimension|cellX|cellZ form that credit builds.
     */
    public record State(Mission active, long nextStart, Map<String, Cell> areas, Map<UUID, Long> victims) {
        public State { if (nextStart < 0 || areas.size() > 64 || victims.size() > 256)
            throw new IllegalArgumentException("Invalid mission state bounds");
            areas = Map.copyOf(areas); victims = Map.copyOf(victims);
            if (areas.keySet().stream().anyMatch(key -> key.length() > 160
                    || !key.matches("[a-z0-9_.-]+:[a-z0-9/._-]+\\|-?\\d+\\|-?\\d+"))
                || victims.values().stream().anyMatch(time -> time < 0))
                throw new IllegalArgumentException("Invalid mission farm record"); }
        public static State empty() { return new State(null, 0, Map.of(), Map.of()); }
    }
    public record Credit(boolean changed, boolean counted, Mission completed, String reason) {}

    private final Map<UUID, State> players = new LinkedHashMap<>();
    public Map<UUID, State> states() { return Map.copyOf(players); }
    /**
     * Unknown players get a fresh empty state that is not stored until some write.
     */
    public State state(UUID player) { return players.getOrDefault(player, State.empty()); }
    /**
     * Fails on a second restore for the same player and keeps the first state.
     */
    public void restore(UUID player, State state) {
        if (players.putIfAbsent(Objects.requireNonNull(player), Objects.requireNonNull(state)) != null)
            throw new IllegalArgumentException("Duplicate mission player");
    }
    public void start(UUID player, Mission mission, long now) {
        State old = state(player);
        // An expired mission that was never cleared does not block a new start.
        if (old.active != null && now < old.active.expires)
            throw new IllegalStateException("A mission is already active. Use /qmission cancel to abandon it.");
        // Remaining time is rounded up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 =
        // 2 seconds.
        if (now < old.nextStart)
            throw new IllegalStateException("Mission cooldown: "
                + Math.max(1, (old.nextStart - now + 999) / 1_000) + " seconds.");
        // The mission window must begin at the moment it is started.
        if (mission.started != now) throw new IllegalArgumentException("Mission start time mismatch");
        // The cooldown runs from the start, not from completion; addExact throws rather than wrap,
        // and area and victim records carry over.
        players.put(player, new State(mission, Math.addExact(now, mission.cooldownMillis), old.areas, old.victims));
    }
    public boolean cancel(UUID player) {
        State old = state(player); if (old.active == null) return false;
        // Keeps nextStart, so cancelling does not reset the cooldown.
        players.put(player, new State(null, old.nextStart, old.areas, old.victims)); return true;
    }
    /**
     * Loops over a copy of the keys so cancel's writes do not touch the set being walked.
     */
    public void cancelAll() { for (UUID player : List.copyOf(players.keySet())) cancel(player); }
    /**
     * changed means the stored state was replaced and counted means progress was added; completed
     * is set only on the credit that finishes the mission.
     */
    public Credit credit(UUID player, UUID victim, ReputationLedger.Board defeated,
                         ReputationLedger.Faction faction, int season, String dimension, int x, int z,
                         long now, long areaWindow, int areaLimit) {
        if (now < 0 || areaWindow < 1 || areaLimit < 1 || areaLimit > 100)
            throw new IllegalArgumentException("Invalid mission credit limits");
        State old = state(player); Mission mission = old.active;
        if (mission == null) return new Credit(false, false, null, "No active mission");
        // An expired or mismatched mission is cleared here, so the result reports a change without
        // a count.
        if (!mission.valid(now, faction, season)) {
            cancel(player); return new Credit(true, false, null, "Mission expired or faction/season changed");
        }
        if (mission.board() != defeated || !mission.contains(dimension, x, z))
            return new Credit(false, false, null, "Wrong faction or outside mission area");
        Map<String, Cell> areas = new LinkedHashMap<>(old.areas);
        // Drops area cells whose window has passed, e.g. a 600000 ms window with since 1000
        // expires at now 601000; a since in the future is kept and then denied below until time
        // catches up.
        areas.values().removeIf(cell -> now >= cell.since && now - cell.since >= areaWindow);
        Map<UUID, Long> victims = new LinkedHashMap<>(old.victims);
        // Victims are remembered for the longer of the area window and the mission cooldown.
        victims.values().removeIf(time -> now >= time && now - time >= Math.max(areaWindow, mission.cooldownMillis));
        if (victims.containsKey(victim))
            return new Credit(false, false, null, "This NPC has already counted");
        // Areas are 128-block squares; floorDiv rounds negatives down, so x -1 falls in cell -1
        // and x 127 in cell 0.
        String key = dimension + "|" + Math.floorDiv(x, 128) + "|" + Math.floorDiv(z, 128);
        Cell cell = areas.get(key);
        if (cell != null && (now < cell.since || cell.count >= areaLimit))
            return new Credit(false, false, null, "Area credit limit reached; try another area later");
        // These limits match the State bounds so the new State built below cannot throw.
        if (victims.size() >= 256 || (cell == null && areas.size() >= 64))
            return new Credit(false, false, null, "Recent encounter record limit reached; wait for the window to expire");
        // A new cell opens its window now; an existing cell keeps its start and adds one.
        areas.put(key, new Cell(cell == null ? now : cell.since, cell == null ? 1 : cell.count + 1));
        victims.put(victim, now);
        // The credit that lifts progress to required finishes it, e.g. progress 4 of required 5.
        boolean finished = mission.progress + 1 == mission.required;
        Mission next = finished ? null : new Mission(mission.id, mission.faction, mission.season, mission.dimension,
            mission.x, mission.z, mission.radius, mission.started, mission.expires, mission.required,
            mission.progress + 1, mission.reward, mission.cooldownMillis);
        // On completion the next start becomes the later of the current nextStart and now plus the
        // cooldown.
        players.put(player, new State(next, finished
            ? Math.max(old.nextStart, Math.addExact(now, mission.cooldownMillis)) : old.nextStart, areas, victims));
        // The completed mission is reported as stored before this credit, with progress one below
        // required.
        return new Credit(true, true, finished ? mission : null, finished
            ? "Mission complete" : "Mission progress " + (mission.progress + 1) + "/" + mission.required);
    }
}
