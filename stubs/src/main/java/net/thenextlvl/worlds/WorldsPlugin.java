// Stand-in for Worlds: the plug-in named Worlds, holding the portal links made on the console.
package net.thenextlvl.worlds;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.PortalType;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public final class WorldsPlugin extends JavaPlugin implements WorldsAccess {
    private final Map<String, String> links = new ConcurrentHashMap<>();

    /** Links a world's portals of the given type to a target world (keys as strings). */
    public void link(World world, PortalType type, World target) {
        links.put(world.getKey().asString() + "|" + type, target.getKey().asString());
    }

    @Override
    public Optional<World> getPortalTarget(World world, PortalType type) {
        String target = links.get(world.getKey().asString() + "|" + type);
        return target == null ? Optional.empty()
                : Optional.ofNullable(Bukkit.getWorld(org.bukkit.NamespacedKey.fromString(target)));
    }
}
