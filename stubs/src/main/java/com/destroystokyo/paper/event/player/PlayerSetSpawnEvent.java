// Stand-in for the Paper API: only the members worldsinv calls.
package com.destroystokyo.paper.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class PlayerSetSpawnEvent extends PlayerEvent implements Cancellable {
    public enum Cause { BED, RESPAWN_ANCHOR, PLAYER_RESPAWN, COMMAND, PLUGIN, UNKNOWN }

    private final Cause cause;
    private Location location;
    private boolean forced;
    private boolean cancelled;

    public PlayerSetSpawnEvent(Player player, Cause cause, Location location, boolean forced) {
        super(player);
        this.cause = cause;
        this.location = location;
        this.forced = forced;
    }

    public Cause getCause() { return cause; }
    public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location; }
    public boolean isForced() { return forced; }
    public void setForced(boolean forced) { this.forced = forced; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
