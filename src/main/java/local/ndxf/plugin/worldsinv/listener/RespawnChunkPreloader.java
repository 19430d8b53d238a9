/*
 * Keeps a temporary plugin chunk ticket and an async chunk load on the chunk each player is
 * expected to respawn in, shared by reference count when several players target the same chunk.
 * preload records a per-player lease in LeaseRegistry, bumps that player's generation, reconciles
 * ticket state for the chunks whose counts changed, and schedules a timeout that releases the
 * lease only if the generation is unchanged. Ticket adds and removals run on the region scheduler
 * for the chunk, and TicketState flags keep an add and a removal for one chunk from overlapping.
 * Failed steps are retried a bounded number of times through the global scheduler. All shared maps
 * and flags are guarded by one lock, and close or a world unload drops everything and cancels
 * pending timeouts and loads.
 */
package local.ndxf.plugin.worldsinv.listener;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.Plugin;

/**
 * 为目标重生位置安排临时区块票据，并异步预加载对应区块；超时或释放后撤销票据。
 */
public final class RespawnChunkPreloader implements AutoCloseable, Listener {

    /**
     * Wait before a failed ticket step is retried, in server ticks; 20 ticks is one second at the
     * normal tick rate.
     */
    private static final long TICKET_RETRY_DELAY_TICKS = 20L;
    /**
     * Once a TicketState has used this many attempts, scheduleRefreshRetry stops scheduling
     * further refreshes for it; attempts reset to zero after a successful add or removal.
     */
    private static final int MAX_TICKET_RETRIES = 3;

    private final Plugin plugin;
    private final RespawnPreloadTimeoutPolicy timeoutPolicy;
    /**
     * Guards tickets, chunkLoads, generations, timeoutTasks, accepting and every TicketState
     * field; every LeaseRegistry call here is also made while holding it.
     */
    private final Object lock = new Object();
    private final LeaseRegistry leases = new LeaseRegistry();
    /**
     * One entry per chunk while it is referenced or still has an add, removal or retry pending;
     * the entry's identity is compared by region tasks to detect that the chunk was reset
     * meanwhile.
     */
    private final Map<ChunkKey, TicketState> tickets = new HashMap<>();
    /**
     * Concurrent because refreshTicketStates and scheduleTimeout read it outside the lock; preload
     * uses putIfAbsent, so the first World seen for a chunk is kept.
     */
    private final Map<ChunkKey, World> worlds = new ConcurrentHashMap<>();
    /**
     * Async loads still running, kept so a newer load for the same chunk, close or a world unload
     * can cancel them.
     */
    private final Map<ChunkKey, CompletableFuture<?>> chunkLoads = new HashMap<>();
    /**
     * Per-player counter raised each time the player moves to a different chunk, and removed on
     * release; a timeout carries the value it was created with and only releases while it still
     * matches.
     */
    private final Map<UUID, Long> generations = new HashMap<>();
    private final Map<UUID, ScheduledTask> timeoutTasks = new HashMap<>();
    /**
     * Cleared once by close; afterwards preload, ticket adds, timeout registration and retries all
     * stop.
     */
    private boolean accepting = true;

    public RespawnChunkPreloader(Plugin plugin, RespawnPreloadTimeoutPolicy timeoutPolicy) {
        this.plugin = plugin;
        this.timeoutPolicy = timeoutPolicy;
    }

