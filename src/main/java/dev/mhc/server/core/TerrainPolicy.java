/*
 * Parses text rules into a terrain policy and answers whether a block position is protected. parse
 * turns "dimension=action" lines into a dimension map and nine-field pipe-separated box lines into
 * an ordered area list, which the compact constructor makes unmodifiable. at resolves one
 * position: a matching protecting box wins, then the first matching allowing box, then the
 * dimension rule, then the caller's fallback. protectsExtraction checks every block in a sphere
 * through at, after hasProtection has ruled out dimensions where nothing can be protected.
 */
package dev.mhc.server.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public record TerrainPolicy(
        Map<String, Boolean> dimensions,
        List<Area> areas) {
    public record Area(
            String name,
            String dimension,
            boolean protect,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ) {
        /**
         * Bounds are inclusive on both ends, so a box whose min equals its max covers exactly one
         * block on that axis.
         */
        boolean contains(int x, int y, int z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY
                    && z >= minZ && z <= maxZ;
        }
    }

    /**
     * source names the rule that decided: "area <name>", "dimension <id>" or "global default".
     */
    public record Decision(boolean protect, String source) {
    }

    public TerrainPolicy {
        // Map.copyOf and List.copyOf return unmodifiable collections and throw
        // NullPointerException on null entries, so a policy never holds a null dimension value or
        // area.
        dimensions = Map.copyOf(dimensions);
        areas = List.copyOf(areas);
    }

    public static TerrainPolicy parse(
            List<? extends String> dimensionRules,
            List<? extends String> areaRules) {
        // Both counts are checked before any parsing; the area count matters because at scans
        // every area for each position it is asked about.
        if (dimensionRules.size() > 256 || areaRules.size() > 256) {
            throw new IllegalArgumentException(
                    "Terrain protection supports at most 256 dimension rules "
                            + "and 256 area rules.");
        }

        var dimensions = new HashMap<String, Boolean>();
        for (String entry : dimensionRules) {
            // The -1 limit keeps trailing empty fields, so "minecraft:overworld=" gives two fields
            // and fails in action, while "a=b=c" gives three and is rejected here.
            String[] fields = entry.split("=", -1);
            if (fields.length != 2) {
                throw new IllegalArgumentException(
                        "Terrain dimension rule must be dimension=protect/allow: "
                                + entry);
            }

            // The ID is trimmed but not lowercased, so "Minecraft:Overworld" fails the pattern in
            // dimension.
            String dimension = dimension(fields[0]);
            // putIfAbsent returns the earlier value, so a second rule for the same dimension is
            // rejected even when it names the same action.
            if (dimensions.putIfAbsent(dimension, action(fields[1])) != null) {
                throw new IllegalArgumentException(
                        "Duplicate terrain dimension: " + dimension);
            }
        }

        var areas = new ArrayList<Area>();
        var names = new HashSet<String>();
        for (String entry : areaRules) {
            // The pipe is escaped because split takes a regular expression; with limit -1 an empty
            // last coordinate still counts as a field and fails later in number parsing.
            String[] fields = entry.split("\\|", -1);
            if (fields.length != 9) {
                throw new IllegalArgumentException(
                        "Terrain box needs name|dimension|protect/allow|"
                                + "minX|minY|minZ|maxX|maxY|maxZ: " + entry);
            }

            // Names are trimmed and lowercased first, so "Spawn" and "spawn" count as duplicates;
            // names.add only runs once the pattern has matched, and returns false for a repeat.
            String name = fields[0].trim().toLowerCase(Locale.ROOT);
            if (!name.matches("[a-z0-9_.-]{1,64}") || !names.add(name)) {
                throw new IllegalArgumentException(
                        "Invalid or duplicate terrain area name: "
                                + fields[0]);
            }

            String dimension = dimension(fields[1]);
            boolean protect = action(fields[2]);

            int[] bounds = new int[6];
            try {
                for (int i = 0; i < 6; i++) {
                    // Fields 3 to 8 fill minX, minY, minZ, maxX, maxY, maxZ in that order;
                    // parseInt also rejects values outside the int range, which end up in the same
                    // coordinate error.
                    bounds[i] = Integer.parseInt(fields[i + 3].trim());
                }
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException(
                        "Terrain coordinates must be whole numbers: " + entry);
            }

            for (int i = 0; i < 3; i++) {
                // Each min is compared with its max three slots later; equal values are allowed.
                if (bounds[i] > bounds[i + 3]) {
                    throw new IllegalArgumentException(
                            "Terrain minimum exceeds maximum: " + entry);
                }
            }

            areas.add(new Area(
                    name,
                    dimension,
                    protect,
                    bounds[0],
                    bounds[1],
                    bounds[2],
                    bounds[3],
                    bounds[4],
                    bounds[5]));
        }

        // Area dimensions need not appear among the dimension rules; such areas fall back on the
        // caller's default outside their boxes.
        return new TerrainPolicy(dimensions, areas);
    }

    public Decision at(
            String dimension,
            int x,
            int y,
            int z,
            boolean fallback) {
        // Protection beats allowance whatever the list order: the loop returns at the first
        // protecting box and only remembers the first allowing one. With boxes [allow "yard",
        // protect "vault"] both holding the point, the answer is protect from "area vault".
        Area allowed = null;
        for (Area area : areas) {
            if (!area.dimension.equals(dimension)
                    || !area.contains(x, y, z)) {
                continue;
            }

            if (area.protect) {
                return new Decision(true, "area " + area.name);
            }

            if (allowed == null) {
                allowed = area;
            }
        }

        if (allowed != null) {
            return new Decision(false, "area " + allowed.name);
        }

        // A dimension rule overrides the caller's fallback in both directions; its value can't be
        // null because of Map.copyOf.
        if (dimensions.containsKey(dimension)) {
            return new Decision(
                    dimensions.get(dimension),
                    "dimension " + dimension);
        }

        return new Decision(fallback, "global default");
    }

    /**
     * Gives true when any position in the dimension could be protected: the dimension rule, or the
     * fallback when there is no rule, or any protecting box there. So false means at never returns
     * protect for that dimension, while true says nothing about a given position.
     */
    public boolean hasProtection(String dimension, boolean fallback) {
        return dimensions.getOrDefault(dimension, fallback)
                || areas.stream().anyMatch(area ->
                        area.dimension.equals(dimension) && area.protect);
    }

    public boolean protectsExtraction(
            String dimension,
            int x,
            int y,
            int z,
            int radius,
            boolean fallback) {
        if (!hasProtection(dimension, fallback)) {
            return false;
        }

        // Negative radii and radii above 8 answer true without scanning, which keeps the scan to
        // at most 17 × 17 × 17 = 4913 offsets.
        if (radius < 0 || radius > 8) {
            return true;
        }

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Only offsets inside the sphere are checked: with radius 1, 7 of the 27
                    // offsets pass (the centre and its six face neighbours).
                    if (dx * dx + dy * dy + dz * dz > radius * radius) {
                        continue;
                    }
                    // The sums are taken in long so that a coordinate near Integer.MAX_VALUE can't
                    // wrap; any neighbour outside the int range counts as protected.
                    long px = (long) x + dx;
                    long py = (long) y + dy;
                    long pz = (long) z + dz;
                    if (px < Integer.MIN_VALUE || px > Integer.MAX_VALUE
                            || py < Integer.MIN_VALUE || py > Integer.MAX_VALUE
                            || pz < Integer.MIN_VALUE
                            || pz > Integer.MAX_VALUE) {
                        return true;
                    }
                    // The scan stops at the first protected block; when none is found, it calls at
                    // for every offset in the sphere, and each call scans all areas.
                    if (at(
                            dimension,
                            (int) px,
                            (int) py,
                            (int) pz,
                            fallback).protect()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static String dimension(String raw) {
        String value = raw.trim();
        // A lowercase namespace, one colon and a lowercase path that may contain '/'; neither part
        // may contain ':'.
        if (!value.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
            throw new IllegalArgumentException(
                    "Invalid dimension ID: " + raw);
        }
        return value;
    }

    private static boolean action(String raw) {
        // Matching trims and ignores case, so " Protect " means protect.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "protect" -> true;
            case "allow" -> false;
            default -> throw new IllegalArgumentException(
                    "Terrain action must be protect or allow: " + raw);
        };
    }
}
