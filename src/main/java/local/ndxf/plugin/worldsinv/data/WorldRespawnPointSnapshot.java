/*
 * Immutable world respawn point tied to a scope, with non-null scope and world key, that forPlayer
 * turns into a per-player RespawnLocationSnapshot of type WORLD.
 */
package local.ndxf.plugin.worldsinv.data;

import java.util.Objects;
import java.util.UUID;

public record WorldRespawnPointSnapshot(
        RespawnScopeKey scope,
        String worldKey,
        double x, double y, double z,
        float yaw, float pitch) {
    public WorldRespawnPointSnapshot {
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(worldKey, "worldKey");
    }

    RespawnLocationSnapshot forPlayer(UUID playerId) {
        return new RespawnLocationSnapshot(playerId, scope.group(), scope.namespace(),
                RespawnPointType.WORLD, worldKey, x, y, z, yaw, pitch, true);
    }
}
