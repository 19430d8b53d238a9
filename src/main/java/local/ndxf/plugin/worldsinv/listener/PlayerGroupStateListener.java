/*
 * Keeps a player's per-group state in step with the world they are in. On join, world change and
 * game mode change it saves the outgoing state to the group it belongs to. It then loads, seeds or
 * captures the state for the new group and profile, and applies the respawn point recorded for the
 * new respawn scope. While the player is online, a task samples the state every 20 ticks and
 * queues a snapshot once StableStateTracker releases one; quit and shutdown save directly.
 * routings holds each player's current routing, deferred is explained below, and applying mutes
 * the game mode handler while this class changes the player itself.
 */
package local.ndxf.plugin.worldsinv.listener;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import local.ndxf.plugin.worldsinv.WorldsInventories;
import local.ndxf.plugin.worldsinv.config.AddonConfig;
import local.ndxf.plugin.worldsinv.config.DefaultStateInitializationPolicy;
import local.ndxf.plugin.worldsinv.config.GroupGameModePolicy;
import local.ndxf.plugin.worldsinv.config.PlayerGroupRouting;
import local.ndxf.plugin.worldsinv.config.WorldKey;
import local.ndxf.plugin.worldsinv.data.PlayerStateProfile;
import local.ndxf.plugin.worldsinv.data.PlayerStateSnapshot;
import local.ndxf.plugin.worldsinv.data.PlayerStateStore;
import local.ndxf.plugin.worldsinv.data.RespawnScopeKey;
import local.ndxf.plugin.worldsinv.permission.GameModeBypassPermission;
import local.ndxf.plugin.worldsinv.permission.SplitInventoryBypassPermission;
import local.ndxf.plugin.worldsinv.permission.WorldBypassPermission;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * 玩家加入、退出、切换世界或游戏模式时，把在线状态保存到离开的组并应用进入组的状态；
 * 进入新的复活作用域时应用该作用域记录的复活点。游玩期间按稳定快照在后台写入。
 */
public final class PlayerGroupStateListener implements Listener {
    /**
     * Passed to StableStateTracker as its stable and maximum dirty sample counts; at one sample
     * per 20 ticks these are about 3 and 10 seconds at normal tick rate.
     */
    private static final int STABLE_SAMPLES = 3;
    private static final int MAXIMUM_DIRTY_SAMPLES = 10;
    private static final long SAMPLE_PERIOD_TICKS = 20L;

    private final WorldsInventories plugin;
    private final StableStateTracker<PlayerStateSnapshot> stableStates =
            new StableStateTracker<>(STABLE_SAMPLES, MAXIMUM_DIRTY_SAMPLES);
    private final Map<UUID, PlayerGroupRouting> routings = new ConcurrentHashMap<>();
    private final Map<UUID, ScheduledTask> sampleTasks = new ConcurrentHashMap<>();
    // 在线状态不属于当前组（记录被拒绝或切换失败），不得写入当前组。
    private final Set<UUID> deferred = ConcurrentHashMap.newKeySet();
    /**
     * Holds a player while this class loads state or sets the game mode, so onGameModeChange
     * ignores the events that these changes cause.
     */
    private final Set<UUID> applying = ConcurrentHashMap.newKeySet();

