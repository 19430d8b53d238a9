/*
 * Reads a player's configured respawn location with getRespawnLocation(false). Any runtime
 * exception is passed to the handler and turned into a null result, so callers treat a failed read
 * like an unset location.
 */
package local.ndxf.plugin.worldsinv.listener;

import java.util.Objects;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Player;

final class NativeRespawnAccess {
    private NativeRespawnAccess() {
    }

    static Location configuredLocation(Player player, Consumer<RuntimeException> failureHandler) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(failureHandler, "failureHandler");
        try {
            return player.getRespawnLocation(false);
        } catch (RuntimeException exception) {
            failureHandler.accept(exception);
            return null;
        }
    }
}
