/*
 * Remembers, for each player, the block of the respawn location configured before a respawn. After
 * the respawn it checks whether the player came back at that block, and if so removes one charge
 * from a respawn anchor there. Block work runs on the region that owns the block through Paper's
 * region scheduler, with up to three attempts one tick apart. The outcome goes back on the
 * player's own scheduler. pendingTargets is shared across threads, and only the caller whose
 * remove(uuid, target) succeeds goes on to settle. The caller's completion and retirement
 * callbacks are wrapped so that at most one of them runs.
 */
package local.ndxf.plugin.worldsinv.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import local.ndxf.plugin.worldsinv.WorldsInventories;
import local.ndxf.plugin.worldsinv.config.WorldKey;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.entity.Player;

public final class RespawnAnchorChargeTracker {

    /**
     * A respawn position counts as plausible when x and z are each within 2 blocks of the anchor
     * block and y is within 2 blocks.
     */
    private static final int MAX_HORIZONTAL_RESPAWN_DISTANCE = 2;
    private static final int MAX_VERTICAL_RESPAWN_DISTANCE = 2;
    /**
     * Counts the first settlement too, so there is attempt 1 plus at most two retries, each
     * RETRY_DELAY_TICKS later.
     */
    private static final int MAX_SETTLEMENT_ATTEMPTS = 3;
    private static final long RETRY_DELAY_TICKS = 1L;

    private final WorldsInventories plugin;
    /**
     * Keyed by player UUID. An entry lasts until it is claimed, replaced by a later capture,
     * discarded or cleared.
     */
    private final Map<UUID, AnchorTarget> pendingTargets = new ConcurrentHashMap<>();

    public RespawnAnchorChargeTracker(WorldsInventories plugin) {
        this.plugin = plugin;
    }

    /**
     * A null location, or one without a world, removes any earlier target so a stale one is not
     * matched later.
     */
    public void capturePotentialTarget(UUID uuid, Location configuredRespawn) {
        AnchorTarget target = AnchorTarget.from(configuredRespawn);
        if (target == null) {
            pendingTargets.remove(uuid);
            return;
        }
        pendingTargets.put(uuid, target);
    }

    /**
     * Returns false when no target is pending, the configured respawn no longer names the captured
     * block, the player is too far from it, or another caller claimed it first. Once it returns
     * true, the result is delivered through completion or retiredCompletion, never both.
     */
    public boolean completeIfRespawnedAtTarget(Player player, Consumer<AnchorUseOutcome> completion,
                                               Runnable retiredCompletion) {
        UUID uuid = player.getUniqueId();
        AnchorTarget target = pendingTargets.get(uuid);
        if (target == null) {
            return false;
        }
        Location configuredRespawn = NativeRespawnAccess.configuredLocation(player,
                exception -> plugin.debugLog("读取重生锚原始复活点失败: " + exception.getMessage()));
        // Both checks are needed. For example, with an anchor at (10,64,10), a player at (12,66,9)
        // passes, while a player at (13,64,10) fails on x.
        if (!target.matchesBlock(configuredRespawn)
                || !target.isPlausibleRespawnPosition(player.getLocation())) {
            // The two-argument remove drops the entry only if it is still this target, so a newer
            // capture made in the meantime survives.
            pendingTargets.remove(uuid, target);
            return false;
        }
        // Between the get and this point another thread may have claimed or replaced the target;
        // only the caller whose removal succeeds settles it.
        if (!pendingTargets.remove(uuid, target)) {
            return false;
        }
        // Only one of completion or retirement may ever fire.
        AtomicBoolean completed = new AtomicBoolean();
        Consumer<AnchorUseOutcome> completeOnce = outcome -> {
            if (completed.compareAndSet(false, true)) {
                completion.accept(outcome);
            }
        };
        Runnable retireOnce = () -> {
            if (completed.compareAndSet(false, true)) {
                retiredCompletion.run();
            }
        };
        Location anchorLocation = target.resolveLocation();
        // The world could not be found by UUID or key, so FAILED is reported directly on the
        // current thread rather than through the player scheduler.
        if (anchorLocation == null) {
            completeOnce.accept(AnchorUseOutcome.FAILED);
            return true;
        }
        // Already on the region that owns the block, so the first attempt runs right away.
        if (Bukkit.isOwnedByCurrentRegion(anchorLocation)) {
            settleOnAnchorRegion(player, uuid, anchorLocation, completeOnce, retireOnce, 1);
            return true;
        }
        try {
            Bukkit.getRegionScheduler().execute(plugin, anchorLocation,
                    () -> settleOnAnchorRegion(player, uuid, anchorLocation, completeOnce, retireOnce, 1));
        } catch (RuntimeException exception) {
            plugin.debugLog("重生锚充能结算调度失败: " + exception.getMessage());
            // Falls back to a delayed attempt that still counts as attempt 1, so the limit of
            // three attempts holds on this path too.
            scheduleRegionRetry(player, uuid, anchorLocation, completeOnce, retireOnce, 1);
        }
        return true;
    }

