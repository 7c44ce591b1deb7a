/*
 * Works out which quirk modes a holder can switch to and steps through them. available builds the
 * list, and requireSelection and cycle both read from it. The primary always comes first, followed
 * by stocked catalog quirks in the stock map's iteration order.
 */
package dev.mhc.server.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Primary/secondary quirk mode selection and cycling. */
public final class AfoModePolicy {
    private AfoModePolicy() {}

    public static List<String> available(String primary, Map<String, Integer> stock, Set<String> catalog) {
        var modes = new ArrayList<String>(); modes.add(primary);
        // The primary is listed once even when it is also stocked, and the none and random ids
        // never become modes.
        stock.forEach((id, count) -> { if (count != null && count > 0 && catalog.contains(id)
                && !id.equals(primary) && !id.isBlank() && !id.equals("none") && !id.equals("random")) modes.add(id); });
        return List.copyOf(modes);
    }

    public static void requireSelection(String primary, String requested, Map<String, Integer> stock,
            Set<String> catalog, boolean busy, boolean unsafeForm) {
        // Availability is checked before the busy and transformation checks, so a missing copy is
        // reported first.
        if (!available(primary, stock, catalog).contains(requested))
            throw new IllegalArgumentException("You do not have a usable stored copy of " + requested + ".");
        if (busy) throw new IllegalStateException("Finish your current move before switching quirks.");
        if (unsafeForm) {
            throw new IllegalStateException("End your active transformation before switching quirks (turn Hero Mode off if needed).");
        }
    }

    public static String cycle(String primary, String current, Map<String, Integer> stock,
            Set<String> catalog, double scroll) {
        if (!Double.isFinite(scroll) || scroll == 0) throw new IllegalArgumentException("Invalid quirk scroll direction.");
        // A current mode not in the list counts as index 0, so scrolling forward from it lands on
        // the second entry.
        var modes = available(primary, stock, catalog); int index = modes.indexOf(current);
        if (index < 0) index = 0; int direction = scroll > 0 ? 1 : -1;
        // floorMod wraps both ways: with three modes, scrolling back from index 0 gives index 2.
        return modes.get(Math.floorMod(index + direction, modes.size()));
    }

    /** Uses Deku as the primary for air moves when an AFO holder has a Deku copy selected. */
    public static String ofaAirPrimary(boolean enabled, boolean serverPlayer, String primary,
            String selected, int dekuCopies) {
        return enabled && serverPlayer && primary.equals("allforone")
                && selected.equals("deku") && dekuCopies > 0 ? "deku" : primary;
    }
}
