/*
 * Resolves a world's respawn scope: a key of its group and namespace, plus a primary overworld
 * whose spawn serves as the fallback location. Group names come from the addon config's group
 * resolver. A NORMAL world is its own primary; other environments ask the Worlds plugin for their
 * portal target when it is installed, and otherwise, or when that lookup fails or gives an
 * unsuitable world, take the first loaded NORMAL world with the same namespace and group. When no
 * primary is found the world itself is used, and returned spawn locations are centred on their
 * block.
 */
package local.ndxf.plugin.worldsinv.listener;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import local.ndxf.plugin.worldsinv.WorldsInventories;
import local.ndxf.plugin.worldsinv.config.WorldKey;
import local.ndxf.plugin.worldsinv.data.RespawnScopeKey;

import net.thenextlvl.worlds.WorldsAccess;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.PortalType;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * 把世界映射为复活作用域。普通世界即为自身的主世界；下界和末地通过 Worlds
 * 插件的传送门目标，或同命名空间、同分组的首个普通世界确定主世界。
 */
public final class RespawnScopeResolver {
    private final WorldsInventories plugin;

    public RespawnScopeResolver(WorldsInventories plugin) {
        this.plugin = plugin;
    }

    public RespawnScope scopeFor(World world) {
        String group = plugin.addonConfig().groupResolver().groupForWorld(WorldKey.of(world));
        return scopeFor(group, world);
    }

    /**
     * The key uses the given world's namespace even when the primary is another world; only
     * worldKey and world describe the primary.
     */
    public RespawnScope scopeFor(String group, World world) {
        String namespace = world.key().namespace();
        World primary = primaryWorldInDimensionGroup(group, world).orElse(world);
        return new RespawnScope(
                new RespawnScopeKey(group, namespace),
                WorldKey.of(primary),
                primary);
    }

    public Location fallbackFor(World deathWorld) {
        return centeredSpawn(scopeFor(deathWorld).world());
    }

    /**
     * Either world being null gives false.
     */
    public boolean sameScope(World first, World second) {
        return first != null
                && second != null
                && scopeFor(first).key().equals(scopeFor(second).key());
    }

    /**
     * Searches loaded worlds in the key's namespace and group, resolves each to its primary, and
     * returns the centred spawn of the first; null when no such world is loaded.
     */
    public Location defaultLocation(RespawnScopeKey scope) {
        return Bukkit.getWorlds().stream()
                .filter(world -> scope.namespace().equals(world.key().namespace()))
                .filter(world -> scope.group().equals(groupFor(world)))
                .map(world -> scopeFor(scope.group(), world))
                .filter(resolved -> scope.equals(resolved.key()))
                .map(RespawnScope::world)
                .distinct()
                .map(this::centeredSpawn)
                .findFirst()
                .orElse(null);
    }

    /**
     * 返回该世界所在作用域主世界的居中出生点。
     */
    public Location centeredSpawnFor(String group, World world) {
        return centeredSpawn(scopeFor(group, world).world());
    }

    private Optional<World> primaryWorldInDimensionGroup(String group, World world) {
        if (world.getEnvironment() == World.Environment.NORMAL) {
            return Optional.of(world);
        }
        Plugin worldsPlugin = Bukkit.getPluginManager().getPlugin("Worlds");
        // Without the Worlds plugin, or when it does not implement WorldsAccess, the namespace
        // search is used directly.
        if (worldsPlugin instanceof WorldsAccess worlds) {
            PortalType type = switch (world.getEnvironment()) {
                case NETHER -> PortalType.NETHER;
                case THE_END -> PortalType.ENDER;
                default -> null;
            };
            // Environments other than NETHER and THE_END have no portal type and go straight to
            // the namespace search.
            if (type == null) {
                return primaryWorldInNamespace(group, world);
            }
            try {
                return selectPrimaryWorld(
                        world,
                        worlds.getPortalTarget(world, type),
                        Bukkit.getWorlds(),
                        candidate -> group.equals(groupFor(candidate)));
            } catch (RuntimeException | LinkageError exception) {
                plugin.debugLog("读取世界 " + WorldKey.of(world) + " 同维度组主世界失败: "
                        + exception.getMessage());
                return primaryWorldInNamespace(group, world);
            }
        }
        return primaryWorldInNamespace(group, world);
    }

    /**
     * Accepts candidate worlds of any group.
     */
    static Optional<World> selectPrimaryWorld(
            World source,
            Optional<World> portalTarget,
            Iterable<World> loadedWorlds) {
        return selectPrimaryWorld(source, portalTarget, loadedWorlds, ignored -> true);
    }

    /**
     * The portal target is kept only if it is a NORMAL world in the source's namespace that passes
     * allowed; otherwise the first such world in loadedWorlds order is taken. Example: a nether
     * whose portal leads to another namespace's overworld resolves to the first NORMAL world of
     * its own namespace.
     */
    static Optional<World> selectPrimaryWorld(
            World source,
            Optional<World> portalTarget,
            Iterable<World> loadedWorlds,
            Predicate<World> allowed) {
        if (source.getEnvironment() == World.Environment.NORMAL) {
            return Optional.of(source);
        }
        return portalTarget
                .filter(candidate -> candidate.getEnvironment() == World.Environment.NORMAL)
                .filter(candidate -> source.key().namespace().equals(candidate.key().namespace()))
                .filter(allowed)
                .or(() -> firstNormalWorldInNamespace(source, loadedWorlds, allowed));
    }

    private Optional<World> primaryWorldInNamespace(String group, World world) {
        return firstNormalWorldInNamespace(
                world,
                Bukkit.getWorlds(),
                candidate -> group.equals(groupFor(candidate)));
    }

    private static Optional<World> firstNormalWorldInNamespace(World source, Iterable<World> loadedWorlds) {
        return firstNormalWorldInNamespace(source, loadedWorlds, ignored -> true);
    }

    private static Optional<World> firstNormalWorldInNamespace(
            World source,
            Iterable<World> loadedWorlds,
            Predicate<World> allowed) {
        String namespace = source.key().namespace();
        return StreamSupport.stream(loadedWorlds.spliterator(), false)
                .filter(candidate -> candidate.getEnvironment() == World.Environment.NORMAL)
                .filter(candidate -> namespace.equals(candidate.key().namespace()))
                .filter(allowed)
                .findFirst();
    }

    private String groupFor(World world) {
        return plugin.addonConfig().groupResolver().groupForWorld(WorldKey.of(world));
    }

    /**
     * X and Z move to the block centre while Y, yaw and pitch are kept; a spawn in block X 10
     * becomes 10.5, and in block X -3 becomes -2.5.
     */
    private Location centeredSpawn(World world) {
        Location spawn = world.getSpawnLocation();
        return new Location(
                world,
                spawn.getBlockX() + 0.5D,
                spawn.getY(),
                spawn.getBlockZ() + 0.5D,
                spawn.getYaw(),
                spawn.getPitch());
    }

    public record RespawnScope(RespawnScopeKey key, String worldKey, World world) {
    }
}
