// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    List<World> getWorlds();

    World getWorld(String name);

    World getWorld(UUID uid);

    World getWorld(NamespacedKey key);

    GameMode getDefaultGameMode();

    File getWorldContainer();

    ConsoleCommandSender getConsoleSender();

    RegionScheduler getRegionScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    boolean isPrimaryThread();

    /**
     * The location is ignored: only the server thread counts, unlike Folia, which checks the
     * location's region.
     */
    default boolean isOwnedByCurrentRegion(Location location) {
        return isPrimaryThread();
    }
}