    public PlayerGroupStateListener(WorldsInventories plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Retained before entering, so snapshots queued by entering and by sampling are accepted
        // by the write queue.
        plugin.stateStore().retainPlayer(player.getUniqueId());
        // A null previous routing means there is no group to save into before loading.
        enter(player, null);
        enterRespawnScope(player);
        // Runs on the player's own scheduler, first after 20 ticks; a null task means it could not
        // be scheduled and nothing is tracked.
        ScheduledTask task = player.getScheduler().runAtFixedRate(plugin, scheduledTask -> sample(player),
                null, SAMPLE_PERIOD_TICKS, SAMPLE_PERIOD_TICKS);
        if (task != null) {
            sampleTasks.put(player.getUniqueId(), task);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        PlayerGroupRouting previous = routings.get(player.getUniqueId());
        // Without a stored routing, the group being left is worked out from the world the player
        // came from.
        if (previous == null) {
            previous = routing(player, event.getFrom());
        }
        enter(player, previous);
        // The respawn point is reapplied only when the respawn group or the world namespace
        // changes; moving between two worlds of the same group and namespace keeps the current
        // point.
        if (!respawnScope(previous, event.getFrom()).equals(respawnScope(routings.get(player.getUniqueId()), player.getWorld()))) {
            enterRespawnScope(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        PlayerGroupRouting routing = routings.get(uuid);
        PlayerStateProfile current = profile(player, player.getGameMode());
        PlayerStateProfile next = profile(player, event.getNewGameMode());
        // Nothing to do when the old and new modes share a profile (always so for split-inventory
        // bypass, where both are UNSPLIT), when the player is untracked, while this class changes
        // the mode itself, or while the player is deferred.
        if (routing == null || current == next || applying.contains(uuid) || deferred.contains(uuid)) {
            return;
        }
        PlayerStateStore store = plugin.stateStore();
        AddonConfig.Options options = plugin.addonConfig().groupConfig(routing.stateGroup()).options();
        stableStates.interrupt(uuid);
        // If saving the old profile fails, the mode change still happens but the inventory stays
        // as it is and nothing is loaded.
        if (!store.saveCurrent(player, routing.stateGroup(), current, options)) {
            plugin.getLogger().warning("无法保存玩家 " + player.getName() + " 切换游戏模式前的状态，当前状态保持不变。");
            return;
        }
        if (options.separateGamemode()) {
            store.saveGroupGameMode(uuid, routing.stateGroup(), event.getNewGameMode());
        }
        // captureCurrent is false, so a profile with no record is seeded rather than filled from
        // the live state.
        applyState(player, routing, next, event.getNewGameMode(), false);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Sampling stops before the final save, so no sampled snapshot is queued after it.
        ScheduledTask task = sampleTasks.remove(uuid);
        if (task != null) {
            task.cancel();
        }
        save(player, routings.get(uuid));
        // Writes still pending for this player are flushed now; any that fail stay queued in the
        // write queue, which keeps retrying them.
        PlayerStateStore.FlushResult flushed = plugin.stateStore().flushPlayer(uuid);
        if (flushed.failed() > 0) {
            plugin.getLogger().warning("玩家 " + player.getName() + " 退出时有 " + flushed.failed() + " 项数据写入失败，将自动重试。");
        }
        // Released only after the flush, so the queue stops taking new snapshots for a player who
        // has left.
        plugin.stateStore().releasePlayer(uuid);
        stableStates.remove(uuid);
        routings.remove(uuid);
        deferred.remove(uuid);
    }

    /**
     * Shutdown path: sampling is stopped for all players, then each online player is saved to the
     * group in their routing.
     */
    public void saveOnlinePlayers() {
        sampleTasks.values().forEach(ScheduledTask::cancel);
        sampleTasks.clear();
        plugin.getServer().getOnlinePlayers().forEach(player -> save(player, routings.get(player.getUniqueId())));
    }

    /**
     * Resolves the target routing and decides whether a group game mode applies. If the state
     * group is unchanged, only the routing is updated. Otherwise the old group's state is saved
     * and the new group's state is loaded. The game mode is set last, under applying.
     */
    private void enter(Player player, PlayerGroupRouting previous) {
        UUID uuid = player.getUniqueId();
        AddonConfig config = plugin.addonConfig();
        PlayerStateStore store = plugin.stateStore();
        PlayerGroupRouting target = routing(player, player.getWorld());
        AddonConfig.GroupConfig group = config.groupConfig(target.respawnGroup());
        boolean gameModeBypass = GameModeBypassPermission.isExplicitlyGranted(player);
        // A forced game mode is considered only on entering a different respawn group, and then
        // only when GroupGameModePolicy agrees given the global flag, the group flag and the
        // bypass permission.
        boolean override = GroupGameModePolicy.isGroupEntry(previous == null ? null : previous.respawnGroup(),
                target.respawnGroup())
                && GroupGameModePolicy.shouldOverride(config.general().gamemodeOverride(), group.gamemodeOverride(),
                gameModeBypass);
        GameMode gameMode = override ? group.groupGameMode() : player.getGameMode();
        // A matching state group means the live state already belongs there, so nothing is saved
        // or loaded; only the routing changes, since its respawn group can still differ.
        if (previous != null && previous.stateGroup().equals(target.stateGroup())) {
            routings.put(uuid, target);
        } else {
            stableStates.interrupt(uuid);
            // On join there is no previous group, which counts as having left.
            boolean left = previous == null || leave(player, previous);
            routings.put(uuid, target);
            // The old state could not be saved: the routing already points at the new group, but
            // the live state still belongs to the old one, so the player is deferred and nothing
            // is loaded over it.
            if (!left) {
                deferred.add(uuid);
                return;
            }
            boolean captureCurrent = DefaultStateInitializationPolicy.shouldCaptureCurrent(target.respawnGroup(),
                    WorldBypassPermission.isExplicitlyGranted(player));
            // The stored game mode is used only when no override applies and the group keeps game
            // mode separate. APPLIED takes the stored mode; MISSING switches to the group's mode
            // unless the live state is being captured or the player has game mode bypass.
            if (!override && config.groupConfig(target.stateGroup()).options().separateGamemode()) {
                PlayerStateStore.GameModeLoadResult stored = store.loadStoredGameMode(uuid, target.stateGroup(),
                        profile(player, gameMode));
                if (stored.status() == PlayerStateStore.LoadResult.APPLIED) {
                    gameMode = stored.gameMode();
                } else if (stored.status() == PlayerStateStore.LoadResult.MISSING && !captureCurrent && !gameModeBypass) {
                    gameMode = group.groupGameMode();
                }
            }
            applyState(player, target, profile(player, gameMode), gameMode, captureCurrent);
        }
        // Setting the mode under applying keeps onGameModeChange from saving and loading a second
        // time.
        if (override && player.getGameMode() != gameMode) {
            applying.add(uuid);
            try {
                player.setGameMode(gameMode);
            } finally {
                applying.remove(uuid);
            }
        }
    }

    /**
     * A deferred player's live state does not belong to the group being left, so pending snapshots
     * are dropped and nothing is saved. A failed save also drops pending snapshots and returns
     * false, which keeps the live state.
     */
    private boolean leave(Player player, PlayerGroupRouting previous) {
        if (deferred.contains(player.getUniqueId())) {
            plugin.stateStore().discardPlayer(player.getUniqueId());
            return true;
        }
        if (save(player, previous)) {
            return true;
        }
        plugin.stateStore().discardPlayer(player.getUniqueId());
        plugin.getLogger().warning("无法保存玩家 " + player.getName() + " 在组 " + previous.stateGroup()
                + " 的状态，本次切换保留当前状态。");
        return false;
    }

    /**
     * Tries, in order, the stored record, then the legacy record, then either capturing the live
     * state or seeding an empty one and loading it. Any result except APPLIED defers the player
     * and discards their queued snapshots, so nothing unrelated is written into this group.
     */
    private void applyState(Player player, PlayerGroupRouting routing, PlayerStateProfile profile,
                            GameMode seedGameMode, boolean captureCurrent) {
        UUID uuid = player.getUniqueId();
        PlayerStateStore store = plugin.stateStore();
        String stateGroup = routing.stateGroup();
        AddonConfig.Options options = plugin.addonConfig().groupConfig(stateGroup).options();
        applying.add(uuid);
        try {
            PlayerStateStore.LoadResult result = store.loadAndApply(player, stateGroup, profile, options);
            if (result == PlayerStateStore.LoadResult.MISSING) {
                // The legacy record name is the default group name, a colon and the current world
                // key, for example "<default group>:<world key>".
                String legacyRecord = plugin.addonConfig().groupResolver().defaultGroup() + ":" + WorldKey.of(player.getWorld());
                result = store.loadLegacyAndApply(player, stateGroup, legacyRecord, profile, options);
            }
            if (result == PlayerStateStore.LoadResult.MISSING) {
                if (captureCurrent) {
                    // A successful capture counts as applied; a failed one leaves the player
                    // deferred.
                    result = store.saveCurrent(player, stateGroup, profile, options)
                            ? PlayerStateStore.LoadResult.APPLIED : PlayerStateStore.LoadResult.DEFERRED;
                } else if (store.seedEmptyState(player, stateGroup, profile, options, seedGameMode)) {
                    // Seeding only writes the record; loading it again applies it through the
                    // normal path.
                    result = store.loadAndApply(player, stateGroup, profile, options);
                }
            }
            if (result == PlayerStateStore.LoadResult.APPLIED) {
                deferred.remove(uuid);
            } else {
                deferred.add(uuid);
                store.discardPlayer(uuid);
            }
            plugin.debugLog("玩家 " + player.getName() + " 进入组 " + stateGroup + " (" + profile + "): " + result);
        } finally {
            applying.remove(uuid);
        }
    }

    /**
     * No routing returns false. A deferred player returns true without writing, because its live
     * state must not land in the current group.
     */
    private boolean save(Player player, PlayerGroupRouting routing) {
        if (routing == null || deferred.contains(player.getUniqueId())) {
            return routing != null;
        }
        return plugin.stateStore().saveCurrent(player, routing.stateGroup(), profile(player, player.getGameMode()),
                plugin.addonConfig().groupConfig(routing.stateGroup()).options());
    }

    /**
     * Untracked, deferred and dead players are skipped, so none of their states are queued.
     */
    private void sample(Player player) {
        UUID uuid = player.getUniqueId();
        PlayerGroupRouting routing = routings.get(uuid);
        if (routing == null || deferred.contains(uuid) || player.isDead()) {
            return;
        }
        // Only a snapshot that the tracker reports as stable reaches the write queue.
        plugin.stateStore().captureCurrent(player, routing.stateGroup(), profile(player, player.getGameMode()),
                        plugin.addonConfig().groupConfig(routing.stateGroup()).options())
                .flatMap(snapshot -> stableStates.observe(uuid, snapshot))
                .ifPresent(plugin.stateStore()::queueStable);
    }

    /**
     * Applies the respawn point recorded for the current scope, then makes sure the world spawn
     * record for the scope exists; if that fails, the failure only appears in the debug log.
     */
    private void enterRespawnScope(Player player) {
        PlayerGroupRouting routing = routings.get(player.getUniqueId());
        plugin.stateStore().applyRespawnLocation(player, respawnScope(routing, player.getWorld()),
                plugin.addonConfig().groupConfig(routing.respawnGroup()).options());
        plugin.worldRespawnPointService().ensureCurrentScope(player, initialized -> {
            if (!initialized) {
                plugin.debugLog("无法初始化玩家 " + player.getName() + " 的世界出生点记录。");
            }
        });
    }

    private PlayerGroupRouting routing(Player player, World world) {
        String group = plugin.addonConfig().groupResolver().groupForWorld(WorldKey.of(world));
        return PlayerGroupRouting.resolve(group, WorldBypassPermission.isExplicitlyGranted(player));
    }

    private static RespawnScopeKey respawnScope(PlayerGroupRouting routing, World world) {
        // The scope pairs the respawn group with the namespace of the world's key; for a world
        // keyed minecraft:overworld the namespace is minecraft.
        return new RespawnScopeKey(routing.respawnGroup(), world.key().namespace());
    }

    private static PlayerStateProfile profile(Player player, GameMode gameMode) {
        // A player with split-inventory bypass always uses the single UNSPLIT profile, whatever
        // the game mode.
        return SplitInventoryBypassPermission.isExplicitlyGranted(player)
                ? PlayerStateProfile.UNSPLIT : PlayerStateProfile.forGameMode(gameMode);
    }
}
