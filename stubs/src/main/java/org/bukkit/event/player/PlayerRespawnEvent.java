// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    private Location respawnLocation;
    private final boolean bedSpawn;
    private final boolean anchorSpawn;
    private final boolean missingRespawnBlock;

    public PlayerRespawnEvent(Player player, Location respawnLocation, boolean bedSpawn, boolean anchorSpawn,
                              boolean missingRespawnBlock) {
        super(player);
        this.respawnLocation = respawnLocation;
        this.bedSpawn = bedSpawn;
        this.anchorSpawn = anchorSpawn;
        this.missingRespawnBlock = missingRespawnBlock;
    }

    public Location getRespawnLocation() { return respawnLocation; }
    public boolean isBedSpawn() { return bedSpawn; }
    public boolean isAnchorSpawn() { return anchorSpawn; }
    public boolean isMissingRespawnBlock() { return missingRespawnBlock; }

    public void setRespawnLocation(Location respawnLocation) {
        // A null world gets this same message here; Bukkit reports "Respawn world can not be null"
        // for it.
        if (respawnLocation == null || respawnLocation.getWorld() == null) throw new IllegalArgumentException("Respawn location can not be null");
        this.respawnLocation = respawnLocation;
    }
}
