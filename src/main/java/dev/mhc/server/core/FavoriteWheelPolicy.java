package dev.mhc.server.core;

/** Maps pointer offsets to favorite-wheel slots. */
public final class FavoriteWheelPolicy {
    /** Maximum number of entries on one wheel page. */
    public static final int PAGE_SIZE = 8;

    private FavoriteWheelPolicy() {}

    /** Slot 0 is at the top; offsets within a radius of 24 select nothing (-1). */
    public static int selection(double dx, double dy, int count) {
        // An empty or oversized page, or a non-finite pointer offset, selects nothing.
        if (!Double.isFinite(dx) || !Double.isFinite(dy) || count < 1 || count > PAGE_SIZE
                || dx * dx + dy * dy < 24.0D * 24.0D) return -1;
        // Shifting by pi/2 puts angle zero at the top when screen y grows downward; adding 0.5
        // centres each slot on its direction.
        var angle = Math.atan2(dy, dx) + Math.PI / 2.0D;
        return Math.floorMod((int) Math.floor(angle * count / (Math.PI * 2.0D) + 0.5D), count);
    }
}
