/*
 * Checks end to end that each configured group keeps its own player state: inventory, health and
 * game mode switch on teleports between default and a creative group, survive a restart and are
 * written in the background. Further cases cover first entry into a group, bypass permissions,
 * refusal of an out-of-range saved record, and separate survival and creative states inside one
 * group. Every test builds its host through host(), so creative:flat is loaded before any player
 * is sent there.
 */
package local.ndxf.plugin.worldsinv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GroupStateTest {
    /**
     * gamemode_override is on both globally and for the creative group, whose group_gamemode puts
     * players into creative on entry.
     */
    static final String CONFIG = """
            general:
              gamemode_override: true
            groups:
              default:
                worlds: [minecraft:overworld, minecraft:the_nether, minecraft:the_end]
              creative:
                worlds: [creative:flat]
                group_gamemode: creative
                gamemode_override: true
            """;

    @TempDir
    Path folder;

    private Host host() {
        Host host = new Host(folder, CONFIG);
        host.run("world creative:flat");
        return host;
    }

    /**
     * Checks each part as a substring of the same show line and names the missing part on failure.
     */
    private static void assertShows(String show, String... parts) {
        for (String part : parts) {
            assertTrue(show.contains(part), "expected " + part + " in: " + show);
        }
    }

    @Test
    void eachGroupKeepsItsOwnStateAcrossWorldsAndRestarts() throws Exception {
        try (Host host = host()) {
            host.run("join alex", "give alex diamond 5", "set alex health 10", "tp alex creative:flat");
            // On first entry to the creative group, alex gets creative mode, full health and an
            // empty inventory.
            assertShows(host.show("alex"), "creative:flat", " creative ", "health 20.0/20.0", "inventory []");
            host.run("give alex dirt 3", "tp alex minecraft:overworld");
            // Back in default, the health of 10 and the five diamonds return, while the dirt stays
            // with the creative group.
            assertShows(host.show("alex"), " survival ", "health 10.0/20.0", "inventory [0:diamond x 5]");
            host.run("tp alex creative:flat");
            assertShows(host.show("alex"), "inventory [0:dirt x 3]");
            host.run("tp alex minecraft:overworld", "quit alex");
        }
        // Deleting the server's own playerdata after the stop leaves the plugin's group files as
        // the only saved record.
        Files.walk(folder.resolve("playerdata")).filter(Files::isRegularFile).forEach(path -> path.toFile().delete());
        try (Host host = host()) {
            host.run("join alex");
            // After the restart, position, health and inventory all come from the default group's
            // file.
            assertShows(host.show("alex"), "minecraft:overworld", "health 10.0/20.0", "inventory [0:diamond x 5]");
        }
    }

    @Test
    void playingWritesAStableSnapshotInTheBackground() throws Exception {
        try (Host host = host()) {
            host.run("join alex", "give alex diamond 7", "wait 65");
            // With no teleport or quit, the wait alone leads to the snapshot being written into
            // the default group's file.
            assertTrue(Files.readString(host.playerFile("default", "alex")).contains("amount: 7"));
        }
    }

    @Test
    void firstEntryKeepsTheLiveStateOnlyInTheDefaultGroup() throws Exception {
        try (Host host = host()) {
            host.run("join alex", "give alex diamond 5", "quit alex");
        }
        // Deletes the plugin's data folder deepest paths first, so each folder is already empty
        // when it is removed.
        Files.walk(folder.resolve("plugins/worldsinv/data")).sorted(java.util.Comparator.reverseOrder())
                .forEach(path -> path.toFile().delete());
        try (Host host = host()) {
            host.run("join alex");
            // With no group file at all, joining into default keeps the live inventory.
            assertShows(host.show("alex"), "inventory [0:diamond x 5]");
            host.run("tp alex creative:flat");
            // The first entry into creative still starts with an empty inventory.
            assertShows(host.show("alex"), "inventory []");
        }
    }

    @Test
    void bypassesKeepOneStateOrTheGameMode() {
        try (Host host = host()) {
            host.run("join alex", "join bob", "perm alex worldsinv.bypass.world true", "perm bob worldsinv.bypass.gememode true",
                    "give alex diamond 1", "give bob diamond 1", "tp alex creative:flat", "tp bob creative:flat");
            // alex's world bypass keeps a single state, so the diamond follows while the game mode
            // still changes to creative.
            assertShows(host.show("alex"), " creative ", "inventory [0:diamond x 1]");
            // bob gets the creative group's empty inventory and stays in survival.
            assertShows(host.show("bob"), " survival ", "inventory []");
        }
    }

    @Test
    void anInvalidRecordIsRefusedAndNotOverwritten() throws Exception {
        try (Host host = host()) {
            host.run("join alex", "tp alex creative:flat", "tp alex minecraft:overworld", "give alex diamond 2", "quit alex");
            Path record = host.playerFile("creative", "alex");
            // Writes a negative health into the saved creative record, which the record bounds
            // refuse.
            Files.writeString(record, Files.readString(record).replace("health: 20.0", "health: -3"));
            host.run("join alex");
            String refused = String.join("\n", host.run("tp alex creative:flat"));
            // The refusal is logged and is matched here by two fragments of its text.
            assertTrue(refused.contains("拒绝应用无效玩家状态") && refused.contains("越界"), refused);
            // The refused record is not applied, so alex keeps the inventory of the default group.
            assertShows(host.show("alex"), "inventory [0:diamond x 2]");
            host.run("tp alex minecraft:overworld", "quit alex");
            // Leaving creative does not overwrite the refused record, so the bad value is still in
            // the file.
            assertTrue(Files.readString(record).contains("health: -3"));
        }
    }

    @Test
    void survivalAndCreativeKeepSeparateStatesUnlessBypassed() {
        try (Host host = host()) {
            host.run("join alex", "give alex diamond 2", "gamemode alex creative");
            // Switching to creative inside the default group swaps to a separate, empty state.
            assertShows(host.show("alex"), " creative ", "inventory []");
            host.run("give alex dirt 1", "gamemode alex survival");
            // Switching back to survival restores the diamonds.
            assertShows(host.show("alex"), "inventory [0:diamond x 2]");
            host.run("perm alex worldsinv.bypass.spiltinv true", "gamemode alex creative");
            // With worldsinv.bypass.spiltinv set, both game modes share one state.
            assertShows(host.show("alex"), " creative ", "inventory [0:diamond x 2]");
        }
    }
}
