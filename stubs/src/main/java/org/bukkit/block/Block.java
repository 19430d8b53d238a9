// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A position in a world; its data lives in the world (only beds and respawn anchors are ever placed). */
public final class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public Location getLocation() { return new Location(world, x, y, z); }

    public Material getType() {
        BlockData data = world.blockData(x, y, z);
        return data == null ? Material.AIR : data.getMaterial();
    }

    public BlockData getBlockData() {
        BlockData data = world.blockData(x, y, z);
        return data == null ? new BlockData(Material.AIR) : data;
    }

    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setBlockData(x, y, z, data);
    }
}
