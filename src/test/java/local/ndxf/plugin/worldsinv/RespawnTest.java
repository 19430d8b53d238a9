/*
 * Checks that respawn points are kept per scope: a bed in the overworld does not move respawns in
 * sky:island, a spawnpoint survives a restart, an anchor loses charges, and a changed world spawn
 * is written into stored player files. host() loads sky:island with spawn 5 70 5, and die kills,
 * respawns and reads the settled position.
 */
package local.ndxf.plugin.worldsinv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RespawnTest {
    static final String CONFIG = """
            groups:
              default:
                worlds: [minecraft:overworld, minecraft:the_nether, minecraft:the_end]
              skyblock:
                worlds: [sky:island]
            """;

    @TempDir
    Path folder;

    private Host host() {
        Host host = new Host(folder, CONFIG);
        // The world spawn is set after start, so every skyblock fallback is expected at 5 70 5.
        host.run("world sky:island", "setworldspawn sky:island 5 70 5");
        return host;
    }

    /** Kills and respawns the player and returns what {@code show} prints once the respawn has settled. */
    private static String die(Host host, String player) {
        host.run("kill " + player, "respawn " + player, "wait 5");
        return host.show(player);
    }

    @Test
    void eachScopeRespawnsAtItsOwnPoint() {
        try (Host host = host()) {
            host.run("join alex", "bed alex 10 70 10", "tp alex sky:island");
            // The bed belongs to the default scope, so dying in skyblock uses the world spawn;
            // show prints block centres, so 5 70 5 reads 5.5 70.0 5.5.
            assertTrue(die(host, "alex").startsWith("alex sky:island 5.5 70.0 5.5"));
            host.run("tp alex minecraft:overworld");
            // Back in the overworld, the bed at x 10 applies and reads as 10.5.
            assertTrue(die(host, "alex").startsWith("alex minecraft:overworld 10.5"));
        }
    }

    @Test
    void aSpawnpointIsUsedInItsScopeAfterARestart() {
        try (Host host = host()) {
            host.run("join alex", "tp alex sky:island 20 70 20", "spawnpoint alex sky:island 20 70 20", "wait 5",
                    "tp alex minecraft:overworld", "quit alex");
            host.restart();
            // After the restart, sky:island has to be loaded again before alex can be sent there.
            host.run("world sky:island", "join alex", "tp alex sky:island 0 70 0");
            assertTrue(die(host, "alex").startsWith("alex sky:island 20."));
        }
    }

    @Test
    void anAnchorLosesAChargeAndAnEmptyOneFallsBackToTheWorldSpawn() {
        try (Host host = host()) {
            host.run("join alex", "tp alex sky:island", "anchor alex 30 70 30 2");
            // The anchor starts with two charges, so the first two respawns use it; the second
            // output line names the kind of respawn.
            assertTrue(host.run("kill alex", "respawn alex").get(1).endsWith("(anchor spawn)"));
            assertTrue(host.run("kill alex", "respawn alex").get(1).endsWith("(anchor spawn)"));
            host.run("wait 5");
            // Once both charges are used, the respawn falls back to the world spawn at 5.5 70.0
            // 5.5.
            assertTrue(die(host, "alex").startsWith("alex sky:island 5.5 70.0 5.5"));
        }
    }

    @Test
    void aChangedWorldSpawnIsWrittenToTheScopesPlayerFiles() throws Exception {
        try (Host host = host()) {
            // alex is offline when the world spawn moves, and after the wait the skyblock file
            // holds the new spawn.
            host.run("join alex", "tp alex sky:island", "quit alex", "setworldspawn sky:island 0 80 0", "wait 10");
            String file = Files.readString(host.playerFile("skyblock", "alex"));
            // The point is stored centred, so x 0 becomes 0.5, with y 80.0 on the next line of the
            // file.
            assertTrue(file.contains("x: 0.5\n        y: 80.0"), file);
        }
    }
}