    public void discard(UUID uuid) {
        pendingTargets.remove(uuid);
    }

    public void clear() {
        pendingTargets.clear();
    }

    /**
     * Any outcome other than FAILED is final, including DEPLETED and NOT_ANCHOR. FAILED is retried
     * until attempt reaches MAX_SETTLEMENT_ATTEMPTS.
     */
    private void settleOnAnchorRegion(Player player, UUID playerId, Location anchorLocation,
                                      Consumer<AnchorUseOutcome> completion, Runnable retiredCompletion,
                                      int attempt) {
        AnchorUseOutcome outcome = consumeSafely(anchorLocation);
        if (outcome != AnchorUseOutcome.FAILED) {
            completeOnPlayer(player, completion, retiredCompletion, outcome);
            return;
        }
        if (attempt >= MAX_SETTLEMENT_ATTEMPTS) {
            completeAfterRetryFailure(player, playerId, anchorLocation, completion, retiredCompletion);
            return;
        }
        scheduleRegionRetry(player, playerId, anchorLocation, completion, retiredCompletion, attempt + 1);
    }

    private void scheduleRegionRetry(Player player, UUID playerId, Location anchorLocation,
                                     Consumer<AnchorUseOutcome> completion, Runnable retiredCompletion,
                                     int attempt) {
        try {
            // A null task means nothing was scheduled, which is treated like a thrown exception:
            // settlement ends as FAILED.
            if (Bukkit.getRegionScheduler().runDelayed(plugin, anchorLocation,
                    task -> settleOnAnchorRegion(player, playerId, anchorLocation, completion, retiredCompletion, attempt),
                    RETRY_DELAY_TICKS) == null) {
                completeAfterRetryFailure(player, playerId, anchorLocation, completion, retiredCompletion);
            }
        } catch (RuntimeException exception) {
            plugin.debugLog("重生锚充能重试调度失败: " + exception.getMessage());
            completeAfterRetryFailure(player, playerId, anchorLocation, completion, retiredCompletion);
        }
    }

    /**
     * Logs a warning with the player id, world key and block coordinates, then reports FAILED to
     * the player.
     */
    private void completeAfterRetryFailure(Player player, UUID playerId, Location anchorLocation,
                                           Consumer<AnchorUseOutcome> completion,
                                           Runnable retiredCompletion) {
        plugin.getLogger().warning("重生锚充能结算连续失败: 玩家=" + playerId
                + " 世界=" + WorldKey.of(anchorLocation.getWorld())
                + " 坐标=" + anchorLocation.getBlockX() + ","
                + anchorLocation.getBlockY() + "," + anchorLocation.getBlockZ());
        completeOnPlayer(player, completion, retiredCompletion, AnchorUseOutcome.FAILED);
    }

    private AnchorUseOutcome consumeSafely(Location anchorLocation) {
        try {
            return consumeAt(anchorLocation);
        } catch (RuntimeException exception) {
            plugin.debugLog("重生锚充能结算失败: " + exception.getMessage());
            return AnchorUseOutcome.FAILED;
        }
    }

