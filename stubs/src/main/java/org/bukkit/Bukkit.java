// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

/** Static access to the one running server (set at start, reset at stop). */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }

    /** Set by the server at start, null again at stop. */
    public static void setServer(Server server) {
        // Unlike Bukkit, which throws once a server is set, this stub replaces the server at any
        // time, null included.
        Bukkit.server = server;
    }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static World getWorld(UUID uid) { return server.getWorld(uid); }
    public static World getWorld(NamespacedKey key) { return server.getWorld(key); }
    public static GameMode getDefaultGameMode() { return server.getDefaultGameMode(); }
    public static RegionScheduler getRegionScheduler() { return server.getRegionScheduler(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }
    public static boolean isOwnedByCurrentRegion(Location location) { return server.isOwnedByCurrentRegion(location); }
}