    /**
     * A null target, or one without a world, acts as release. Re-targeting the chunk already
     * leased keeps the generation and the running timeout, and only re-runs the ticket
     * reconciliation, which re-adds a ticket if it is missing.
     */
    public void preload(UUID playerId, Location target) {
        if (playerId == null) {
            return;
        }
        ChunkKey chunk = ChunkKey.from(target);
        if (chunk == null) {
            release(playerId);
            return;
        }
        LeaseRegistry.LeaseChange change;
        boolean sameChunk;
        long generation;
        ScheduledTask previousTimeout;
        synchronized (lock) {
            if (!accepting) {
                return;
            }
            // Recorded before the lease changes, so the reconciliation below can find the world
            // for a newly referenced chunk.
            worlds.putIfAbsent(chunk, target.getWorld());
            change = leases.replace(playerId, chunk);
            sameChunk = change.isNoop();
            if (sameChunk) {
                generation = 0L;
                previousTimeout = null;
            } else {
                // The first preload gives generation 1; moving to another chunk gives 2, so the
                // timeout still holding 1 no longer matches and does nothing when it fires.
                generation = generations.merge(playerId, 1L, Long::sum);
                previousTimeout = timeoutTasks.remove(playerId);
            }
        }
        if (sameChunk) {
            refreshTicketStates(Set.of(chunk));
            return;
        }
        // Cancelled outside the lock, after the map entry was already removed under it.
        if (previousTimeout != null) {
            previousTimeout.cancel();
        }
        // Covers the old chunk, whose count may have dropped to zero and needs a removal, and the
        // new one, which may need an add.
        refreshTicketStates(change.affected());
        scheduleTimeout(playerId, chunk, generation);
    }

    public void release(UUID playerId) {
        release(playerId, null);
    }

    /**
     * A null target yields the policy's built-in default; otherwise the policy decides per world.
     */
    long timeoutTicks(Location target) {
        return target == null
                ? RespawnPreloadTimeoutPolicy.BUILTIN_DEFAULT_TICKS
                : timeoutPolicy.timeoutTicks(target.getWorld());
    }

    /**
     * With MONITOR priority and ignoreCancelled, this runs only for unloads that actually go
     * ahead.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldUnload(WorldUnloadEvent event) {
        releaseWorld(event.getWorld().getUID());
    }

    /**
     * A null expectedGeneration releases unconditionally, as the public release does; timeouts
     * pass their generation so a lease re-targeted since then is left alone.
     */
    private void release(UUID playerId, Long expectedGeneration) {
        if (playerId == null) {
            return;
        }
        LeaseRegistry.LeaseChange change;
        ScheduledTask timeout;
        synchronized (lock) {
            if (expectedGeneration != null && !generationMatches(playerId, expectedGeneration)) {
                return;
            }
            change = leases.release(playerId);
            generations.remove(playerId);
            timeout = timeoutTasks.remove(playerId);
            // The player held no lease, yet generation and timeout were still removed above so
            // nothing for that player lingers.
            if (change.isNoop()) {
                if (timeout != null) {
                    timeout.cancel();
                }
                return;
            }
        }
        if (timeout != null) {
            timeout.cancel();
        }
        refreshTicketStates(change.affected());
    }

    /**
     * Runs once, guarded by accepting. Instead of removing tickets chunk by chunk, it collects
     * every world where an owned ticket was added and calls removePluginChunkTickets there, which
     * drops all of this plugin's chunk tickets in that world.
     */
    @Override
    public void close() {
        Set<World> ticketWorlds = new HashSet<>();
        Set<ScheduledTask> timeouts;
        Set<CompletableFuture<?>> loads;
        synchronized (lock) {
            if (!accepting) {
                return;
            }
            accepting = false;
            // The returned change is not reconciled, because tickets are removed per world below.
            leases.clear();
            generations.clear();
            timeouts = new HashSet<>(timeoutTasks.values());
            timeoutTasks.clear();
            loads = new HashSet<>(chunkLoads.values());
            chunkLoads.clear();
            for (Map.Entry<ChunkKey, TicketState> entry : tickets.entrySet()) {
                if (entry.getValue().ticketOwned) {
                    World world = worlds.get(entry.getKey());
                    if (world != null) {
                        ticketWorlds.add(world);
                    }
                }
            }
            tickets.clear();
            worlds.clear();
        }
        for (ScheduledTask timeout : timeouts) {
            timeout.cancel();
        }
        // For a CompletableFuture the interrupt flag has no effect; cancel only completes the
        // future as cancelled.
        loads.forEach(load -> load.cancel(false));
        for (World world : ticketWorlds) {
            try {
                world.removePluginChunkTickets(this.plugin);
            } catch (RuntimeException exception) {
                this.plugin.getLogger().warning(
                        "插件关闭时无法清理复活区块票据: 世界=" + world.getKey().asString()
                                + " 原因=" + exception.getMessage()
                );
            }
        }
    }

