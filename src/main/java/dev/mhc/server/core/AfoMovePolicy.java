/*
 * Holds a fixed, insertion-ordered table of moves allowed in mixed slots, keyed as quirk_number.
 * validate checks a requested placement against ownership, stored copies, slot range, level unlock
 * and, when casting, the move's resource.
 */
package dev.mhc.server.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Audited moves that may be placed in mixed AFO slots. */
public final class AfoMovePolicy {
    public record Move(String id, String quirk, int number, String label, String resource) {}

    private static final Map<String, Move> MOVES;
    static {
        var map = new LinkedHashMap<String, Move>();
        // An empty resource means the move names no resource, so the casting check in validate
        // skips it.
        add(map, "hado", 1, "Wave bullet", ""); add(map, "hado", 2, "Twin wave stream", "");
        add(map, "hado", 3, "Spiral dash", ""); add(map, "hado", 4, "Wide wave barrage", "");
        add(map, "hado", 5, "Seeking wave pike", "");
        add(map, "bullet_laser", 1, "Laser shot", "bullet_laser");
        add(map, "bullet_laser", 2, "Held laser barrage", "bullet_laser");
        add(map, "byototsu", 1, "Rivet strike", ""); add(map, "iida", 1, "Engine charge", "iida");
        add(map, "mineta", 1, "Pop-off ball", "mineta");
        add(map, "bakugo", 1, "Explosion", ""); add(map, "bakugo", 3, "Stun grenade", "");
        MOVES = Collections.unmodifiableMap(map);
    }

    private AfoMovePolicy() {}

    private static void add(Map<String, Move> map, String quirk, int number, String name, String resource) {
        // Example: quirk bakugo with number 3 gives the id bakugo_3.
        var id = quirk + "_" + number; map.put(id, new Move(id, quirk, number, name, resource));
    }

    /**
     * The map is unmodifiable, so callers cannot add moves to it.
     */
    public static Map<String, Move> moves() { return MOVES; }

    public static Move require(String id) {
        var move = MOVES.get(id);
        if (move == null) throw new IllegalArgumentException("This move is not audited for mixed AFO slots. Use normal stock mode for other native moves.");
        return move;
    }

    public static Move validate(String id, int nativeSlot, int maxAfoSlot, int maxBorrowedSlot,
            boolean ownsAfo, int copies, int resource, boolean casting) {
        var move = require(id);
        if (!ownsAfo || copies <= 0) throw new IllegalArgumentException("You must own AFO and a positive stored copy of " + move.quirk() + ".");
        // Custom slots run from 3 to 9 and are further capped by maxAfoSlot.
        if (nativeSlot < 3 || nativeSlot > 9 || nativeSlot > maxAfoSlot)
            throw new IllegalArgumentException("This AFO custom slot is locked or invalid.");
        // A move needs maxBorrowedSlot of at least number + 1; for example, bakugo_3 needs 4.
        if (move.number() + 1 > maxBorrowedSlot)
            throw new IllegalArgumentException("Your own MHC level has not unlocked " + move.id() + ".");
        // The resource is checked only while casting, and only for moves that name a resource.
        if (casting && !move.resource().isEmpty() && resource <= 0)
            throw new IllegalArgumentException("Not enough " + move.resource() + " resource; wait for native recovery.");
        return move;
    }
}
