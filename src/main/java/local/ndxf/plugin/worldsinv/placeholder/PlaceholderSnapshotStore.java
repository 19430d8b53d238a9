/*
 * Caches a per-player placeholder Context, holding the current group and three bypass flags, so
 * placeholder requests read a map instead of querying player state. track marks the player active,
 * ensures a single repeating task on the player's scheduler and schedules an immediate one-off
 * refresh. A refresh writes a snapshot only while the player is active, online and the add-on
 * config is loaded; otherwise it deletes the snapshot. remove and close drop state and cancel
 * tasks.
 */
package local.ndxf.plugin.worldsinv.placeholder;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import local.ndxf.plugin.worldsinv.WorldsInventories;
import local.ndxf.plugin.worldsinv.config.AddonConfig;
import local.ndxf.plugin.worldsinv.config.WorldKey;
import local.ndxf.plugin.worldsinv.permission.GameModeBypassPermission;
import local.ndxf.plugin.worldsinv.permission.SplitInventoryBypassPermission;
import local.ndxf.plugin.worldsinv.permission.WorldBypassPermission;

import org.bukkit.entity.Player;

public final class PlaceholderSnapshotStore {
    private final WorldsInventories plugin;
    private final ConcurrentMap<UUID, PlaceholderValueResolver.Context> snapshots = new ConcurrentHashMap<>();
    /**
     * Gates refreshes: a task that still runs after remove finds the id absent and deletes the
     * snapshot instead of recreating it.
     */
    private final Set<UUID> activePlayers = ConcurrentHashMap.newKeySet();
    private final ConcurrentMap<UUID, ScheduledTask> refreshTasks = new ConcurrentHashMap<>();

    public PlaceholderSnapshotStore(WorldsInventories plugin) {
        this.plugin = plugin;
    }

    public void refreshOnlinePlayers() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            track(player);
        }
    }

    public void track(Player player) {
        UUID playerId = player.getUniqueId();
        activePlayers.add(playerId);
        ensureRefreshTask(player, playerId);
        scheduleRefresh(player, playerId);
    }

    public void remove(UUID playerId) {
        activePlayers.remove(playerId);
        snapshots.remove(playerId);
        ScheduledTask task = refreshTasks.remove(playerId);
        if (task != null) {
            task.cancel();
        }
    }

    public PlaceholderValueResolver.Context snapshot(UUID playerId) {
        return snapshots.get(playerId);
    }

    public void close() {
        activePlayers.clear();
        snapshots.clear();
        for (ScheduledTask task : refreshTasks.values()) {
            task.cancel();
        }
        refreshTasks.clear();
    }

    private void ensureRefreshTask(Player player, UUID playerId) {
        // A world change calls track again, and this check keeps it from starting a second
        // repeating task.
        if (refreshTasks.containsKey(playerId)) {
            return;
        }
        // Filled only after the task is stored, so the retired callback removes the map entry only
        // if it still holds this exact task and never a newer one.
        AtomicReference<ScheduledTask> taskReference = new AtomicReference<>();
        try {
            // The first run comes 1 tick after scheduling and then every 20 ticks. The second
            // callback runs when the player entity is retired.
            ScheduledTask task = player.getScheduler().runAtFixedRate(
                    plugin,
                    scheduledTask -> refresh(player, playerId),
                    () -> {
                        ScheduledTask retired = taskReference.get();
                        if (retired != null) {
                            refreshTasks.remove(playerId, retired);
                        }
                    },
                    1L,
                    20L
            );
            // A null task stores nothing. If another task won the putIfAbsent, this duplicate is
            // cancelled so each player keeps one.
            if (task != null && refreshTasks.putIfAbsent(playerId, task) == null) {
                taskReference.set(task);
            } else if (task != null) {
                task.cancel();
            }
        } catch (RuntimeException exception) {
            // A scheduling failure drops the player's entry, so a later track call tries again.
            refreshTasks.remove(playerId);
        }
    }

    private void scheduleRefresh(Player player, UUID playerId) {
        try {
            // The immediate run fills the snapshot before the first periodic run. If the player
            // entity is retired first, the snapshot is removed instead.
            player.getScheduler().run(plugin, task -> refresh(player, playerId), () -> snapshots.remove(playerId));
        } catch (RuntimeException exception) {
            snapshots.remove(playerId);
        }
    }

    private void refresh(Player player, UUID playerId) {
        if (!activePlayers.contains(playerId) || !player.isOnline()) {
            snapshots.remove(playerId);
            return;
        }
        AddonConfig config = plugin.addonConfig();
        if (config == null) {
            snapshots.remove(playerId);
            return;
        }
        String currentGroup = config.groupResolver().groupForWorld(WorldKey.of(player.getWorld()));
        // The whole Context is replaced each time, so a permission change shows up within one
        // period.
        snapshots.put(
                playerId,
                new PlaceholderValueResolver.Context(
                        currentGroup,
                        WorldBypassPermission.isExplicitlyGranted(player),
                        GameModeBypassPermission.isExplicitlyGranted(player),
                        SplitInventoryBypassPermission.isExplicitlyGranted(player)
                )
        );
    }
}
