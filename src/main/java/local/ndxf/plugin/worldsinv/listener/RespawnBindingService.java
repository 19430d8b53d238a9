/*
 * Keeps the player's native respawn binding consistent between writes made here and changes made
 * elsewhere. Each change bumps a per-player generation number. Async respawn-data loads capture
 * that number and drop their result once it has moved on, and every read or write of the binding
 * runs through the player's entity scheduler. Before each write, a ManagedBinding marker is
 * registered so that the change event it raises can be matched by consumeManagedChange.
 * playerBindings remembers a point the player set by command, which RespawnBindingOwnership weighs
 * before a clear. Clearing takes two steps: prepareNativePlayerPointClear builds a
 * PreparedNativeClear, and applyPreparedNativeClear rechecks it on the entity thread before
 * writing.
 */
package local.ndxf.plugin.worldsinv.listener;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import local.ndxf.plugin.worldsinv.WorldsInventories;
import local.ndxf.plugin.worldsinv.config.WorldKey;
import local.ndxf.plugin.worldsinv.data.PlayerStateStore;
import local.ndxf.plugin.worldsinv.data.RespawnPointType;
import local.ndxf.plugin.worldsinv.data.RespawnScopeKey;
import local.ndxf.plugin.worldsinv.data.RespawnScopePattern;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class RespawnBindingService {
    private final WorldsInventories plugin;

    /**
     * Delay before an unconsumed marker is dropped; at 20 ticks per second this is about one
     * second.
     */
    private static final long MANAGED_CHANGE_TIMEOUT_TICKS = 20L;

    // Respawn bindings set by this service, so the resulting change event can be recognised and ignored.
    private final Map<UUID, ManagedBinding> managedChanges = new ConcurrentHashMap<>();

    // Per-player counter bumped on every binding change; async work is dropped once it is stale.
    private final Map<UUID, Long> mutationGenerations = new ConcurrentHashMap<>();

    /**
     * Block-level key of the point the player last set by command; dropped whenever this service
     * writes the binding or an external change is seen.
     */
    private final Map<UUID, RespawnBindingOwnership.BindingKey> playerBindings = new ConcurrentHashMap<>();

    public RespawnBindingService(WorldsInventories plugin) {
        this.plugin = plugin;
    }

    /**
     * The two-argument remove only succeeds if the entry is still this exact marker, so a newer
     * marker stored in the meantime survives, and each marker is consumed at most once.
     */
    public boolean consumeManagedChange(UUID playerId, Location location) {
        ManagedBinding expected = this.managedChanges.get(playerId);
        return expected != null
                && expected.matches(location)
                && this.managedChanges.remove(playerId, expected);
    }

    /**
     * Removing the generation entry means the next nextGeneration call starts again at 1, and any
     * older generation is no longer current.
     */
    public void forget(UUID playerId) {
        this.managedChanges.remove(playerId);
        this.mutationGenerations.remove(playerId);
        this.playerBindings.remove(playerId);
    }

    /**
     * Invalidates any pending load or prepared clear, because their captured generation no longer
     * matches.
     */
    public void observeExternalChange(UUID playerId) {
        this.playerBindings.remove(playerId);
        this.nextGeneration(playerId);
    }

    /**
     * A null or world-less location means the command cleared the point, so nothing is recorded
     * for ownership.
     */
    public void observePlayerCommand(UUID playerId, Location location) {
        if (location == null || location.getWorld() == null) {
            this.playerBindings.remove(playerId);
        } else {
            this.playerBindings.put(playerId, bindingKey(location));
        }
        this.nextGeneration(playerId);
    }

    /**
     * Reapplies the stored BED point of the given scope once the async load finishes, unless
     * another change bumped the generation first; the retired callback forgets the player.
     */
    public void restoreNaturalAfterCommand(Player player, RespawnScopeKey scope) {
        UUID playerId = player.getUniqueId();
        long generation = this.nextGeneration(playerId);
        boolean accepted = this.plugin.stateStore().loadRespawnDataAsync(playerId, scope, data ->
                player.getScheduler().run(this.plugin, task -> {
                    if (!this.isCurrent(playerId, generation)) {
                        return;
                    }
                    PlayerStateStore.RespawnPoint natural = this.plugin.stateStore()
                            .resolveRespawnPoint(data, RespawnPointType.BED);
                    if (natural != null && natural.location() != null) {
                        this.applyOnEntityThread(player, natural.location(), natural.forced(), ignored -> {});
                    }
                }, () -> this.forget(playerId)));
        // A rejected load takes back only its own generation: with the counter moved from 4 to 5,
        // the entry is removed only if it still holds 5, and the next call starts at 1.
        if (!accepted) {
            this.mutationGenerations.remove(playerId, generation);
        }
    }

    /**
     * Always completes exactly once, either with an eligible prepared clear or with noop,
     * including when the entity scheduler retires the task.
     */
    public void prepareNativePlayerPointClear(
            Player player,
            RespawnScopePattern pattern,
            Consumer<PreparedNativeClear> completion
    ) {
        player.getScheduler().run(this.plugin, task -> {
            Location configured = NativeRespawnAccess.configuredLocation(
                    player,
                    exception -> this.plugin.getLogger().warning(
                            "Unable to read native spawnpoint for " + player.getUniqueId()
                            + ": " + exception.getMessage()
                    )
            );
            // An exact pattern skips the ownership check and resets to the world default with
            // forced set, and marks the player data for saving.
            if (pattern.isExact()) {
                RespawnScopeKey exactScope = new RespawnScopeKey(pattern.group(), pattern.namespace());
                Location worldDefault = this.plugin.worldRespawnPointService().defaultLocation(exactScope);
                // Without a world default there is nothing to reset to, so the clear is skipped.
                if (worldDefault == null) {
                    completion.accept(PreparedNativeClear.noop());
                    return;
                }
                UUID playerId = player.getUniqueId();
                completion.accept(new PreparedNativeClear(
                        playerId,
                        this.nextGeneration(playerId),
                        cloneLocation(configured),
                        worldDefault,
                        true,
                        true,
                        true
                ));
                return;
            }

            // A non-exact pattern only acts when the player's current binding lies in a world
            // whose scope the pattern matches.
            RespawnScopeKey configuredScope = this.scopeFor(configured);
            if (configuredScope == null || !pattern.matches(configuredScope)) {
                completion.accept(PreparedNativeClear.noop());
                return;
            }

            UUID playerId = player.getUniqueId();
            // configured is non-null here because scopeFor returned a scope; the clone fixes the
            // binding as it was before the load.
            Location expectedBinding = configured.clone();
            long generation = this.nextGeneration(playerId);
            boolean accepted = this.plugin.stateStore().loadRespawnDataAsync(
                    playerId,
                    configuredScope,
                    data -> player.getScheduler().run(this.plugin, entityTask -> {
                        Location currentBinding = NativeRespawnAccess.configuredLocation(
                                player,
                                ignored -> {}
                        );
                        // The load is async, so the binding is read again on the entity thread; a
                        // bumped generation or a moved binding means someone else changed it
                        // meanwhile.
                        if (!this.isCurrent(playerId, generation)
                                || !expectedBinding.equals(currentBinding)) {
                            completion.accept(PreparedNativeClear.noop());
                            return;
                        }
                        PlayerStateStore.RespawnPoint playerPoint = this.plugin.stateStore()
                                .resolveRespawnPoint(data, RespawnPointType.PLAYER);
                        PlayerStateStore.RespawnPoint natural = this.plugin.stateStore()
                                .resolveRespawnPoint(data, RespawnPointType.BED);
                        // Ownership decision from four block keys: the current binding, the
                        // command-set point, the stored PLAYER point and the stored BED point.
                        boolean mayClear = RespawnBindingOwnership.mayClear(
                                bindingKey(currentBinding),
                                this.playerBindings.get(playerId),
                                playerPoint == null ? null : bindingKey(playerPoint.location()),
                                natural == null ? null : bindingKey(natural.location())
                        );
                        if (!mayClear) {
                            completion.accept(PreparedNativeClear.noop());
                            return;
                        }
                        // With no stored BED point, restored is null, and applying it clears the
                        // native binding.
                        Location restored = natural == null ? null : natural.location();
                        boolean forced = natural != null && natural.forced();
                        completion.accept(new PreparedNativeClear(
                                playerId,
                                generation,
                                expectedBinding,
                                restored,
                                forced,
                                true,
                                false
                        ));
                    }, () -> completion.accept(PreparedNativeClear.noop()))
            );
            // If the store refuses the load, the callback never runs, so noop is delivered here
            // instead.
            if (!accepted) {
                this.mutationGenerations.remove(playerId, generation);
                completion.accept(PreparedNativeClear.noop());
            }
        }, () -> completion.accept(PreparedNativeClear.noop()));
    }

    public void applyPreparedNativeClear(
            Player player,
            PreparedNativeClear prepared,
            Consumer<Boolean> completion
    ) {
        // A noop result stops here with false and never touches the scheduler.
        if (!prepared.eligible()) {
            completion.accept(false);
            return;
        }
        player.getScheduler().run(this.plugin, task -> {
            Location currentBinding = NativeRespawnAccess.configuredLocation(
                    player,
                    ignored -> {}
            );
            // Rejects a clear prepared for another player, one overtaken by a newer generation, or
            // one whose binding moved since preparation.
            if (!prepared.playerId().equals(player.getUniqueId())
                    || !this.isCurrent(prepared.playerId(), prepared.generation())
                    || !Objects.equals(prepared.expectedBinding(), currentBinding)) {
                completion.accept(false);
                return;
            }
            this.applyOnEntityThread(player, prepared.restored(), prepared.forced(), changed -> {
                if (changed && prepared.persistPlayerData()) {
                    Location applied = NativeRespawnAccess.configuredLocation(
                            player,
                            ignored -> {}
                    );
                    // Compares by block key; when both are null, that counts as a match, so a
                    // clear to nothing can also be saved.
                    if (!Objects.equals(bindingKey(prepared.restored()), bindingKey(applied))) {
                        completion.accept(false);
                        return;
                    }
                    try {
                        // Writes the changed binding to the player's stored data; a failure is
                        // logged and reported as false.
                        player.saveData();
                        completion.accept(true);
                    } catch (RuntimeException exception) {
                        this.plugin.getLogger().warning(
                                "Unable to save native spawnpoint NBT for "
                                + player.getUniqueId() + ": " + exception.getMessage()
                        );
                        completion.accept(false);
                    }
                    return;
                }
                completion.accept(changed);
            });
        }, () -> completion.accept(false));
    }

    /**
     * The scope is the group resolved for the world plus the namespace of the world's key.
     */
    private RespawnScopeKey scopeFor(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        String group = this.plugin.addonConfig().groupResolver()
                .groupForWorld(WorldKey.of(location.getWorld()));
        return new RespawnScopeKey(group, location.getWorld().key().namespace());
    }

    /**
     * merge stores 1 when the entry is absent, otherwise adds 1, and returns the new value: 0 → 1,
     * then 1 → 2.
     */
    private long nextGeneration(UUID playerId) {
        return this.mutationGenerations.merge(playerId, 1L, Long::sum);
    }

    /**
     * A missing entry returns null, which never equals the boxed value, so work started before
     * forget is never current.
     */
    private boolean isCurrent(UUID playerId, long generation) {
        return Long.valueOf(generation).equals(this.mutationGenerations.get(playerId));
    }

    /**
     * Must run on the player's entity thread; it reports true when setRespawnLocation did not
     * throw, even if the binding was already equal.
     */
    private void applyOnEntityThread(Player player, Location location, boolean forced, Consumer<Boolean> completion) {
        UUID playerId = player.getUniqueId();
        this.playerBindings.remove(playerId);
        ManagedBinding managedBinding = ManagedBinding.capture(location);
        // The marker is stored before the write so the change event raised during
        // setRespawnLocation can match it.
        this.managedChanges.put(playerId, managedBinding);
        RuntimeException failure = null;
        try {
            player.setRespawnLocation(location, forced);
        } catch (RuntimeException exception) {
            this.managedChanges.remove(playerId, managedBinding);
            failure = exception;
        } finally {
            // Identity check: if the event already consumed this marker or a newer one replaced
            // it, no cleanup is scheduled.
            if (this.managedChanges.get(playerId) == managedBinding) {
                try {
                    player.getScheduler().runDelayed(
                            this.plugin,
                            task -> this.managedChanges.remove(playerId, managedBinding),
                            () -> this.managedChanges.remove(playerId, managedBinding),
                            MANAGED_CHANGE_TIMEOUT_TICKS
                    );
                } catch (RuntimeException exception) {
                    // Without a scheduled cleanup, the marker would linger and could wrongly
                    // swallow a later external change, so it is released immediately.
                    this.managedChanges.remove(playerId, managedBinding);
                    this.plugin.debugLog("延迟清理原版重生绑定标记失败，已立即释放: "
                            + exception.getMessage());
                }
            }
        }
        if (failure != null) {
            this.plugin.getLogger().warning(
                    "Unable to update native respawn binding for " + playerId + ": " + failure.getMessage()
            );
            completion.accept(false);
        } else {
            completion.accept(true);
        }
    }

    /**
     * cleared marks a write to a null or world-less location, which can only be matched by an
     * equally empty location.
     */
    private record ManagedBinding(RespawnBindingOwnership.BindingKey binding, boolean cleared) {
        private static ManagedBinding capture(Location location) {
            if (location == null || location.getWorld() == null) {
                return new ManagedBinding(null, true);
            }
            return new ManagedBinding(bindingKey(location), false);
        }

        private boolean matches(Location location) {
            if (this.cleared) {
                return location == null || location.getWorld() == null;
            }
            // binding is non-null whenever cleared is false, because capture only builds that case
            // from a location with a world.
            return this.binding.equals(bindingKey(location));
        }
    }

    public record PreparedNativeClear(
            UUID playerId,
            long generation,
            Location expectedBinding,
            Location restored,
            boolean forced,
            boolean eligible,
            boolean persistPlayerData
    ) {
        /**
         * eligible is false, so applyPreparedNativeClear completes with false without reading the
         * other fields.
         */
        private static PreparedNativeClear noop() {
            return new PreparedNativeClear(null, 0L, null, null, false, false, false);
        }
    }

    private static Location cloneLocation(Location location) {
        return location == null ? null : location.clone();
    }

    /**
     * Keys on world UID and block coordinates, which floor the position: x 10.7, y 64.0, z -3.2
     * becomes 10, 64, -4.
     */
    private static RespawnBindingOwnership.BindingKey bindingKey(Location location) {
        return location == null || location.getWorld() == null
                ? null
                : new RespawnBindingOwnership.BindingKey(
                location.getWorld().getUID(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ()
        );
    }
}
