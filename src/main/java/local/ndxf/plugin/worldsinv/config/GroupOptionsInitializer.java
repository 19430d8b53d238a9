/*
 * Fills in missing per-group keys in the groups configuration section without overwriting any
 * value that is already set. ensureAllGroups walks each direct child that is a section and calls
 * ensureGroup on it, combining the results so the caller learns whether anything was written and
 * needs saving. The overloads without a game mode use SURVIVAL as the server default.
 */
package local.ndxf.plugin.worldsinv.config;

import org.bukkit.GameMode;
import org.bukkit.configuration.ConfigurationSection;

public final class GroupOptionsInitializer {
    private GroupOptionsInitializer() {
    }

    public static boolean ensureAllGroups(ConfigurationSection groupsSection, AddonConfig.Options defaults) {
        return ensureAllGroups(groupsSection, defaults, GameMode.SURVIVAL);
    }

    public static boolean ensureAllGroups(ConfigurationSection groupsSection,
                                          AddonConfig.Options defaults,
                                          GameMode serverDefaultGameMode) {
        if (groupsSection == null) return false;

        boolean changed = false;
        for (String groupName : groupsSection.getKeys(false)) {
            ConfigurationSection groupSection = groupsSection.getConfigurationSection(groupName);
            // Keys whose value is not a section (for example a scalar) are skipped rather than
            // replaced.
            if (groupSection == null) continue;

            // The |= operator, unlike ||, does not short-circuit, so every group is still
            // processed after an earlier one reports a change.
            changed |= ensureGroup(groupSection, defaults, serverDefaultGameMode);
        }

        return changed;
    }

    public static boolean ensureGroup(ConfigurationSection groupSection, AddonConfig.Options defaults) {
        return ensureGroup(groupSection, defaults, GameMode.SURVIVAL);
    }

    public static boolean ensureGroup(ConfigurationSection groupSection,
                                      AddonConfig.Options defaults,
                                      GameMode serverDefaultGameMode) {
        boolean changed = false;

        // A null server default falls back to SURVIVAL, and the value is stored as the lowercase
        // enum name, so CREATIVE is written as "creative".
        changed |= setIfMissing(groupSection, "group_gamemode",
                (serverDefaultGameMode == null ? GameMode.SURVIVAL : serverDefaultGameMode).name().toLowerCase());
        changed |= setIfMissing(groupSection, "gamemode_override", false);

        ConfigurationSection optionsSection = groupSection.getConfigurationSection("options");
        if (optionsSection == null) {
            // If options holds a non-section value, it is left as is and the option defaults are
            // skipped. The group-level keys written above still count toward the result.
            if (groupSection.isSet("options")) {
                return changed;
            }
            optionsSection = groupSection.createSection("options");
        }

        // Each option's default comes from the supplied Options and is written only where that key
        // is absent.
        changed |= setIfMissing(optionsSection, "inventory", defaults.separateInventory());
        changed |= setIfMissing(optionsSection, "enderchest", defaults.separateEnderChest());
        changed |= setIfMissing(optionsSection, "health", defaults.separateHealth());
        changed |= setIfMissing(optionsSection, "hunger", defaults.separateHunger());
        changed |= setIfMissing(optionsSection, "experience", defaults.separateExperience());
        changed |= setIfMissing(optionsSection, "potion_effects", defaults.separatePotionEffects());
        changed |= setIfMissing(optionsSection, "gamemode", defaults.separateGamemode());
        changed |= setIfMissing(optionsSection, "respawn_location", defaults.separateRespawnLocation());

        return changed;
    }

    /**
     * Returns true only when it wrote a value, which is how each caller tracks whether the section
     * changed.
     */
    private static boolean setIfMissing(ConfigurationSection section, String path, Object value) {
        if (section.isSet(path)) return false;

        section.set(path, value);
        return true;
    }
}
