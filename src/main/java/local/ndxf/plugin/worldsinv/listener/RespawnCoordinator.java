/*
 * Tracks per-player respawn state in concurrent maps: an active flag set by beginRespawn, a
 * pending target that expires 120 seconds after mark, and a correction slot guarded by a token.
 * Callers mark a pending target, take a token with beginCorrection, register the correction
 * teleport future under that token and release it with the same token. A new mark, clear, expiry
 * or finish drops the token, so an old holder then fails isCurrentCorrection. Replaced or dropped
 * teleport futures are cancelled without interruption.
 */
package local.ndxf.plugin.worldsinv.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import local.ndxf.plugin.worldsinv.config.WorldKey;

import org.bukkit.Location;

/**
 * 按玩家记录复活状态、待处理的复活目标以及纠偏令牌和纠偏传送。
 * 纠偏只在持有当前令牌时才能登记或释放传送。
 */
public final class RespawnCoordinator {
    private static final long PENDING_TIMEOUT_MILLIS = 120_000L;
    /**
     * Shared by all instances and starting at zero, so the first token handed out is 1 and a
     * returned 0 can mean no correction was started.
     */
    private static final AtomicLong NEXT_CORRECTION_TOKEN = new AtomicLong();

    private final Map<UUID, Boolean> activeRespawns = new ConcurrentHashMap<>();
    private final Map<UUID, PendingRespawn> pending = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> correcting = new ConcurrentHashMap<>();
    private final Map<UUID, Long> correctionTokens = new ConcurrentHashMap<>();
    private final Map<UUID, CompletableFuture<Boolean>> correctionTeleports = new ConcurrentHashMap<>();

    public void beginRespawn(UUID uuid) {
        activeRespawns.put(uuid, Boolean.TRUE);
    }

    public boolean isRespawnActive(UUID uuid) {
        // Reading pending may itself clear an expired entry, together with its correction state,
        // as a side effect.
        return activeRespawns.containsKey(uuid)
                || pending(uuid) != null
                || isCorrecting(uuid);
    }

    public void mark(UUID uuid, String respawnGroup, String scopeKey, Location target) {
        // A new mark supersedes any correction in flight: its teleport is cancelled here and its
        // token is removed below, so the old token can no longer register or release.
        cancelTeleport(uuid);
        pending.put(uuid, new PendingRespawn(
                respawnGroup,
                scopeKey,
                target.getWorld() != null ? WorldKey.of(target.getWorld()) : "",
                target.clone(),
                System.currentTimeMillis() + PENDING_TIMEOUT_MILLIS));
        correcting.remove(uuid);
        correctionTokens.remove(uuid);
    }

    public PendingRespawn pending(UUID uuid) {
        PendingRespawn current = pending.get(uuid);
        if (current == null) {
            return null;
        }
        // Expiry is checked lazily on read; an entry stays valid up to and including its expiry
        // millisecond.
        if (current.expiresAtMillis() >= System.currentTimeMillis()) {
            return current;
        }
        clear(uuid);
        return null;
    }

    public long beginCorrection(UUID uuid) {
        if (pending(uuid) == null) {
            return 0L;
        }
        // putIfAbsent lets only one caller start a correction per pending respawn; any later
        // caller gets 0 until release or clear.
        if (correcting.putIfAbsent(uuid, Boolean.TRUE) != null) {
            return 0L;
        }
        long token = NEXT_CORRECTION_TOKEN.incrementAndGet();
        correctionTokens.put(uuid, token);
        return token;
    }

    public boolean isCurrentCorrection(UUID uuid, long token) {
        return token != 0L
                && Long.valueOf(token).equals(correctionTokens.get(uuid))
                && correcting.containsKey(uuid);
    }

    public boolean isCorrecting(UUID uuid) {
        return correcting.containsKey(uuid);
    }

    public void releaseCorrection(UUID uuid, long token) {
        // A stale token does nothing here; the two-argument removes only delete entries that still
        // hold this token and flag.
        if (isCurrentCorrection(uuid, token)) {
            cancelTeleport(uuid);
            correctionTokens.remove(uuid, token);
            correcting.remove(uuid, Boolean.TRUE);
        }
    }

    public boolean registerTeleport(
            UUID uuid,
            long token,
            CompletableFuture<Boolean> teleport) {
        if (!isCurrentCorrection(uuid, token)) {
            // A future offered with a stale token is cancelled and not stored, so nothing tracks
            // it afterwards.
            teleport.cancel(false);
            return false;
        }
        CompletableFuture<Boolean> previous = correctionTeleports.put(uuid, teleport);
        if (previous != null) {
            previous.cancel(false);
        }
        return true;
    }

    /**
     * Leaves the active-respawn flag in place; only finish and clearAll remove it.
     */
    public void clear(UUID uuid) {
        cancelTeleport(uuid);
        pending.remove(uuid);
        correcting.remove(uuid);
        correctionTokens.remove(uuid);
    }

    public void finish(UUID uuid) {
        activeRespawns.remove(uuid);
        clear(uuid);
    }

    public void clearAll() {
        correctionTeleports.values().forEach(teleport -> teleport.cancel(false));
        correctionTeleports.clear();
        activeRespawns.clear();
        pending.clear();
        correcting.clear();
        correctionTokens.clear();
    }

    private void cancelTeleport(UUID uuid) {
        CompletableFuture<Boolean> teleport = correctionTeleports.remove(uuid);
        if (teleport != null) {
            teleport.cancel(false);
        }
    }

    public record PendingRespawn(
            String respawnGroup,
            String scopeKey,
            String targetWorldKey,
            Location target,
            long expiresAtMillis) {
    }
}