    /**
     * retiredCompletion is passed as the retired callback, so it runs if the player's scheduler
     * cannot run the task. It also runs here when scheduling returns null or throws.
     */
    private void completeOnPlayer(Player player, Consumer<AnchorUseOutcome> completion,
                                  Runnable retiredCompletion, AnchorUseOutcome outcome) {
        try {
            if (player.getScheduler().run(plugin, task -> completion.accept(outcome), retiredCompletion) == null) {
                retiredCompletion.run();
            }
        } catch (RuntimeException exception) {
            plugin.debugLog("重生锚充能回调调度失败: " + exception.getMessage());
            retiredCompletion.run();
        }
    }

    /**
     * The block is written back only when a charge was actually taken, with physics applied, since
     * consumeAnchorData changed the fetched data.
     */
    private AnchorUseOutcome consumeAt(Location anchorLocation) {
        Block block = anchorLocation.getBlock();
        BlockData blockData = block.getBlockData();
        AnchorUseOutcome outcome = consumeAnchorData(blockData);
        if (outcome != AnchorUseOutcome.CONSUMED) {
            return outcome;
        }
        block.setBlockData(blockData, true);
        // The cast holds because CONSUMED is only returned for RespawnAnchor data.
        RespawnAnchor anchor = (RespawnAnchor) blockData;
        plugin.debugLog("已消耗重生锚充能: 世界=" + WorldKey.of(anchorLocation.getWorld())
                + " 坐标=" + anchorLocation.getBlockX() + ","
                + anchorLocation.getBlockY() + "," + anchorLocation.getBlockZ()
                + " 剩余=" + anchor.getCharges());
        return outcome;
    }

    /**
     * Changes the given data in place. For example, 3 charges become 2 and the result is CONSUMED.
     * With 0 charges the result is DEPLETED and the data is untouched. Other blocks give
     * NOT_ANCHOR.
     */
    static AnchorUseOutcome consumeAnchorData(BlockData blockData) {
        if (blockData instanceof RespawnAnchor anchor) {
            int charges = anchor.getCharges();
            if (charges <= 0) {
                return AnchorUseOutcome.DEPLETED;
            }
            anchor.setCharges(charges - 1);
            return AnchorUseOutcome.CONSUMED;
        }
        return AnchorUseOutcome.NOT_ANCHOR;
    }

    public enum AnchorUseOutcome {
        CONSUMED,
        DEPLETED,
        NOT_ANCHOR,
        FAILED
    }

    /**
     * Holds both the world UUID and the world key, so the world can still be found by key if the
     * UUID no longer resolves.
     */
    record AnchorTarget(UUID worldId, String worldKey, int x, int y, int z) {

        static AnchorTarget from(Location location) {
            World world = location == null ? null : location.getWorld();
            if (world == null) {
                return null;
            }
            return new AnchorTarget(world.getUID(), WorldKey.of(world),
                    location.getBlockX(), location.getBlockY(), location.getBlockZ());
        }

        boolean matchesBlock(Location location) {
            return sameWorld(location)
                    && location.getBlockX() == x
                    && location.getBlockY() == y
                    && location.getBlockZ() == z;
        }

        /**
         * The long casts keep the subtraction from overflowing at extreme int coordinates.
         */
        boolean isPlausibleRespawnPosition(Location location) {
            return sameWorld(location)
                    && Math.abs((long) location.getBlockX() - x) <= MAX_HORIZONTAL_RESPAWN_DISTANCE
                    && Math.abs((long) location.getBlockY() - y) <= MAX_VERTICAL_RESPAWN_DISTANCE
                    && Math.abs((long) location.getBlockZ() - z) <= MAX_HORIZONTAL_RESPAWN_DISTANCE;
        }

        /**
         * Looks up the world by UUID first, then by key. Returns null if neither finds a world,
         * and otherwise a location at the block's integer coordinates.
         */
        Location resolveLocation() {
            World world = Bukkit.getWorld(worldId);
            if (world == null) {
                world = WorldKey.resolve(worldKey);
            }
            return world == null ? null : new Location(world, x, y, z);
        }

        /**
         * Worlds are compared by UID only, and a null location or world never matches.
         */
        private boolean sameWorld(Location location) {
            World world = location == null ? null : location.getWorld();
            return world != null && worldId.equals(world.getUID());
        }
    }
}
