/*
 * Writes a player's world respawn point into a YAML config under the snapshot's scope, in one of
 * two modes. ensure writes only when no usable point is stored, while overwrite replaces any
 * well-formed point. Both first look up the existing world slot through
 * RespawnScopeRecordSchema.findPoint. They stop with an invalid result when the lookup reports a
 * reason or the found section fails the structural check. Otherwise they write the snapshot
 * converted by forPlayer.
 */
package local.ndxf.plugin.worldsinv.data;

import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class WorldRespawnPointSchema {
    private WorldRespawnPointSchema() {
    }

    /**
     * Returns unchanged only when the existing point is well-formed and its
     * respawn_location.present flag is true. A missing point, or one with present false, is
     * written over.
     */
    static EnsureResult ensure(YamlConfiguration config, UUID playerId, WorldRespawnPointSnapshot point) {
        RespawnScopeRecordSchema.PointLookup existing = lookup(config, point);
        if (existing.invalidReason() != null) {
            return EnsureResult.invalid(existing.invalidReason());
        }
        if (existing.found()) {
            if (!RespawnScopeRecordSchema.isStructurallyValidPoint(existing.point(), "world")) {
                return EnsureResult.invalid("world point is malformed in " + point.scope().displayKey());
            }
            if (isPresent(existing.point())) {
                return EnsureResult.unchanged();
            }
        }
        RespawnScopeRecordSchema.write(config, point.forPlayer(playerId));
        return EnsureResult.written();
    }

    /**
     * Unlike ensure, this writes even when a present point already exists. Only a failed lookup or
     * a malformed existing section blocks the write.
     */
    static EnsureResult overwrite(YamlConfiguration config, UUID playerId, WorldRespawnPointSnapshot point) {
        RespawnScopeRecordSchema.PointLookup existing = lookup(config, point);
        if (existing.invalidReason() != null) {
            return EnsureResult.invalid(existing.invalidReason());
        }
        if (existing.found() && !RespawnScopeRecordSchema.isStructurallyValidPoint(
                existing.point(), "world")) {
            return EnsureResult.invalid("world point is malformed in " + point.scope().displayKey());
        }
        RespawnScopeRecordSchema.write(config, point.forPlayer(playerId));
        return EnsureResult.written();
    }

    private static RespawnScopeRecordSchema.PointLookup lookup(YamlConfiguration config,
                                                              WorldRespawnPointSnapshot point) {
        return RespawnScopeRecordSchema.findPoint(config, point.scope(), RespawnPointType.WORLD.storageSlot());
    }

    /**
     * Null-safe check combining the structural test with the stored present flag. A missing flag
     * reads as false.
     */
    private static boolean isPresent(ConfigurationSection point) {
        return point != null
                && RespawnScopeRecordSchema.isStructurallyValidPoint(point, RespawnPointType.WORLD.storageSlot())
                && point.getBoolean("respawn_location.present");
    }

    /**
     * A failed result always has changed false and carries a reason. Successful results carry a
     * null reason.
     */
    record EnsureResult(boolean successful, boolean changed, String invalidReason) {
        private static EnsureResult written() {
            return new EnsureResult(true, true, null);
        }

        private static EnsureResult unchanged() {
            return new EnsureResult(true, false, null);
        }

        private static EnsureResult invalid(String reason) {
            return new EnsureResult(false, false, reason);
        }
    }
}
