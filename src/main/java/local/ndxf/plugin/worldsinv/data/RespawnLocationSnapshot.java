/*
 * Value record for one stored respawn point, identified by player, group, namespace and the type's
 * storage slot. capture builds one from a Location. A missing location or world gives a null world
 * key and zeroed coordinates, which is how a cleared point is stored. scope() and key() derive the
 * lookup keys used by the cache and the mutation tracker.
 */
package local.ndxf.plugin.worldsinv.data;

import java.util.Objects;
import java.util.UUID;

import local.ndxf.plugin.worldsinv.config.WorldKey;

import org.bukkit.Location;

/** Immutable respawn point of one player in one scope slot; a null world key is a cleared point. */
public record RespawnLocationSnapshot(
        UUID playerId,
        String group,
        String namespace,
        RespawnPointType type,
        String worldKey,
        double x, double y, double z,
        float yaw, float pitch,
        boolean forced) {
    /**
     * Only the player and the type are mandatory; group, namespace and world key may be null.
     */
    public RespawnLocationSnapshot {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(type, "type");
    }

    static RespawnLocationSnapshot capture(UUID playerId, RespawnScopeKey scope, RespawnPointType type,
            Location location, boolean forced) {
        if (location == null || location.getWorld() == null) {
            return new RespawnLocationSnapshot(playerId, scope.group(), scope.namespace(), type,
                    null, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, forced);
        }
        return new RespawnLocationSnapshot(playerId, scope.group(), scope.namespace(), type,
                WorldKey.of(location.getWorld()), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch(), forced);
    }

    public RespawnScopeKey scope() {
        return new RespawnScopeKey(group, namespace);
    }

    public RespawnKey key() {
        // Point types that share a storage slot produce equal keys, so they overwrite each other's
        // versions and records.
        return new RespawnKey(playerId, group, namespace, type.storageSlot());
    }

    public record RespawnKey(UUID playerId, String group, String namespace, String slot) {
    }
}
