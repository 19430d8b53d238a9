/*
 * Records a player's respawn point from Paper's PlayerSetSpawnEvent into the plugin's state store,
 * but only once the event is final and not cancelled. Each point is keyed by the player's UUID, a
 * scope made of the target world's group and its key namespace, and a type mapped from the cause.
 * RespawnBindingService swallows changes it made itself and is told about causes that have no
 * type. Groups that do not separate respawn locations are skipped, and quitting makes the service
 * forget the player.
 */
package local.ndxf.plugin.worldsinv.listener;

import com.destroystokyo.paper.event.player.PlayerSetSpawnEvent;

import java.util.UUID;

import local.ndxf.plugin.worldsinv.WorldsInventories;
import local.ndxf.plugin.worldsinv.config.WorldKey;
import local.ndxf.plugin.worldsinv.data.RespawnPointType;
import local.ndxf.plugin.worldsinv.data.RespawnScopeKey;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * 记录玩家设置的床、重生锚和 /spawnpoint 复活点，按复活点所在世界的组与命名空间分别保存。
 */
public final class RespawnPointListener implements Listener {
    private final WorldsInventories plugin;
    private final RespawnBindingService respawnBindingService;

    public RespawnPointListener(WorldsInventories plugin, RespawnBindingService respawnBindingService) {
        this.plugin = plugin;
        this.respawnBindingService = respawnBindingService;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSetSpawn(PlayerSetSpawnEvent event) {
        // A PLAYER_RESPAWN cause returns before the service is asked, so it is neither consumed
        // nor reported as external.
        if (event.getCause() == PlayerSetSpawnEvent.Cause.PLAYER_RESPAWN) {
            return;
        }
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        Location location = event.getLocation();
        if (respawnBindingService.consumeManagedChange(uuid, location)) {
            return;
        }
        RespawnPointType type = RespawnPointCauseMapper.typeFor(event.getCause());
        if (type == null) {
            respawnBindingService.observeExternalChange(uuid);
            return;
        }
        // With no location or no world on it, the player's current world picks the group and
        // namespace, while the null location is still passed on to be saved.
        World world = location == null || location.getWorld() == null ? player.getWorld() : location.getWorld();
        String group = plugin.addonConfig().groupResolver().groupForWorld(WorldKey.of(world));
        if (!plugin.addonConfig().groupConfig(group).options().separateRespawnLocation()) {
            return;
        }
        RespawnScopeKey scope = new RespawnScopeKey(group, world.key().namespace());
        plugin.stateStore().saveRespawnPoint(uuid, scope, type, location, event.isForced());
        plugin.debugLog("已记录玩家 " + player.getName() + " 在 " + scope.displayKey() + " 的复活点: " + type);
        // Only the command cause does this, after the point is already saved for the scope, so the
        // service restores the natural point while the recorded one stays stored.
        if (event.getCause() == PlayerSetSpawnEvent.Cause.COMMAND) {
            respawnBindingService.observePlayerCommand(uuid, location);
            respawnBindingService.restoreNaturalAfterCommand(player, scope);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        respawnBindingService.forget(event.getPlayer().getUniqueId());
    }
}
