/*
 * Keeps the snapshot store in step with player presence. Joining and changing world both re-track
 * the player, which recomputes the snapshot for the new world's group. Quitting drops the snapshot
 * and cancels the player's refresh task.
 */
package local.ndxf.plugin.worldsinv.placeholder;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlaceholderSnapshotListener implements Listener {
    private final PlaceholderSnapshotStore snapshots;

    public PlaceholderSnapshotListener(PlaceholderSnapshotStore snapshots) {
        this.snapshots = snapshots;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        snapshots.track(event.getPlayer());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        snapshots.track(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        snapshots.remove(event.getPlayer().getUniqueId());
    }
}
