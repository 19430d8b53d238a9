/*
 * Decides whether the current respawn binding may be cleared. It must be non-null and differ from
 * the persisted natural binding, and it must equal either the tracked or the persisted player
 * binding.
 */
package local.ndxf.plugin.worldsinv.listener;

import java.util.UUID;

final class RespawnBindingOwnership {
    private RespawnBindingOwnership() {
    }

    static boolean mayClear(BindingKey current, BindingKey trackedPlayer,
                            BindingKey persistedPlayer, BindingKey persistedNatural) {
        return current != null
                && !current.equals(persistedNatural)
                && (current.equals(trackedPlayer) || current.equals(persistedPlayer));
    }

    record BindingKey(UUID worldId, int x, int y, int z) {
    }
}
