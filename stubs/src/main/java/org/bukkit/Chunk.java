// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit;

/**
 * Unlike Bukkit's Chunk interface, this one exposes no getters.
 */
public final class Chunk {
    private final World world;
    private final int x, z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }
}
