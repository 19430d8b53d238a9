/*
 * Adds worlds that no configured group claims to a group in the config and returns whether the
 * config was modified. It acts only when exactly one of two general flags is set: per-world
 * grouping by namespace, or adding to the default group. Each world is given as a WorldIdentity
 * built from a Bukkit World, and problems are reported through the warning consumer rather than
 * thrown.
 */
package local.ndxf.plugin.worldsinv.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/** Applies optional automatic configuration for Worlds worlds that lack explicit group membership. */
public final class WorldAutoGroupManager {
    private WorldAutoGroupManager() {
    }

    public static boolean apply(FileConfiguration config, AddonConfig addonConfig,
                                Collection<WorldIdentity> worlds, Consumer<String> warning) {
        AddonConfig.GeneralOptions general = addonConfig.general();
        // Equal flags (both true or both false) leave no single target rule, so nothing is
        // changed.
        if (general.defaultGroupPerWorld() == general.autoAddToDefault()) return false;
        ConfigurationSection groups = config.getConfigurationSection("groups");
        Set<String> warnedNamespaces = new HashSet<>();
        boolean changed = false;
        for (WorldIdentity world : worlds) {
            // Null entries and worlds without a key are skipped, as are worlds the resolver
            // already maps to a group, so explicit membership always wins.
            if (world == null || world.key() == null || addonConfig.groupResolver().worldToGroup().containsKey(world.key())) continue;
            String targetName;
            if (general.defaultGroupPerWorld()) {
                String namespace = world.namespace();
                if (!GroupNamePolicy.isWritable(namespace) || DefaultStateGroup.NAME.equals(namespace)) {
                    // The set makes each rejected namespace warn only once. For example, a:x and
                    // a:y with namespace a rejected produce one warning. String.valueOf lets a
                    // null namespace be recorded too.
                    if (warnedNamespaces.add(String.valueOf(namespace))) {
                        warning.accept("自动分组已跳过世界 " + world.key()
                                + "：命名空间不符合组名策略或保留为 default。");
                    }
                    continue;
                }
                targetName = namespace;
            } else {
                targetName = DefaultStateGroup.NAME;
            }
            // The groups section is created lazily, so the config stays untouched when no world
            // qualifies.
            if (groups == null) groups = config.createSection("groups");
            changed |= addWorldToGroup(groups, targetName, world.key(), warning);
        }
        return changed;
    }

    /** The minimal world identity data needed for automatic grouping. */
    public record WorldIdentity(String key, String namespace) {
        public static WorldIdentity from(World world) {
            // The key string and the namespace come from the same NamespacedKey, for example
            // "minecraft:overworld" with namespace "minecraft".
            return new WorldIdentity(world.getKey().asString(), world.getKey().getNamespace());
        }
    }

    private static boolean addWorldToGroup(ConfigurationSection groups, String groupName, String worldKey,
                                           Consumer<String> warning) {
        ConfigurationSection group = groups.getConfigurationSection(groupName);
        if (group == null) {
            // A target name that is already set to a non-section value is warned about and left
            // unchanged instead of being overwritten.
            if (groups.isSet(groupName)) {
                warning.accept("自动分组已跳过世界 " + worldKey + "：目标组 " + groupName + " 不是配置组。");
                return false;
            }
            group = groups.createSection(groupName);
            group.set("worlds", List.of());
        }
        // The list is copied into a mutable list before appending, and a world key already present
        // is not added twice.
        List<String> worlds = new ArrayList<>(group.getStringList("worlds"));
        if (worlds.contains(worldKey)) return false;
        worlds.add(worldKey);
        group.set("worlds", worlds);
        return true;
    }
}
