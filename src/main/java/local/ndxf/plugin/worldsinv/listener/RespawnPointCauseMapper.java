/*
 * Translates a Paper spawn-set cause into the plugin's respawn point type by matching enum
 * constant names; null, or a name with no counterpart, yields null.
 */
package local.ndxf.plugin.worldsinv.listener;

import com.destroystokyo.paper.event.player.PlayerSetSpawnEvent;

import local.ndxf.plugin.worldsinv.data.RespawnPointPolicy;
import local.ndxf.plugin.worldsinv.data.RespawnPointType;

final class RespawnPointCauseMapper {
    private RespawnPointCauseMapper() {
    }

    static RespawnPointType typeFor(PlayerSetSpawnEvent.Cause cause) {
        if (cause == null) {
            return null;
        }
        try {
            return RespawnPointPolicy.typeFor(RespawnPointPolicy.Cause.valueOf(cause.name()));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
