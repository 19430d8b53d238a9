// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.key.Key;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** A loaded world: its identity, spawn, border, the blocks the console placed and plug-in chunk tickets. */
public final class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final NamespacedKey key;
    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final File folder;
    private final WorldBorder border = new WorldBorder();
    private final Map<Long, Set<Plugin>> tickets = new HashMap<>();
    private final Map<String, BlockData> blocks = new HashMap<>();
    private Location spawn;

    public World(NamespacedKey key, String name, Environment environment, File folder) {
        this.key = key;
        this.name = name;
        this.environment = environment;
        this.folder = folder;
        // Derived from the key, so it is stable across runs; a real world reads a random UID from
        // its folder's uid.dat.
        this.uid = UUID.nameUUIDFromBytes(("world:" + key.asString()).getBytes());
        folder.mkdirs();
        YamlConfiguration level = YamlConfiguration.loadConfiguration(new File(folder, "level.yml"));
        this.spawn = new Location(this, level.getDouble("spawn.x", 0D), level.getDouble("spawn.y", 64D), level.getDouble("spawn.z", 0D),
                (float) level.getDouble("spawn.yaw"), 0F);
    }

    public NamespacedKey getKey() { return key; }
    public Key key() { return key; }
    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return environment; }
    public File getWorldFolder() { return folder; }
    public WorldBorder getWorldBorder() { return border; }
    /**
     * Fixed for every environment; on a real server the range follows the dimension type, for
     * example 0 to 256 in the nether.
     */
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public Location getSpawnLocation() { return spawn.clone(); }

    /** Sets the spawn and keeps it in the world folder's level.yml, as vanilla keeps it in level.dat. */
    public boolean setSpawnLocation(Location location) {
        spawn = new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), 0F);
        YamlConfiguration level = new YamlConfiguration();
        level.set("spawn.x", spawn.getX());
        level.set("spawn.y", spawn.getY());
        level.set("spawn.z", spawn.getZ());
        level.set("spawn.yaw", spawn.getYaw());
        try {
            level.save(new File(folder, "level.yml"));
        } catch (java.io.IOException exception) {
            throw new IllegalStateException("Cannot save the spawn of " + key, exception);
        }
        return true;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /** Block data at a position (null for air); used by {@link Block}. */
    public BlockData blockData(int x, int y, int z) {
        BlockData data = blocks.get(x + "," + y + "," + z);
        return data == null ? null : data.clone();
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        if (data == null || data.getMaterial() == Material.AIR) blocks.remove(x + "," + y + "," + z);
        else blocks.put(x + "," + y + "," + z, data.clone());
    }

    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate, boolean urgent) {
        // Completes at once with a new Chunk, ignoring generate and urgent; Paper loads off-thread
        // and gives null when generate is false and the chunk is absent.
        return CompletableFuture.completedFuture(new Chunk(this, x, z));
    }

    public synchronized boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        return tickets.computeIfAbsent(chunkKey(x, z), k -> new HashSet<>()).add(plugin);
    }

    public synchronized boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        Set<Plugin> owners = tickets.get(chunkKey(x, z));
        boolean removed = owners != null && owners.remove(plugin);
        if (owners != null && owners.isEmpty()) tickets.remove(chunkKey(x, z));
        return removed;
    }

    public synchronized void removePluginChunkTickets(Plugin plugin) {
        tickets.values().forEach(owners -> owners.remove(plugin));
        tickets.values().removeIf(Set::isEmpty);
    }

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    @Override
    public String toString() {
        return "World{" + key.asString() + "}";
    }
}
