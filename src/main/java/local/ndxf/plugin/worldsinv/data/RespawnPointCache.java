/*
 * Caches respawn points per player, scope and slot. Types are mapped to slots through
 * RespawnPointPolicy, so types sharing a slot replace each other. A CachedPoint with present false
 * records a slot known to be empty, which differs from get returning null, meaning nothing is
 * cached. Locations are cloned on the way in and on the way out, so callers cannot alter cached
 * points.
 */
package local.ndxf.plugin.worldsinv.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

/** In-memory respawn points per player, scope and slot, read on the death path without file access. */
final class RespawnPointCache {
    private final Map<Key, CachedPoint> points = new ConcurrentHashMap<>();

    CachedPoint get(UUID playerId, RespawnScopeKey scope, RespawnPointType type) {
        return points.get(new Key(playerId, scope, RespawnPointPolicy.slotFor(type)));
    }

    void put(UUID playerId, RespawnScopeKey scope, RespawnPointType type, Location location, boolean forced) {
        put(playerId, scope, RespawnPointPolicy.slotFor(type), type, location, forced);
    }

    void put(UUID playerId, RespawnScopeKey scope, RespawnPointPolicy.Slot slot, RespawnPointType type,
            Location location, boolean forced) {
        boolean present = location != null && location.getWorld() != null;
        points.put(new Key(playerId, scope, slot),
                new CachedPoint(present, type, present ? location.clone() : null, forced));
    }

    void markEmpty(UUID playerId, RespawnScopeKey scope, RespawnPointPolicy.Slot slot) {
        // Records the slot as known-empty rather than removing it, so a lookup can tell cleared
        // from not yet cached.
        points.put(new Key(playerId, scope, slot), new CachedPoint(false, null, null, false));
    }

    void forget(UUID playerId) {
        points.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    void forgetWorld(UUID worldId) {
        // Only present points carry a world; entries whose location lies in the given world are
        // removed, and empty markers are kept.
        points.values().removeIf(point -> point.present() && worldId.equals(point.location().getWorld().getUID()));
    }

    void clear() {
        points.clear();
    }

    record CachedPoint(boolean present, RespawnPointType type, Location location, boolean forced) {
        @Override
        public Location location() {
            return location == null ? null : location.clone();
        }
    }

    private record Key(UUID playerId, RespawnScopeKey scope, RespawnPointPolicy.Slot slot) {
    }
}
