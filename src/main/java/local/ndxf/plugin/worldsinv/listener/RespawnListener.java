/*
 * Tracks each player from death until the respawn settles, so that a group that keeps separate
 * respawn locations sends the player to a point in the same group and namespace as the world they
 * died in. onDeath records a DeathWorld entry per player and may override the native respawn point
 * with a fallback. The HIGHEST onRespawn handler redirects out-of-scope targets and marks them
 * pending, and the MONITOR handler finishes early when a valid bed or anchor was kept. After that,
 * a one-tick watch task on the player's scheduler polls until the player stands on the target,
 * correcting with token-guarded teleports and retries, or until the two-minute entry expires.
 * Every scheduled callback compares its captured DeathWorld with the map entry, so callbacks from
 * an earlier death do nothing; respawn-chunk preloads are held and released alongside this state.
 */
package local.ndxf.plugin.worldsinv.listener;

import com.destroystokyo.paper.event.player.PlayerPostRespawnEvent;
import com.destroystokyo.paper.event.player.PlayerSetSpawnEvent;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import local.ndxf.plugin.worldsinv.WorldsInventories;
import local.ndxf.plugin.worldsinv.config.AddonConfig;
import local.ndxf.plugin.worldsinv.config.WorldKey;
import local.ndxf.plugin.worldsinv.data.PlayerStateStore;
import local.ndxf.plugin.worldsinv.data.RespawnPointType;
import local.ndxf.plugin.worldsinv.data.RespawnScopeKey;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.SpawnChangeEvent;

public final class RespawnListener implements Listener {
    /**
     * Wall-clock lifetime of a death entry: the watch clears state once the time passes death time
     * + 120000 ms, so a player who stays on the death screen for over two minutes is no longer
     * corrected.
     */
    private static final long RESPAWN_WATCH_TIMEOUT_MILLIS = 120_000L;
    /**
     * A correction teleport may stay in flight this long, about two seconds at the standard 20
     * ticks per second, before its token is released and a retry scheduled.
     */
    private static final long RESPAWN_CORRECTION_TIMEOUT_TICKS = 40L;
    /**
     * Delay between a released or failed correction and the next watch run.
     */
    private static final long RESPAWN_RETRY_DELAY_TICKS = 20L;

    private final WorldsInventories plugin;
    private final RespawnCoordinator respawnCoordinator;
    private final RespawnScopeResolver respawnScopeResolver;
    private final RespawnAnchorChargeTracker respawnAnchorChargeTracker;
    private final RespawnChunkPreloader respawnChunkPreloader;
    private final WorldRespawnPointService worldRespawnPointService;
    /**
     * Current death per player. Callbacks compare records by value, and the sequence field makes
     * two deaths in the same world distinct, so a newer death invalidates every older callback.
     */
    private final Map<UUID, DeathWorld> deathWorlds = new ConcurrentHashMap<>();
    /**
     * Holds at most one watch per player; scheduleRespawnWatch does nothing while an entry exists.
     */
    private final Map<UUID, ScheduledTask> respawnWatchTasks = new ConcurrentHashMap<>();
    private final Map<UUID, ScheduledTask> postRespawnReleaseTasks = new ConcurrentHashMap<>();
    /**
     * Generation of the latest awaitPostRespawn call, so an older timeout cannot release a newer
     * marker.
     */
    private final Map<UUID, Long> postRespawnGenerations = new ConcurrentHashMap<>();
    /**
     * Players whose respawn preload is held until PlayerPostRespawnEvent or its timeout releases
     * it.
     */
    private final Set<UUID> preloadsAwaitingPostRespawn = ConcurrentHashMap.newKeySet();
    private final AtomicLong deathSequence = new AtomicLong();
    private final AtomicLong postRespawnSequence = new AtomicLong();

