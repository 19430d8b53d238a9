// Stand-in for the Paper API: only the members worldsinv calls.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class PlayerPostRespawnEvent extends PlayerEvent {
    public PlayerPostRespawnEvent(Player player) {
        super(player);
    }
}
