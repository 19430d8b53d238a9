/*
 * Turns config.yml into an immutable AddonConfig in one pass: global switches under general, one
 * GroupConfig per section under groups, and a world-to-group index built from each group's worlds
 * list. World entries are canonicalized through WorldKey. Invalid entries, and worlds already
 * taken by an earlier group, are logged and dropped, so the first group in key order wins. Lookups
 * fall back to the default group named by DefaultStateGroup. Missing or unreadable values fall
 * back to SURVIVAL and to Options with every flag true.
 */
package local.ndxf.plugin.worldsinv.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.configuration.ConfigurationSection;

/** Immutable view of config.yml: global switches, groups and the world-to-group index. */
public record AddonConfig(GeneralOptions general, Map<String, GroupConfig> groups, GroupResolver groupResolver) {
    public static AddonConfig load(ConfigurationSection config, Logger logger) {
        GeneralOptions general = new GeneralOptions(
                config.getBoolean("general.default_group_per_world", false),
                config.getBoolean("general.auto_add_to_default", false),
                config.getBoolean("general.gamemode_override", false),
                config.getBoolean("general.preload_respawn_chunk_during_death_screen", true));
        // Insertion-ordered maps keep groups() and worldsForGroup in the order the keys came from
        // the file.
        Map<String, GroupConfig> groups = new LinkedHashMap<>();
        Map<String, String> worldToGroup = new LinkedHashMap<>();
        ConfigurationSection groupsSection = config.getConfigurationSection("groups");
        for (String name : groupsSection == null ? List.<String>of() : groupsSection.getKeys(false)) {
            ConfigurationSection section = groupsSection.getConfigurationSection(name);
            // A key under groups whose value is not a section is skipped entirely and is not
            // registered as a group.
            if (section == null) {
                continue;
            }
            for (String value : section.getStringList("worlds")) {
                String worldKey = WorldKey.canonicalize(value);
                if (worldKey == null) {
                    logger.warning("组 " + name + " 中的世界键无效，已忽略: " + value);
                } else if (worldToGroup.putIfAbsent(worldKey, name) != null) {
                    logger.warning("世界 " + worldKey + " 已属于组 " + worldToGroup.get(worldKey) + "，组 " + name + " 中的条目已忽略。");
                }
            }
            // A group with no valid worlds is still registered and can be looked up by name.
            groups.put(name, new GroupConfig(gameMode(section.getString("group_gamemode")),
                    section.getBoolean("gamemode_override", false), Options.read(section.getConfigurationSection("options"))));
        }
        // The resolver always uses DefaultStateGroup.NAME as its default, whether or not a section
        // with that name exists.
        return new AddonConfig(general, Collections.unmodifiableMap(groups),
                new GroupResolver(DefaultStateGroup.NAME, Collections.unmodifiableMap(worldToGroup)));
    }

    /** The group's settings; a group that is not configured gets the default group's, or the defaults. */
    public GroupConfig groupConfig(String group) {
        // Fallback order is the named group, then the default group's settings, then SURVIVAL with
        // all options on and no override.
        GroupConfig config = groups.get(group);
        if (config == null) {
            config = groups.get(groupResolver.defaultGroup());
        }
        return config != null ? config : new GroupConfig(GameMode.SURVIVAL, false, Options.DEFAULTS);
    }

    private static GameMode gameMode(String value) {
        try {
            // Case and surrounding spaces are ignored, so " creative " becomes CREATIVE; a missing
            // value or any non-GameMode name gives SURVIVAL.
            return value == null ? GameMode.SURVIVAL : GameMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return GameMode.SURVIVAL;
        }
    }

    public record GeneralOptions(boolean defaultGroupPerWorld, boolean autoAddToDefault, boolean gamemodeOverride,
                                 boolean preloadRespawnChunkDuringDeathScreen) {
    }

    public record GroupConfig(GameMode groupGameMode, boolean gamemodeOverride, Options options) {
    }

    public record Options(boolean separateInventory, boolean separateEnderChest, boolean separateHealth,
                          boolean separateHunger, boolean separateExperience, boolean separatePotionEffects,
                          boolean separateGamemode, boolean separateRespawnLocation) {
        /**
         * Every aspect is kept separate per group unless a group turns it off.
         */
        public static final Options DEFAULTS = new Options(true, true, true, true, true, true, true, true);

        /**
         * Each key that is absent keeps its default of true; a missing options section yields
         * DEFAULTS as a whole.
         */
        private static Options read(ConfigurationSection section) {
            if (section == null) {
                return DEFAULTS;
            }
            return new Options(
                    section.getBoolean("inventory", DEFAULTS.separateInventory()),
                    section.getBoolean("enderchest", DEFAULTS.separateEnderChest()),
                    section.getBoolean("health", DEFAULTS.separateHealth()),
                    section.getBoolean("hunger", DEFAULTS.separateHunger()),
                    section.getBoolean("experience", DEFAULTS.separateExperience()),
                    section.getBoolean("potion_effects", DEFAULTS.separatePotionEffects()),
                    section.getBoolean("gamemode", DEFAULTS.separateGamemode()),
                    section.getBoolean("respawn_location", DEFAULTS.separateRespawnLocation()));
        }
    }

    /** Maps canonical world keys to groups; a world no group lists belongs to the default group. */
    public record GroupResolver(String defaultGroup, Map<String, String> worldToGroup) {
        public String groupForWorld(String worldKey) {
            // A world that no group lists resolves to the default group.
            return worldToGroup.getOrDefault(worldKey, defaultGroup);
        }

        /**
         * Scans the whole index in insertion order and returns an empty list for a group that owns
         * no worlds.
         */
        public List<String> worldsForGroup(String group) {
            return worldToGroup.entrySet().stream()
                    .filter(entry -> entry.getValue().equals(group))
                    .map(Map.Entry::getKey)
                    .toList();
        }
    }
}
