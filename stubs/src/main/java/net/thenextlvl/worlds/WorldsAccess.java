// Stand-in for Worlds: only the members worldsinv calls.
package net.thenextlvl.worlds;

import java.util.Optional;

import org.bukkit.PortalType;
import org.bukkit.World;

public interface WorldsAccess {
    Optional<World> getPortalTarget(World world, PortalType type);
}