    /**
     * Runs even after close. No tickets are removed because the world itself is going away; every
     * per-player and per-chunk entry for it is dropped, and the timeouts and loads are cancelled
     * after the lock is released.
     */
    private void releaseWorld(UUID worldId) {
        Set<ScheduledTask> timeouts = new HashSet<>();
        Set<CompletableFuture<?>> loads = new HashSet<>();
        synchronized (lock) {
            LeaseRegistry.WorldRelease release = leases.releaseWorld(worldId);
            for (UUID owner : release.owners()) {
                generations.remove(owner);
                ScheduledTask timeout = timeoutTasks.remove(owner);
                if (timeout != null) {
                    timeouts.add(timeout);
                }
            }
            // Chunk keys are gathered from the leases and from each map, so a chunk present in any
            // one of them, for example one still waiting on a retry with zero references, is
            // cleared.
            Set<ChunkKey> worldChunks = new HashSet<>(release.chunks());
            tickets.keySet().stream()
                    .filter(candidate -> candidate.worldId().equals(worldId))
                    .forEach(worldChunks::add);
            worlds.keySet().stream()
                    .filter(candidate -> candidate.worldId().equals(worldId))
                    .forEach(worldChunks::add);
            chunkLoads.keySet().stream()
                    .filter(candidate -> candidate.worldId().equals(worldId))
                    .forEach(worldChunks::add);
            for (ChunkKey chunk : worldChunks) {
                tickets.remove(chunk);
                worlds.remove(chunk);
                CompletableFuture<?> load = chunkLoads.remove(chunk);
                if (load != null) {
                    loads.add(load);
                }
            }
        }
        timeouts.forEach(ScheduledTask::cancel);
        loads.forEach(pendingLoad -> pendingLoad.cancel(false));
    }

    /**
     * The timeout runs on the region scheduler for the chunk's region after the policy's delay for
     * that world. If the world is no longer known, or scheduling throws or returns null, the lease
     * is released at once, so no lease is left without a timeout.
     */
    private void scheduleTimeout(UUID playerId, ChunkKey chunk, long generation) {
        World world = worlds.get(chunk);
        if (world == null) {
            releaseIfCurrent(playerId, generation);
            return;
        }
        ScheduledTask timeout;
        try {
            timeout = Bukkit.getRegionScheduler().runDelayed(
                    this.plugin,
                    world,
                    chunk.x(),
                    chunk.z(),
                    ignored -> releaseIfCurrent(playerId, generation),
                    this.timeoutPolicy.timeoutTicks(world)
            );
        } catch (RuntimeException exception) {
            this.plugin.getLogger().warning("无法安排复活区块预加载超时清理: " + exception.getMessage());
            releaseIfCurrent(playerId, generation);
            return;
        }
        if (timeout == null) {
            releaseIfCurrent(playerId, generation);
            return;
        }
        // Between scheduling and here the player may have re-preloaded, been released or the
        // preloader closed; in those cases the new task is cancelled instead of stored.
        synchronized (lock) {
            if (!accepting || !generationMatches(playerId, generation)) {
                timeout.cancel();
            } else {
                timeoutTasks.put(playerId, timeout);
            }
        }
    }

    private void releaseIfCurrent(UUID playerId, long generation) {
        release(playerId, generation);
    }

    private boolean generationMatches(UUID playerId, long generation) {
        // Long.equals returns false when the player has no generation, so a missing entry never
        // matches.
        return Long.valueOf(generation).equals(generations.get(playerId));
    }

