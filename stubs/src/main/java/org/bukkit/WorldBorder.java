// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit;

public final class WorldBorder {
    private static final double SIZE = 59999968D;

    public boolean isInside(Location location) {
        double half = SIZE / 2D;
        return Math.abs(location.getX()) <= half && Math.abs(location.getZ()) <= half;
    }
}
