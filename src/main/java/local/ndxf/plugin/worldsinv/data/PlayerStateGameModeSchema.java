/*
 * Reads and writes a player's stored game mode. It is kept under 'gamemode' at the group level,
 * but a copy may also sit in the survival and creative sections under 'states'. read prefers the
 * group-level value and reports whether it was found, missing or unparseable. write and clear
 * first strip the nested copies, so only the group-level key remains.
 */
package local.ndxf.plugin.worldsinv.data;

import java.util.List;
import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.configuration.ConfigurationSection;

final class PlayerStateGameModeSchema {
    private static final String KEY = "gamemode";

    private PlayerStateGameModeSchema() {
    }

    /**
     * The group section wins. Profiles are then checked in the given order, and the first one that
     * contains the key decides, even if its value is invalid.
     */
    static ReadResult read(ConfigurationSection group, ConfigurationSection... profiles) {
        if (group != null && group.contains(KEY)) {
            return parse(group.getString(KEY));
        }
        for (ConfigurationSection profile : profiles) {
            if (profile != null && profile.contains(KEY)) {
                return parse(profile.getString(KEY));
            }
        }
        return new ReadResult(Status.MISSING, null);
    }

    static void write(ConfigurationSection group, GameMode gameMode) {
        clearNested(group);
        group.set(KEY, gameMode.name());
    }

    static void clear(ConfigurationSection group) {
        clearNested(group);
        group.set(KEY, null);
    }

    /**
     * Touches only the survival and creative sections under 'states'.
     */
    static void clearNested(ConfigurationSection group) {
        ConfigurationSection profiles = group.getConfigurationSection("states");
        if (profiles == null) {
            return;
        }
        for (String key : List.of(PlayerStateProfile.SURVIVAL.storageKey(),
                PlayerStateProfile.CREATIVE.storageKey())) {
            ConfigurationSection profile = profiles.getConfigurationSection(key);
            if (profile != null) {
                profile.set(KEY, null);
            }
        }
    }

    /**
     * Case-insensitive: 'creative' gives CREATIVE, while an unknown name such as 'hardcore' or a
     * null value gives INVALID.
     */
    private static ReadResult parse(String rawValue) {
        if (rawValue == null) {
            return new ReadResult(Status.INVALID, null);
        }
        try {
            return new ReadResult(Status.FOUND,
                    GameMode.valueOf(rawValue.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException invalid) {
            return new ReadResult(Status.INVALID, null);
        }
    }

    enum Status {
        FOUND,
        MISSING,
        INVALID
    }

    record ReadResult(Status status, GameMode gameMode) {
    }
}