    /**
     * Creates the state if needed, and returns when a ticket is already present or any add or
     * removal for the chunk is pending. A removal in progress calls back here when it finishes and
     * finds the chunk referenced again.
     */
    private void scheduleTicketAdd(ChunkKey chunk, World world) {
        if (world == null) {
            return;
        }
        TicketState state;
        synchronized (lock) {
            if (!accepting) {
                return;
            }
            state = tickets.computeIfAbsent(chunk, ignored -> new TicketState());
            if (state.ticketAdded
                    || state.addScheduled
                    || state.addInProgress
                    || state.removeScheduled
                    || state.removeInProgress) {
                return;
            }
            state.addScheduled = true;
        }
        try {
            ScheduledTask task = Bukkit.getRegionScheduler().run(
                    this.plugin,
                    world,
                    chunk.x(),
                    chunk.z(),
                    ignored -> addTicketOnRegion(chunk, world, state)
            );
            // A null task is handled like a thrown failure: the flag is cleared, an unreferenced
            // state is dropped, and a retry follows, which only proceeds while the same state is
            // still registered.
            if (task == null) {
                synchronized (lock) {
                    state.addScheduled = false;
                    if (tickets.get(chunk) == state && state.references == 0) {
                        tickets.remove(chunk);
                        worlds.remove(chunk, world);
                    }
                }
                this.plugin.getLogger().warning("复活区块预加载任务未能加入区域调度器。");
                scheduleRefreshRetry(chunk, state);
            }
        } catch (RuntimeException exception) {
            synchronized (lock) {
                state.addScheduled = false;
                if (tickets.get(chunk) == state && state.references == 0) {
                    tickets.remove(chunk);
                    worlds.remove(chunk, world);
                }
            }
            this.plugin.getLogger().warning("无法安排复活区块预加载: " + exception.getMessage());
            scheduleRefreshRetry(chunk, state);
        }
    }

    /**
     * Sets each chunk's TicketState to match its current lease count: a positive count ensures a
     * state and queues an add unless a ticket exists or an add is queued, and zero with an
     * existing state queues a removal. For example, a player moving from chunk P (count 1) to Q
     * (count 0) queues P for removal and Q for an add. Scheduling happens after the lock is
     * released.
     */
    private void refreshTicketStates(Set<ChunkKey> affected) {
        Set<ChunkKey> additions = new HashSet<>();
        Set<ChunkKey> removals = new HashSet<>();
        synchronized (lock) {
            for (ChunkKey chunk : affected) {
                int references = leases.referenceCount(chunk);
                TicketState state = tickets.get(chunk);
                if (references > 0) {
                    if (state == null) {
                        state = new TicketState();
                        tickets.put(chunk, state);
                    }
                    state.references = references;
                    if (!state.ticketAdded && !state.addScheduled) {
                        additions.add(chunk);
                    }
                } else if (state != null) {
                    state.references = 0;
                    removals.add(chunk);
                }
            }
        }
        for (ChunkKey chunk : removals) {
            scheduleTicketRemoval(chunk);
        }
        for (ChunkKey chunk : additions) {
            // Read from the concurrent map outside the lock; a null world makes scheduleTicketAdd
            // return without doing anything.
            scheduleTicketAdd(chunk, worlds.get(chunk));
        }
    }