    public RespawnListener(
            WorldsInventories plugin, RespawnCoordinator respawnCoordinator,
            RespawnScopeResolver respawnScopeResolver,
            RespawnAnchorChargeTracker respawnAnchorChargeTracker,
            RespawnChunkPreloader respawnChunkPreloader,
            WorldRespawnPointService worldRespawnPointService
    ) {
        this.plugin = plugin;
        this.respawnCoordinator = respawnCoordinator;
        this.respawnScopeResolver = respawnScopeResolver;
        this.respawnAnchorChargeTracker = respawnAnchorChargeTracker;
        this.respawnChunkPreloader = respawnChunkPreloader;
        this.worldRespawnPointService = worldRespawnPointService;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        UUID uuid = player.getUniqueId();
        // Read before clearRespawnState and before any override, so it reflects the player's own
        // bed, anchor or set point.
        Location configuredRespawn = configuredRespawnLocation(player);
        boolean preloadDuringDeathScreen = preloadDuringDeathScreen();
        World world = player.getWorld();
        // Drops the previous death's entry, tasks and preload so that the preloads below start
        // fresh.
        clearRespawnState(uuid);
        if (preloadDuringDeathScreen && hasConfiguredRespawnLocation(configuredRespawn)) {
            respawnChunkPreloader.preload(uuid, configuredRespawn);
        }
        respawnCoordinator.beginRespawn(uuid);
        String group = groupForWorld(world);
        RespawnScopeKey scope = respawnScopeResolver.scopeFor(group, world).key();
        // Captured only when the native point lies in the death scope; the watch later accepts a
        // landing within a few blocks of it as a finished respawn.
        NativeTarget nativeTarget = locationMatchesScope(configuredRespawn, scope)
                ? NativeTarget.capture(configuredRespawn) : null;
        deathWorlds.put(uuid, new DeathWorld(world.getUID(), WorldKey.of(world),
                System.currentTimeMillis() + RESPAWN_WATCH_TIMEOUT_MILLIS,
                deathSequence.incrementAndGet(), scope, nativeTarget));
        AddonConfig.Options options = plugin.addonConfig().groupConfig(group).options();
        // With separate respawn locations, a missing or out-of-scope native point is replaced by
        // the scope's fallback and forced onto the player, so the death screen already targets it.
        if (options.separateRespawnLocation() && (!hasConfiguredRespawnLocation(configuredRespawn)
                || !locationMatchesScope(configuredRespawn, scope))) {
            configuredRespawn = fallbackPoint(player, world, scope);
            markPending(uuid, scope, configuredRespawn);
            player.setRespawnLocation(configuredRespawn, true);
        }
        // The anchor tracker records the final target, so the watch can later ask whether the
        // player respawned there and whether a charge was used.
        respawnAnchorChargeTracker.capturePotentialTarget(uuid, configuredRespawn);
        if (preloadDuringDeathScreen) {
            respawnChunkPreloader.preload(uuid, configuredRespawn);
        }
        // First watch run is one tick later; while the player is still dead it re-schedules itself
        // every tick.
        scheduleRespawnWatch(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPostRespawn(PlayerPostRespawnEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // A surviving entry means the respawn is not yet confirmed: keep the pending target (or
        // the current spot) loaded and make sure a watch is running.
        if (deathWorlds.containsKey(uuid)) {
            RespawnCoordinator.PendingRespawn pending = respawnCoordinator.pending(uuid);
            respawnChunkPreloader.preload(uuid,
                    pending == null ? player.getLocation() : pending.target());
            scheduleRespawnWatch(player);
        }
        // Releases any post-respawn marker; the preload itself is released only if the player was
        // waiting on it.
        completePostRespawnPreload(uuid);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        DeathWorld deathWorld = deathWorlds.get(player.getUniqueId());
        // No death entry (for example a respawn not tracked from death): just keep the target
        // loaded until the post-respawn event.
        if (deathWorld == null) {
            awaitPostRespawn(player.getUniqueId(), event.getRespawnLocation());
            respawnChunkPreloader.preload(player.getUniqueId(), event.getRespawnLocation());
            return;
        }

        World world = findWorld(deathWorld);
        if (world == null) {
            plugin.getLogger().warning("复活兜底: 找不到玩家 " + player.getName()
                    + " 的死亡世界: " + deathWorld.worldKey());
            clearRespawnState(player.getUniqueId(), deathWorld);
            return;
        }

        // Groups without separate respawn locations keep the vanilla target; the entry stays for
        // the watch to finish.
        if (!plugin.addonConfig().groupConfig(deathWorld.scope().group())
                .options().separateRespawnLocation()) {
            awaitPostRespawn(player.getUniqueId(), event.getRespawnLocation());
            respawnChunkPreloader.preload(player.getUniqueId(), event.getRespawnLocation());
            return;
        }

        Location currentTarget = event.getRespawnLocation();
        // A bed or anchor spawn in the death scope is kept as is; the entry remains so
        // onRespawnFinal or the watch can finish it.
        if (isAllowedPersonalSpawn(event, deathWorld.scope(), currentTarget)) {
            respawnChunkPreloader.preload(player.getUniqueId(), currentTarget);
            awaitPostRespawn(player.getUniqueId(), currentTarget);
            respawnAnchorChargeTracker.discard(player.getUniqueId());
            return;
        }

        // A broken bed or empty anchor clears the stored bed point for this scope, so it is not
        // offered again.
        if (event.isMissingRespawnBlock()) {
            clearNaturalRespawn(player, deathWorld.scope());
        }
        Location fallback = fallbackPoint(player, world, deathWorld.scope());
        // The location is replaced only when it differs by block, leaving an equal target
        // untouched for other handlers.
        if (!sameBlock(currentTarget, fallback)) {
            event.setRespawnLocation(fallback);
        }
        // Marked even when unchanged, so the watch can verify that the player really lands on this
        // block.
        markPending(player.getUniqueId(), deathWorld.scope(), fallback);

        scheduleRespawnWatch(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawnFinal(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        DeathWorld deathWorld = deathWorlds.get(uuid);
        // Untracked respawns only refresh the preload, and only while a post-respawn marker is
        // held.
        if (deathWorld == null) {
            if (preloadsAwaitingPostRespawn.contains(uuid)) {
                respawnChunkPreloader.preload(uuid, event.getRespawnLocation());
            }
            return;
        }

        World world = findWorld(deathWorld);
        if (world == null) {
            clearRespawnState(uuid, deathWorld);
            return;
        }

        respawnChunkPreloader.preload(uuid, event.getRespawnLocation());

        RespawnCoordinator.PendingRespawn pending = respawnCoordinator.pending(uuid);
        // Finishes at once when the final target is an in-scope bed or anchor that another handler
        // chose in place of the pending fallback (or with no pending target), since nothing needs
        // correcting.
        if ((pending == null || !sameBlock(event.getRespawnLocation(), pending.target()))
                && isAllowedPersonalSpawn(event, deathWorld.scope(), event.getRespawnLocation())) {
            finishRespawn(uuid, deathWorld);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        clearRespawnState(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldSpawnChange(SpawnChangeEvent event) {
        // The call returns false when the batch could not be scheduled; the callback reports a
        // later batch replacing this one, failed player files, or the number of files updated.
        boolean accepted = worldRespawnPointService.synchronizeChangedWorld(
                event.getWorld(), result -> {
                    if (result.superseded()) {
                        plugin.debugLog("较新的世界出生点已替代旧同步批次。");
                    } else if (result.failedPlayers() > 0) {
                        plugin.getLogger().warning("Failed to update world respawn point for "
                                + result.failedPlayers() + " historical player file(s).");
                    } else {
                        plugin.debugLog("已同步世界默认出生点到 "
                                + result.updatedPlayers() + " 个历史玩家文件。");
                    }
                });
        if (!accepted) {
            plugin.getLogger()
                    .warning("Unable to schedule historical player world-spawn synchronization.");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSpawnReset(PlayerSetSpawnEvent event) {
        if (event.getCause() != PlayerSetSpawnEvent.Cause.PLAYER_RESPAWN) {
            return;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSpawnResetFinal(PlayerSetSpawnEvent event) {
        // Only spawn resets caused by a respawn matter here, and only when they went through and
        // the death group separates respawn locations.
        if (event.getCause() != PlayerSetSpawnEvent.Cause.PLAYER_RESPAWN) {
            return;
        }
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        DeathWorld deathWorld = deathWorlds.get(uuid);
        if (deathWorld == null || event.isCancelled()
                || !plugin.addonConfig().groupConfig(deathWorld.scope().group())
                .options().separateRespawnLocation()) {
            return;
        }
        clearNaturalRespawn(player, deathWorld.scope());
    }

    private boolean isAllowedPersonalSpawn(PlayerRespawnEvent event, RespawnScopeKey scope, Location target) {
        // Because && binds tighter than ||, this rejects targets that are neither bed nor anchor,
        // missing blocks, and null or worldless targets; only the rest are checked against the
        // scope.
        if (!event.isBedSpawn() && !event.isAnchorSpawn() || event.isMissingRespawnBlock()
                || target == null || target.getWorld() == null) {
            return false;
        }
        return locationMatchesScope(target, scope);
    }

    private Location fallbackFor(World deathWorld) {
        return respawnScopeResolver.fallbackFor(deathWorld);
    }

    private boolean hasConfiguredRespawnLocation(Location location) {
        return location != null && location.getWorld() != null;
    }

    private Location configuredRespawnLocation(Player player) {
        // Read failures are only debug-logged; callers treat a null or worldless result as having
        // no configured point.
        return NativeRespawnAccess.configuredLocation(player, exception ->
                plugin.debugLog("读取玩家原始复活点失败，将使用安全兜底: 玩家="
                        + player.getName() + " 原因=" + exception.getMessage()));
    }

    private void markPending(UUID uuid, RespawnScopeKey scope, Location target) {
        // A worldless target is neither preloaded nor marked, so the caller's later
        // coordinator.pending lookup returns whatever was there before.
        if (target.getWorld() == null) {
            return;
        }
        respawnChunkPreloader.preload(uuid, target);
        respawnCoordinator.mark(uuid, scope.group(), scope.displayKey(), target);
    }

    private void clearNaturalRespawn(Player player, RespawnScopeKey scope) {
        // Stores an empty BED point with the false flag for this scope, dropping the player's
        // natural respawn point for the group.
        plugin.stateStore().saveRespawnPoint(player.getUniqueId(), scope, RespawnPointType.BED, null, false);
    }

    private Location fallbackPoint(Player player, World deathWorld, RespawnScopeKey scope) {
        // Prefers the player's cached PLAYER point for the scope. Without one, the resolver's
        // fallback for the death world is used and saved as the scope's WORLD point with the true
        // flag, so each such fallback is also persisted.
        PlayerStateStore.RespawnPoint point = plugin.stateStore()
                .cachedRespawnPoint(player.getUniqueId(), scope, RespawnPointType.PLAYER);
        if (point != null && point.location() != null) {
            return point.location();
        }
        Location worldSpawn = fallbackFor(deathWorld);
        plugin.stateStore().saveRespawnPoint(player.getUniqueId(), scope,
                RespawnPointType.WORLD, worldSpawn, true);
        return worldSpawn;
    }

    private boolean locationMatchesScope(Location location, RespawnScopeKey scope) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        World world = location.getWorld();
        // Both the world's group and its key namespace must equal the scope's; two worlds in one
        // group but under different namespaces do not match.
        return scope.group().equals(groupForWorld(world))
                && scope.namespace().equals(world.key().namespace());
    }

    private void scheduleRespawnWatch(Player player) {
        UUID uuid = player.getUniqueId();
        DeathWorld expectedDeathWorld = deathWorlds.get(uuid);
        // A second call while a watch is pending is a no-op, so the many callers cannot stack
        // tasks.
        if (expectedDeathWorld == null || respawnWatchTasks.containsKey(uuid)) {
            return;
        }
        ScheduledTask task = player.getScheduler().runDelayed(plugin, scheduledTask -> {
            // Removes itself first so that a recursive scheduleRespawnWatch below can register the
            // next run.
            respawnWatchTasks.remove(uuid, scheduledTask);
            if (!expectedDeathWorld.equals(deathWorlds.get(uuid))) {
                return;
            }
            if (!player.isOnline()) {
                clearRespawnState(uuid, expectedDeathWorld);
                return;
            }
            if (System.currentTimeMillis() > expectedDeathWorld.expiresAtMillis()) {
                clearRespawnState(uuid, expectedDeathWorld);
                return;
            }
            // Still on the death screen: poll again next tick.
            if (player.isDead() || player.getHealth() <= 0.0D) {
                scheduleRespawnWatch(player);
                return;
            }
            RespawnCoordinator.PendingRespawn pending = respawnCoordinator.pending(uuid);
            // No pending target means the vanilla, bed or anchor path was taken, so decide here
            // whether that outcome is acceptable.
            if (pending == null) {
                World originalWorld = findWorld(expectedDeathWorld);
                // An anchor respawn is completed by the tracker's callbacks, either at once or
                // later; the watch stops here.
                if (respawnAnchorChargeTracker.completeIfRespawnedAtTarget(
                        player, outcome -> completeAnchorRespawn(player, expectedDeathWorld, outcome),
                        () -> completeRetiredAnchorRespawn(uuid, expectedDeathWorld))) {
                    return;
                }
                // Landing within 3 blocks horizontally and 2 vertically of the captured native
                // point counts as success, e.g. target (100, 64, 100) and player at (102, 65, 97).
                if (expectedDeathWorld.nativeTarget() != null
                        && expectedDeathWorld.nativeTarget().isNearby(player.getLocation())) {
                    finishRespawn(uuid, expectedDeathWorld);
                    return;
                }
                // A native point existed but the player is elsewhere, or the player landed outside
                // the scope: redirect to the fallback and teleport there.
                if (originalWorld != null && (expectedDeathWorld.nativeTarget() != null
                        || !locationMatchesScope(player.getLocation(), expectedDeathWorld.scope()))) {
                    Location fallback = fallbackPoint(player, originalWorld, expectedDeathWorld.scope());
                    markPending(uuid, expectedDeathWorld.scope(), fallback);
                    correctPendingRespawn(player, respawnCoordinator.pending(uuid), expectedDeathWorld);
                    return;
                }
                // In scope with no native point to compare against: accept where the player is.
                finishRespawn(uuid, expectedDeathWorld);
                return;
            }
            // Arrival is checked by block, not exact coordinates.
            if (sameBlock(player.getLocation(), pending.target())) {
                finishRespawn(uuid, expectedDeathWorld);
                return;
            }
            // A teleport is already in flight; keep polling without starting another.
            if (respawnCoordinator.isCorrecting(uuid)) {
                scheduleRespawnWatch(player);
                return;
            }
            correctPendingRespawn(player, pending, expectedDeathWorld);
        }, () -> clearRespawnState(uuid, expectedDeathWorld), 1L);
        // A null task means nothing was scheduled, so the state is dropped rather than left
        // without a watch.
        if (task != null) {
            respawnWatchTasks.put(uuid, task);
        } else {
            clearRespawnState(uuid, expectedDeathWorld);
        }
    }

    private void correctPendingRespawn(
            Player player, RespawnCoordinator.PendingRespawn pending,
            DeathWorld expectedDeathWorld
    ) {
        UUID uuid = player.getUniqueId();
        if (!expectedDeathWorld.equals(deathWorlds.get(uuid))) {
            return;
        }
        // A zero token means the coordinator started no correction, so nothing is sent.
        long token = respawnCoordinator.beginCorrection(uuid);
        if (pending == null || token == 0) {
            return;
        }
        // The timeout is armed before the teleport so that a teleport that never completes still
        // releases the token after 40 ticks.
        scheduleCorrectionTimeout(player, uuid, token, expectedDeathWorld);
        ScheduledTask task = player.getScheduler().run(plugin, scheduledTask -> {
            if (!expectedDeathWorld.equals(deathWorlds.get(uuid))
                    || !respawnCoordinator.isCurrentCorrection(uuid, token)) {
                return;
            }
            if (!player.isOnline()) {
                clearRespawnState(uuid, expectedDeathWorld);
                return;
            }
            try {
                CompletableFuture<Boolean> teleport = player.teleportAsync(pending.target());
                // A false result means the token is no longer current, and the result of this
                // teleport is ignored.
                if (respawnCoordinator.registerTeleport(uuid, token, teleport)) {
                    // The future may complete on another thread, so completeCorrection moves back
                    // onto the player's scheduler before touching the player.
                    teleport.whenComplete((success, failure) -> completeCorrection(
                            player, uuid, token, pending, expectedDeathWorld, success));
                }
            } catch (RuntimeException exception) {
                // Synchronous failures release the token and retry after RESPAWN_RETRY_DELAY_TICKS
                // instead of aborting the respawn.
                respawnCoordinator.releaseCorrection(uuid, token);
                scheduleRespawnRetry(player, expectedDeathWorld);
                plugin.debugLog("复活兜底传送失败: " + exception.getMessage());
            }
        }, () -> {
            respawnCoordinator.releaseCorrection(uuid, token);
            scheduleRespawnRetry(player, expectedDeathWorld);
        });
        if (task == null) {
            respawnCoordinator.releaseCorrection(uuid, token);
            scheduleRespawnRetry(player, expectedDeathWorld);
        }
    }

    private void completeCorrection(
            Player player, UUID uuid, long token,
            RespawnCoordinator.PendingRespawn pending,
            DeathWorld expectedDeathWorld, Boolean success
    ) {
        if (!expectedDeathWorld.equals(deathWorlds.get(uuid))
                || !respawnCoordinator.isCurrentCorrection(uuid, token)) {
            return;
        }
        // The whole hop is wrapped so that a scheduler exception still releases the token and
        // retries.
        try {
            ScheduledTask task = player.getScheduler().run(plugin, scheduledTask -> {
                if (!expectedDeathWorld.equals(deathWorlds.get(uuid))
                        || !respawnCoordinator.isCurrentCorrection(uuid, token)) {
                    return;
                }
                if (!player.isOnline()) {
                    clearRespawnState(uuid, expectedDeathWorld);
                } else if (Boolean.TRUE.equals(success)
                        && sameBlock(player.getLocation(), pending.target())) {
                    finishRespawn(uuid, expectedDeathWorld);
                } else {
                    respawnCoordinator.releaseCorrection(uuid, token);
                    scheduleRespawnRetry(player, expectedDeathWorld);
                }
            }, () -> {
                respawnCoordinator.releaseCorrection(uuid, token);
                scheduleRespawnRetry(player, expectedDeathWorld);
            });
            if (task == null) {
                respawnCoordinator.releaseCorrection(uuid, token);
                scheduleRespawnRetry(player, expectedDeathWorld);
            }
        } catch (RuntimeException exception) {
            respawnCoordinator.releaseCorrection(uuid, token);
            scheduleRespawnRetry(player, expectedDeathWorld);
            plugin.debugLog("复活兜底传送回调失败: " + exception.getMessage());
        }
    }

    private void scheduleCorrectionTimeout(
            Player player, UUID uuid, long token, DeathWorld expectedDeathWorld
    ) {
        ScheduledTask task = player.getScheduler().runDelayed(plugin, scheduledTask -> {
            // Runs only if this exact correction is still current after the timeout; a finished or
            // replaced correction makes it a no-op.
            if (!expectedDeathWorld.equals(deathWorlds.get(uuid))
                    || !respawnCoordinator.isCurrentCorrection(uuid, token)) {
                return;
            }
            respawnCoordinator.releaseCorrection(uuid, token);
            scheduleRespawnRetry(player, expectedDeathWorld);
        }, () -> {
            respawnCoordinator.releaseCorrection(uuid, token);
            scheduleRespawnRetry(player, expectedDeathWorld);
        }, RESPAWN_CORRECTION_TIMEOUT_TICKS);
        if (task == null) {
            respawnCoordinator.releaseCorrection(uuid, token);
            scheduleRespawnRetry(player, expectedDeathWorld);
        }
    }

    private void scheduleRespawnRetry(Player player, DeathWorld expectedDeathWorld) {
        UUID uuid = player.getUniqueId();
        // After 20 ticks the watch runs again and decides anew whether to teleport; a removed
        // player clears the state instead.
        ScheduledTask task = player.getScheduler().runDelayed(plugin, scheduledTask -> {
            if (expectedDeathWorld.equals(deathWorlds.get(uuid)) && player.isOnline()) {
                scheduleRespawnWatch(player);
            }
        }, () -> clearRespawnState(uuid, expectedDeathWorld), RESPAWN_RETRY_DELAY_TICKS);
        if (task == null) {
            clearRespawnState(uuid, expectedDeathWorld);
        }
    }

    private void finishRespawn(UUID uuid, DeathWorld expectedDeathWorld) {
        // Conditional removal lets only the matching death finish, and only once, even if several
        // callbacks race.
        if (!deathWorlds.remove(uuid, expectedDeathWorld)) {
            return;
        }
        // A held post-respawn marker keeps the preload alive until that event or its timeout
        // releases it.
        boolean awaitPostRespawn = preloadsAwaitingPostRespawn.contains(uuid);
        clearRespawnArtifacts(uuid);
        if (!awaitPostRespawn) {
            respawnChunkPreloader.release(uuid);
        }
    }

    /**
     * Unlike finishRespawn, this also drops the post-respawn marker and always releases the
     * preload.
     */
    private void clearRespawnState(UUID uuid, DeathWorld expectedDeathWorld) {
        if (!deathWorlds.remove(uuid, expectedDeathWorld)) {
            return;
        }
        clearPostRespawnMarker(uuid);
        clearRespawnArtifacts(uuid);
        respawnChunkPreloader.release(uuid);
    }

    /**
     * Unconditional variant used on new deaths and quits, clearing whatever death is stored.
     */
    private void clearRespawnState(UUID uuid) {
        deathWorlds.remove(uuid);
        clearPostRespawnMarker(uuid);
        clearRespawnArtifacts(uuid);
        respawnChunkPreloader.release(uuid);
    }

    private void clearRespawnArtifacts(UUID uuid) {
        respawnAnchorChargeTracker.discard(uuid);
        respawnCoordinator.finish(uuid);
        // When called from inside the watch, its own task was already removed at the start of that
        // run, so only a later watch is cancelled.
        ScheduledTask task = respawnWatchTasks.remove(uuid);
        if (task != null) {
            task.cancel();
        }
    }

    private void completeAnchorRespawn(
            Player player, DeathWorld expectedDeathWorld,
            RespawnAnchorChargeTracker.AnchorUseOutcome outcome
    ) {
        UUID uuid = player.getUniqueId();
        if (!expectedDeathWorld.equals(deathWorlds.get(uuid))) {
            return;
        }
        // Any outcome other than DEPLETED or FAILED means the anchor spawn worked.
        if (outcome != RespawnAnchorChargeTracker.AnchorUseOutcome.DEPLETED
                && outcome != RespawnAnchorChargeTracker.AnchorUseOutcome.FAILED) {
            finishRespawn(uuid, expectedDeathWorld);
            return;
        }

        World deathWorld = findWorld(expectedDeathWorld);
        if (deathWorld == null || !player.isOnline()) {
            clearRespawnState(uuid, expectedDeathWorld);
            return;
        }

        // A used-up or failed anchor clears the natural point, then the player is sent to the
        // fallback like any out-of-scope landing.
        clearNaturalRespawn(player, expectedDeathWorld.scope());
        Location fallback = fallbackPoint(player, deathWorld, expectedDeathWorld.scope());
        markPending(uuid, expectedDeathWorld.scope(), fallback);
        correctPendingRespawn(player, respawnCoordinator.pending(uuid), expectedDeathWorld);
    }

    private void completeRetiredAnchorRespawn(UUID uuid, DeathWorld expectedDeathWorld) {
        clearRespawnState(uuid, expectedDeathWorld);
    }

    private String groupForWorld(World world) {
        return plugin.addonConfig().groupResolver().groupForWorld(WorldKey.of(world));
    }

    private boolean preloadDuringDeathScreen() {
        return plugin.addonConfig().general()
                .preloadRespawnChunkDuringDeathScreen();
    }

    private void awaitPostRespawn(UUID uuid, Location target) {
        // Each call starts a new generation; the timeout scheduled below releases the marker only
        // while its generation is still current.
        long generation = postRespawnSequence.incrementAndGet();
        postRespawnGenerations.put(uuid, generation);
        preloadsAwaitingPostRespawn.add(uuid);
        ScheduledTask previous = postRespawnReleaseTasks.remove(uuid);
        if (previous != null) {
            previous.cancel();
        }
        ScheduledTask timeout;
        try {
            // The timeout length comes from the preloader for this target; if scheduling throws or
            // returns null, the marker is released at once.
            timeout = Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduledTask ->
                    completePostRespawnPreload(uuid, generation),
                    respawnChunkPreloader.timeoutTicks(target));
        } catch (RuntimeException exception) {
            plugin.debugLog("无法安排复活落地标记超时清理: " + exception.getMessage());
            completePostRespawnPreload(uuid);
            return;
        }
        if (timeout == null) {
            completePostRespawnPreload(uuid);
            return;
        }
        postRespawnReleaseTasks.put(uuid, timeout);
        // If a concurrent completePostRespawnPreload already released the marker after the add
        // above, the fresh timeout is dropped so it cannot linger.
        if (!preloadsAwaitingPostRespawn.contains(uuid)) {
            postRespawnReleaseTasks.remove(uuid, timeout);
            timeout.cancel();
        }
    }

    private void completePostRespawnPreload(UUID uuid) {
        postRespawnGenerations.remove(uuid);
        releasePostRespawnPreload(uuid);
    }

    /**
     * Timeout path: a newer awaitPostRespawn has replaced the generation, so this older timeout
     * leaves its marker alone.
     */
    private void completePostRespawnPreload(UUID uuid, long generation) {
        if (!postRespawnGenerations.remove(uuid, generation)) {
            return;
        }
        releasePostRespawnPreload(uuid);
    }

    private void releasePostRespawnPreload(UUID uuid) {
        boolean awaiting = preloadsAwaitingPostRespawn.remove(uuid);
        ScheduledTask task = postRespawnReleaseTasks.remove(uuid);
        if (task != null) {
            task.cancel();
        }
        // Releases the preload only if this call removed the marker, so repeated calls release at
        // most once.
        if (awaiting) {
            respawnChunkPreloader.release(uuid);
        }
    }

    /**
     * Drops the marker without releasing the preload; both callers release it themselves right
     * after.
     */
    private void clearPostRespawnMarker(UUID uuid) {
        postRespawnGenerations.remove(uuid);
        preloadsAwaitingPostRespawn.remove(uuid);
        ScheduledTask task = postRespawnReleaseTasks.remove(uuid);
        if (task != null) {
            task.cancel();
        }
    }

    public void shutdown() {
        // Each cancel is tried separately so that one failure does not leave the other tasks
        // running.
        for (ScheduledTask task : respawnWatchTasks.values()) {
            try {
                task.cancel();
            } catch (RuntimeException exception) {
                plugin.debugLog("无法取消复活观察任务: " + exception.getMessage());
            }
        }
        respawnWatchTasks.clear();
        for (ScheduledTask task : postRespawnReleaseTasks.values()) {
            try {
                task.cancel();
            } catch (RuntimeException exception) {
                plugin.debugLog("无法取消复活落地标记清理任务: " + exception.getMessage());
            }
        }
        postRespawnReleaseTasks.clear();
        postRespawnGenerations.clear();
        deathWorlds.clear();
        preloadsAwaitingPostRespawn.clear();
        respawnAnchorChargeTracker.clear();
        respawnCoordinator.clearAll();
    }

    private World findWorld(DeathWorld deathWorld) {
        // Looks up the loaded world by UID first and falls back to resolving the stored world key
        // when no world has that UID.
        World byId = Bukkit.getWorld(deathWorld.id());
        return byId != null ? byId : WorldKey.resolve(deathWorld.worldKey());
    }

    private boolean sameWorld(World first, World second) {
        return first != null && second != null
                && first.getUID().equals(second.getUID());
    }

    /**
     * Block coordinates are floored, so x 10.2 and 10.9 share a block while -0.5 (block -1) and
     * 0.3 (block 0) do not.
     */
    private boolean sameBlock(Location current, Location expected) {
        return current != null && expected != null && current.getWorld() != null
                && expected.getWorld() != null
                && sameWorld(current.getWorld(), expected.getWorld())
                && current.getBlockX() == expected.getBlockX()
                && current.getBlockY() == expected.getBlockY()
                && current.getBlockZ() == expected.getBlockZ();
    }

    private record DeathWorld(
            UUID id, String worldKey, long expiresAtMillis,
            long sequence, RespawnScopeKey scope, NativeTarget nativeTarget
    ) {
    }

    /**
     * Block position of the native respawn point, captured at death for the proximity check in the
     * watch.
     */
    private record NativeTarget(UUID worldId, int x, int y, int z) {
        private static NativeTarget capture(Location location) {
            return new NativeTarget(location.getWorld().getUID(),
                    location.getBlockX(), location.getBlockY(), location.getBlockZ());
        }

        private boolean isNearby(Location location) {
            return location != null && location.getWorld() != null
                    && worldId.equals(location.getWorld().getUID())
                    && Math.abs(location.getBlockX() - x) <= 3
                    && Math.abs(location.getBlockY() - y) <= 2
                    && Math.abs(location.getBlockZ() - z) <= 3;
        }
    }
}
