/*
 * Checks plugin start and stop. A fresh start writes and completes its default config and saves
 * online players when the server stops. A start without Worlds, or beside a legacy data folder, is
 * refused and never logs the enabled message.
 */
package local.ndxf.plugin.worldsinv;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {
    @TempDir
    Path folder;

    @Test
    void startsCompletesGroupKeysAndSavesOnlinePlayersAtStop() throws Exception {
        try (Host host = new Host(folder, null)) {
            // The enabled message counts the one group of the default config.
            assertTrue(host.output().contains("[INFO] [worldsinv] worldsinv 已启用，共 1 个配置组。"), host.output().toString());
            String config = host.read("plugins/worldsinv/config.yml");
            // Per-group keys such as group_gamemode and respawn_location are filled in at start.
            assertTrue(config.contains("group_gamemode: survival") && config.contains("respawn_location: true"), config);
            host.run("join alex", "give alex diamond 4", "set alex level 7");
        }
        // Read after the try block has closed the host, so the file comes from the stop-time save
        // of alex, who never quit.
        String saved = Files.readString(folder.resolve("plugins/worldsinv/data/default/" + Host.uuid("alex") + ".yml"));
        assertTrue(saved.contains("type: DIAMOND") && saved.contains("level: 7"), saved);
    }

    @Test
    void refusesToStartWithoutWorlds() {
        // Starts with Worlds left out; the refusal is logged as SEVERE and names it.
        try (Host host = new Host(folder, null, "Worlds")) {
            assertTrue(host.output().stream().anyMatch(line -> line.startsWith("[SEVERE]") && line.contains("Worlds")),
                    host.output().toString());
            assertFalse(host.output().stream().anyMatch(line -> line.contains("已启用")));
        }
    }

    @Test
    void refusesToStartBesideTheLegacyDataFolder() throws Exception {
        // An existing legacy folder blocks the start.
        Files.createDirectories(folder.resolve("plugins/WorldsInventories"));
        try (Host host = new Host(folder, null)) {
            assertTrue(host.output().stream().anyMatch(line -> line.startsWith("[SEVERE] [worldsinv] 数据目录检查未通过 (LEGACY_DIRECTORY_REQUIRES_MANUAL_MIGRATION)")),
                    host.output().toString());
            assertFalse(host.output().stream().anyMatch(line -> line.contains("已启用")));
            // The refused start writes no config.
            assertFalse(Files.exists(folder.resolve("plugins/worldsinv/config.yml")));
        }
    }
}