    /**
     * Runs on the chunk's region thread. The state is re-checked because references may have
     * dropped to zero or the chunk been reset since scheduling; an unreferenced state is dropped
     * here instead of being handed to a removal.
     */
    private void addTicketOnRegion(ChunkKey chunk, World world, TicketState state) {
        RuntimeException ticketFailure;
        synchronized (lock) {
            if (!accepting || tickets.get(chunk) != state || state.references == 0) {
                state.addScheduled = false;
                if (tickets.get(chunk) == state && state.references == 0) {
                    tickets.remove(chunk);
                    worlds.remove(chunk, world);
                }
                return;
            }
            state.addScheduled = false;
            state.addInProgress = true;
            ticketFailure = null;
        }
        try {
            // Paper's async load, generating the chunk if needed and flagged as urgent.
            CompletableFuture<Chunk> load = world.getChunkAtAsync(chunk.x(), chunk.z(), true, true);
            boolean tracked;
            CompletableFuture<?> previous;
            synchronized (lock) {
                // A load started after close or after the chunk's state was replaced is cancelled
                // right away; a load it replaces is cancelled too.
                tracked = accepting && tickets.get(chunk) == state;
                previous = tracked ? chunkLoads.put(chunk, load) : null;
            }
            if (!tracked) {
                load.cancel(false);
            } else if (previous != null) {
                previous.cancel(false);
            }
            load.whenComplete((loaded, failure) -> {
                synchronized (lock) {
                    // The two-argument remove only clears this load, so completion of an older
                    // load never drops a newer one.
                    chunkLoads.remove(chunk, load);
                }
                if (failure != null && !load.isCancelled()) {
                    this.plugin.getLogger().fine("复活区块异步预加载失败: " + failure.getMessage());
                }
            });
        } catch (RuntimeException exception) {
            this.plugin.getLogger().warning("复活区块预加载失败: " + exception.getMessage());
        }
        boolean removeAfterAdd;
        // References are checked again after the load was started, since they may have dropped
        // meanwhile; only a still-referenced state gets a ticket.
        synchronized (lock) {
            if (!accepting || tickets.get(chunk) != state || state.references == 0) {
                state.addInProgress = false;
                if (tickets.get(chunk) == state && state.references == 0 && !state.ticketAdded) {
                    tickets.remove(chunk, state);
                    worlds.remove(chunk, world);
                }
                return;
            }
            try {
                // addPluginChunkTicket returns false when this plugin already holds a ticket on
                // the chunk; ticketOwned records that, and only owned tickets are removed later.
                state.ticketOwned = world.addPluginChunkTicket(chunk.x(), chunk.z(), this.plugin);
                state.ticketAdded = true;
                state.retryAttempts = 0;
            } catch (RuntimeException exception) {
                ticketFailure = exception;
            }
            state.addInProgress = false;
            removeAfterAdd = tickets.get(chunk) == state && state.references == 0;
        }
        // A failed ticket add leaves ticketAdded false, so the retry's reconciliation queues a new
        // add.
        if (ticketFailure != null) {
            this.plugin.getLogger().warning("复活区块票据添加失败: " + ticketFailure.getMessage());
            scheduleRefreshRetry(chunk, state);
        }
        if (removeAfterAdd) {
            scheduleTicketRemoval(chunk);
        }
    }

    /**
     * Only an unreferenced state with no add, removal or retry step already underway is handled; a
     * pending add is not interrupted, since addTicketOnRegion drops unreferenced state itself.
     * Without a known world the state is simply discarded.
     */
    private void scheduleTicketRemoval(ChunkKey chunk) {
        TicketState state;
        World world;
        synchronized (lock) {
            state = tickets.get(chunk);
            if (state == null
                    || state.references > 0
                    || state.removeScheduled
                    || state.addScheduled
                    || state.addInProgress
                    || state.removeInProgress) {
                return;
            }
            world = worlds.get(chunk);
            if (world == null) {
                tickets.remove(chunk, state);
                return;
            }
            state.removeScheduled = true;
        }
        try {
            ScheduledTask task = Bukkit.getRegionScheduler().run(
                    this.plugin,
                    world,
                    chunk.x(),
                    chunk.z(),
                    ignored -> removeTicketOnRegion(chunk, world, state)
            );
            if (task == null) {
                synchronized (lock) {
                    state.removeScheduled = false;
                }
                this.plugin.getLogger().warning("复活区块释放任务未能加入区域调度器。");
                scheduleRefreshRetry(chunk, state);
            }
        } catch (RuntimeException exception) {
            synchronized (lock) {
                state.removeScheduled = false;
            }
            this.plugin.getLogger().warning("无法安排复活区块释放: " + exception.getMessage());
            scheduleRefreshRetry(chunk, state);
        }
    }

