/*
 * Captures the effective spawn of a world as a snapshot keyed by respawn scope, holding the
 * destination world key plus coordinates, yaw and pitch, and hands snapshots to the plugin's state
 * store. The world's group comes from the add-on config, and the scope resolver supplies both the
 * scope and the centered spawn location. A bulk refresh rebuilds the in-memory cache from all
 * loaded worlds. World loads, player scope checks and changed-world syncs each recapture one world
 * and overwrite that scope's entry. Lookups read the cache first and fall back to the resolver.
 */
package local.ndxf.plugin.worldsinv.listener;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import local.ndxf.plugin.worldsinv.WorldsInventories;
import local.ndxf.plugin.worldsinv.config.WorldKey;
import local.ndxf.plugin.worldsinv.data.PlayerStateStore;
import local.ndxf.plugin.worldsinv.data.RespawnScopeKey;
import local.ndxf.plugin.worldsinv.data.WorldRespawnPointSnapshot;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;

/**
 * Keeps the effective world respawn points of loaded worlds in sync with the state store.
 *
 * <p>Captured world defaults contain only the destination world key and exact coordinates, and
 * destination worlds are resolved when a location is requested, so no {@link Location} object is
 * cached.</p>
 */
public final class WorldRespawnPointService implements Listener {
    private final WorldsInventories plugin;
    private final RespawnScopeResolver scopeResolver;
    /**
     * Holds one snapshot per scope, and a later put for the same scope replaces the earlier one.
     * It is a concurrent map, so lookups need no locking against the writers in this class.
     */
    private final Map<RespawnScopeKey, WorldRespawnPointSnapshot> loadedDefaults =
            new ConcurrentHashMap<>();

    public WorldRespawnPointService(
            WorldsInventories plugin, RespawnScopeResolver scopeResolver) {
        this.plugin = plugin;
        this.scopeResolver = scopeResolver;
    }

    /**
     * Replaces the cached snapshots with those of the currently loaded worlds; the first world
     * captured for a scope wins.
     */
    public void refreshLoadedWorlds() {
        // Snapshots are collected in a separate map, and the live cache is swapped only after
        // every world has been tried. Between the clear and the putAll, a lookup finds no entry
        // and falls back to the resolver.
        Map<RespawnScopeKey, WorldRespawnPointSnapshot> refreshed = new ConcurrentHashMap<>();
        for (World world : Bukkit.getWorlds()) {
            try {
                WorldRespawnPointSnapshot point = capture(world);
                // When two worlds resolve to the same scope, the one earlier in Bukkit's world
                // list keeps the entry.
                refreshed.putIfAbsent(point.scope(), point);
            } catch (RuntimeException exception) {
                // A world that fails to capture is skipped, so it is absent from both the cache
                // and the store's replaced defaults.
                warnCaptureFailure(world, exception);
            }
        }
        loadedDefaults.clear();
        loadedDefaults.putAll(refreshed);
        plugin.stateStore().replaceWorldDefaults(refreshed.values());
    }

    /**
     * The centered spawn may lie in a different world from the one passed in, so the snapshot
     * records the key of the location's own world. Exceptions from the config or the resolver are
     * not caught here.
     */
    public WorldRespawnPointSnapshot capture(World world) {
        String group = plugin.addonConfig().groupResolver().groupForWorld(WorldKey.of(world));
        RespawnScopeResolver.RespawnScope scope = scopeResolver.scopeFor(group, world);
        Location location = scopeResolver.centeredSpawnFor(group, world);
        // A location without a world throws NullPointerException, which each caller's
        // RuntimeException handler logs as a capture failure.
        World targetWorld = Objects.requireNonNull(location.getWorld(), "world spawn location");
        return new WorldRespawnPointSnapshot(
                scope.key(), WorldKey.of(targetWorld), location.getX(),
                location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * Returns a fresh location when the cached snapshot's world is currently loaded, and defers
     * to the scope resolver otherwise. Returns null if resolution fails.
     */
    public Location defaultLocation(RespawnScopeKey scope) {
        // Any RuntimeException from the cache path or the resolver is logged and turns into a null
        // result.
        try {
            WorldRespawnPointSnapshot cached = loadedDefaults.get(scope);
            if (cached != null) {
                World world = WorldKey.resolve(cached.worldKey());
                // When the cached world key does not resolve, the resolver is asked instead, and
                // no location is built from the cached numbers.
                if (world != null) {
                    return new Location(world, cached.x(), cached.y(),
                            cached.z(), cached.yaw(), cached.pitch());
                }
            }
            return scopeResolver.defaultLocation(scope);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning(
                    "Unable to resolve world default for " + scope.displayKey()
                            + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * Recaptures the player's current world and updates the cache before starting the store's
     * asynchronous check. Returns the store's answer, or false when capture fails; in that case
     * this method never hands the completion on.
     */
    public boolean ensureCurrentScope(
            Player player, Consumer<Boolean> completion) {
        try {
            WorldRespawnPointSnapshot point = capture(player.getWorld());
            loadedDefaults.put(point.scope(), point);
            return plugin.stateStore().ensureWorldRespawnPointAsync(
                    player.getUniqueId(), point, completion);
        } catch (RuntimeException exception) {
            warnCaptureFailure(player.getWorld(), exception);
            return false;
        }
    }

    public boolean synchronizeChangedWorld(World world,
            Consumer<PlayerStateStore.WorldRespawnSyncResult> completion) {
        try {
            WorldRespawnPointSnapshot point = capture(world);
            // The cache is updated before the store sync starts, so lookups already see the new
            // point.
            loadedDefaults.put(point.scope(), point);
            return plugin.stateStore().synchronizeWorldRespawnPointAsync(point, completion);
        } catch (RuntimeException exception) {
            warnCaptureFailure(world, exception);
            return false;
        }
    }

    /**
     * After clearing, lookups fall back to the resolver until a refresh or a world load fills the
     * cache again.
     */
    public void close() {
        loadedDefaults.clear();
    }

    /**
     * Unlike the bulk refresh, only this world's snapshot is passed to the store, and it
     * overwrites any cached entry for its scope.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldLoad(WorldLoadEvent event) {
        try {
            WorldRespawnPointSnapshot point = capture(event.getWorld());
            loadedDefaults.put(point.scope(), point);
            plugin.stateStore().rememberWorldDefault(point);
        } catch (RuntimeException exception) {
            warnCaptureFailure(event.getWorld(), exception);
        }
    }

    /**
     * Skipped when the unload is cancelled. The cached snapshot is kept, and the store is told to
     * release the world by its UID.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldUnload(WorldUnloadEvent event) {
        plugin.stateStore().releaseRespawnWorld(event.getWorld().getUID());
    }

    private void warnCaptureFailure(World world, RuntimeException exception) {
        plugin.getLogger().warning(
                "Unable to capture effective world spawn for " + WorldKey.of(world)
                        + ": " + exception.getMessage());
    }
}
