package local.ndxf.plugin.worldsinv.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class AddonConfigTest {
    @Test
    void worldsAreIndexedOnceAndUnlistedWorldsBelongToTheDefaultGroup() throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString("""
                groups:
                  default:
                    worlds: [minecraft:overworld]
                  creative:
                    worlds: [creative:flat, minecraft:overworld, no-namespace]
                    group_gamemode: Creative
                    options:
                      inventory: false
                """);
        List<String> warnings = new ArrayList<>();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        AddonConfig config = AddonConfig.load(yaml, logger);

        assertEquals(Map.of("minecraft:overworld", "default", "creative:flat", "creative"), config.groupResolver().worldToGroup());
        assertEquals(2, warnings.size());
        assertEquals("default", config.groupResolver().groupForWorld("other:world"));
        assertEquals(List.of("creative:flat"), config.groupResolver().worldsForGroup("creative"));
        assertEquals(GameMode.CREATIVE, config.groupConfig("creative").groupGameMode());
        assertFalse(config.groupConfig("creative").options().separateInventory());
        assertTrue(config.groupConfig("creative").options().separateEnderChest());
        assertEquals(config.groupConfig("default"), config.groupConfig("missing"));
        assertFalse(config.general().gamemodeOverride());
    }

    @Test
    void groupOptionsInitializerCompletesOnlyMissingKeys() throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString("groups:\n  a:\n    gamemode_override: true\n    options:\n      health: false\n");
        assertTrue(GroupOptionsInitializer.ensureAllGroups(yaml.getConfigurationSection("groups"),
                AddonConfig.Options.DEFAULTS, GameMode.ADVENTURE));
        assertEquals("adventure", yaml.getString("groups.a.group_gamemode"));
        assertTrue(yaml.getBoolean("groups.a.gamemode_override"));
        assertFalse(yaml.getBoolean("groups.a.options.health"));
        assertTrue(yaml.getBoolean("groups.a.options.respawn_location"));
        assertFalse(GroupOptionsInitializer.ensureAllGroups(yaml.getConfigurationSection("groups"),
                AddonConfig.Options.DEFAULTS, GameMode.ADVENTURE));
    }

    @Test
    void groupNamesMustBeSafeAsYamlKeysAndFolders() {
        assertTrue(GroupNamePolicy.isWritable("default:minecraft:overworld"));
        for (String unsafe : new String[] {null, " ", "a.b", "a/b", "..", "a\\b", "a\u0000b"}) {
            assertFalse(GroupNamePolicy.isWritable(unsafe), String.valueOf(unsafe));
        }
    }

    @Test
    void gameModePolicyAndRouting() {
        assertTrue(GroupGameModePolicy.isGroupEntry(null, "a"));
        assertFalse(GroupGameModePolicy.isGroupEntry("a", "a"));
        assertFalse(GroupGameModePolicy.shouldOverride(false, true, false));
        assertFalse(GroupGameModePolicy.shouldOverride(true, true, true));
        assertEquals(new PlayerGroupRouting("default", "creative"), PlayerGroupRouting.resolve("creative", true));
        assertTrue(DefaultStateInitializationPolicy.shouldCaptureCurrent("creative", true));
        assertFalse(DefaultStateInitializationPolicy.shouldCaptureCurrent("creative", false));
    }
}