    /**
     * Runs on the chunk's region thread. If the chunk was referenced again before this ran, the
     * ticket stays and nothing changes. The world ticket is removed only when this state added and
     * owns it.
     */
    private void removeTicketOnRegion(ChunkKey chunk, World world, TicketState state) {
        RuntimeException removalFailure;
        synchronized (lock) {
            if (tickets.get(chunk) != state) {
                return;
            }
            state.removeScheduled = false;
            if (state.references > 0) {
                return;
            }
            state.removeInProgress = true;
            removalFailure = null;
        }
        try {
            if (state.ticketAdded && state.ticketOwned) {
                world.removePluginChunkTicket(chunk.x(), chunk.z(), this.plugin);
            }
        } catch (RuntimeException exception) {
            removalFailure = exception;
        }
        boolean retryRemoval = false;
        synchronized (lock) {
            state.removeInProgress = false;
            if (tickets.get(chunk) != state) {
                return;
            }
            if (removalFailure == null) {
                state.ticketAdded = false;
                state.ticketOwned = false;
                state.retryAttempts = 0;
            }
            // Success with zero references ends the chunk's lifecycle; a failure with zero
            // references is retried, while a failure for a chunk referenced again keeps its flags,
            // so the ticket stays marked as added.
            if (state.references == 0) {
                if (removalFailure == null) {
                    tickets.remove(chunk, state);
                    worlds.remove(chunk, world);
                    return;
                }
                retryRemoval = true;
            }
        }
        if (removalFailure != null) {
            this.plugin.getLogger().warning("复活区块释放失败: " + removalFailure.getMessage());
            if (retryRemoval) {
                scheduleRefreshRetry(chunk, state);
            }
            return;
        }
        // The chunk was referenced again while the removal ran; ticketAdded is now false, so a
        // fresh add is scheduled.
        scheduleTicketAdd(chunk, world);
    }

    /**
     * At most one retry per state is pending at a time. Attempts 1 to 3 each schedule a refresh
     * after the delay; a fourth failure finds retryAttempts at 3 and stops, dropping the state and
     * cancelling its load only if it is unreferenced and owns no ticket.
     */
    private void scheduleRefreshRetry(ChunkKey chunk, TicketState state) {
        CompletableFuture<?> abandonedLoad = null;
        boolean retryExhausted = false;
        synchronized (lock) {
            if (!accepting || tickets.get(chunk) != state || state.retryScheduled) {
                return;
            }
            if (state.retryAttempts >= MAX_TICKET_RETRIES) {
                retryExhausted = true;
                if (state.references == 0 && !state.ticketOwned) {
                    tickets.remove(chunk, state);
                    worlds.remove(chunk);
                    abandonedLoad = chunkLoads.remove(chunk);
                }
            } else {
                state.retryScheduled = true;
                state.retryAttempts++;
            }
        }
        if (retryExhausted) {
            if (abandonedLoad != null) {
                abandonedLoad.cancel(false);
            }
            return;
        }
        synchronized (lock) {
            if (!accepting || tickets.get(chunk) != state || !state.retryScheduled) {
                return;
            }
        }
        try {
            // The delayed task re-runs the reconciliation for this chunk, which queues an add if
            // it is referenced or a removal if it is not.
            ScheduledTask retry = Bukkit.getGlobalRegionScheduler().runDelayed(this.plugin, ignored -> {
                synchronized (lock) {
                    if (tickets.get(chunk) != state) {
                        return;
                    }
                    state.retryScheduled = false;
                }
                refreshTicketStates(Set.of(chunk));
            }, TICKET_RETRY_DELAY_TICKS);
            if (retry == null) {
                clearRetryScheduled(chunk, state);
            }
        } catch (RuntimeException exception) {
            clearRetryScheduled(chunk, state);
            this.plugin.getLogger().warning("无法安排复活区块票据重试: " + exception.getMessage());
        }
    }

    /**
     * Clears the flag after scheduling failed, so a later failure can schedule a retry again; the
     * attempt already counted stays counted.
     */
    private void clearRetryScheduled(ChunkKey chunk, TicketState state) {
        synchronized (lock) {
            if (tickets.get(chunk) == state) {
                state.retryScheduled = false;
            }
        }
    }

    /**
     * Mutable ticket lifecycle of one chunk, read and written only under the lock. references
     * mirrors the lease count from the last reconciliation; ticketAdded means an add step
     * succeeded and ticketOwned that it created the ticket itself.
     */
    private static final class TicketState {
        private int references;
        private boolean addScheduled;
        private boolean addInProgress;
        private boolean ticketAdded;
        private boolean ticketOwned;
        private boolean removeScheduled;
        private boolean removeInProgress;
        private boolean retryScheduled;
        private int retryAttempts;
    }

    /**
     * Chunk coordinates are block coordinates shifted right by 4, which floors for negatives:
     * block x 31 gives chunk 1, block x -1 gives chunk -1.
     */
    record ChunkKey(UUID worldId, int x, int z) {

        private static ChunkKey from(Location location) {
            if (location == null || location.getWorld() == null) {
                return null;
            }
            return new ChunkKey(
                    location.getWorld().getUID(),
                    location.getBlockX() >> 4,
                    location.getBlockZ() >> 4
            );
        }
    }

    /**
     * Each owner leases at most one chunk, and references counts owners per chunk with no zero
     * entries kept. The acquired and released sets are computed, but this class only reads
     * affected.
     */
    static final class LeaseRegistry {

        private final Map<UUID, ChunkKey> owners = new HashMap<>();
        private final Map<ChunkKey, Integer> references = new HashMap<>();

        /**
         * Example: owner A moves from P (count 2) to Q (absent); P drops to 1, Q becomes 1, giving
         * acquired {Q}, released {} and affected {P, Q}. Re-targeting the same chunk returns noop.
         */
        synchronized LeaseChange replace(UUID owner, ChunkKey target) {
            ChunkKey previous = owners.get(owner);
            if (target.equals(previous)) {
                return LeaseChange.noop();
            }
            Set<ChunkKey> acquired = new HashSet<>();
            Set<ChunkKey> released = new HashSet<>();
            Set<ChunkKey> affected = new HashSet<>();
            if (previous != null) {
                decrement(previous, released);
                affected.add(previous);
            }
            owners.put(owner, target);
            if (references.merge(target, 1, Integer::sum) == 1) {
                acquired.add(target);
            }
            affected.add(target);
            return new LeaseChange(acquired, released, affected);
        }

        /**
         * Affected holds only the owner's previous chunk, whether or not its count reached zero.
         */
        synchronized LeaseChange release(UUID owner) {
            ChunkKey previous = owners.remove(owner);
            if (previous == null) {
                return LeaseChange.noop();
            }
            Set<ChunkKey> released = new HashSet<>();
            decrement(previous, released);
            return new LeaseChange(Set.of(), released, Set.of(previous));
        }

        /**
         * Returns every chunk that had references as both released and affected.
         */
        synchronized LeaseChange clear() {
            Set<ChunkKey> released = new HashSet<>(references.keySet());
            owners.clear();
            references.clear();
            return new LeaseChange(Set.of(), released, released);
        }

        /**
         * The chunks come from both owner leases and reference counts in that world, so the result
         * covers every chunk the registry held for it.
         */
        synchronized WorldRelease releaseWorld(UUID worldId) {
            Set<UUID> removedOwners = new HashSet<>();
            Set<ChunkKey> removedChunks = new HashSet<>();
            owners.entrySet().removeIf(entry -> {
                if (!entry.getValue().worldId().equals(worldId)) {
                    return false;
                }
                removedOwners.add(entry.getKey());
                removedChunks.add(entry.getValue());
                return true;
            });
            references.keySet().removeIf(chunk -> {
                if (!chunk.worldId().equals(worldId)) {
                    return false;
                }
                removedChunks.add(chunk);
                return true;
            });
            return new WorldRelease(Set.copyOf(removedOwners), Set.copyOf(removedChunks));
        }

        synchronized int referenceCount(ChunkKey chunk) {
            return references.getOrDefault(chunk, 0);
        }

        /**
         * A count reaching zero is removed from the map, so referenceCount reports it through its
         * default.
         */
        private void decrement(ChunkKey chunk, Set<ChunkKey> released) {
            int remaining = references.merge(chunk, -1, Integer::sum);
            if (remaining <= 0) {
                references.remove(chunk);
                released.add(chunk);
            }
        }

        record LeaseChange(Set<ChunkKey> acquired, Set<ChunkKey> released, Set<ChunkKey> affected) {

            static LeaseChange noop() {
                return new LeaseChange(Set.of(), Set.of(), Set.of());
            }

            /**
             * Replace and release always name at least one chunk when they change anything, so an
             * empty affected set means nothing changed.
             */
            boolean isNoop() {
                return this.affected.isEmpty();
            }
        }

        record WorldRelease(Set<UUID> owners, Set<ChunkKey> chunks) {
        }
    }
}
