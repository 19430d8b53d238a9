/*
 * Drives the admin command through a Host: reload, debug toggling and respawn-scope clearing run
 * as the console, and then permission and argument refusals. Each test has its own temporary
 * folder, so config and data written by one test never reach another.
 */
package local.ndxf.plugin.worldsinv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCommandTest {
    @TempDir
    Path folder;

    @Test
    void reloadDebugAndClearRespawn() {
        // RespawnTest.CONFIG has two groups, default and skyblock, and the host is built from it
        // directly, so sky:island keeps the spawn the server gives it.
        try (Host host = new Host(folder, RespawnTest.CONFIG)) {
            host.run("world sky:island", "join alex", "tp alex sky:island 20 70 20",
                    "spawnpoint alex sky:island 20 70 20", "wait 5");
            // Appends an arena group to the same config, so the reload reports three groups
            // instead of two.
            host.write("plugins/worldsinv/config.yml", RespawnTest.CONFIG + "  arena:\n    worlds: [arena:one]\n");
            assertEquals(List.of("worldsinv configuration reloaded: 3 group(s)."), host.run("worldsinv reload"));
            assertEquals(List.of("worldsinv debug logging enabled."), host.run("worldsinv debug"));
            // While debug is on, leaving and re-entering sky:island makes the first output line a
            // debug log line.
            assertTrue(host.run("tp alex minecraft:overworld", "tp alex sky:island 0 70 0").get(0).startsWith("[INFO] [worldsinv] [debug]"));
            assertEquals(List.of("worldsinv debug logging disabled."), host.run("worldsinv debug"));

            host.run("worldsinv clearrespawn alex skyblock:sky");
            // The clear is reported only after the wait, and exactly one scope matches
            // skyblock:sky here.
            assertTrue(host.run("wait 10").get(0).startsWith("Cleared 1 respawn scope(s) of alex matching skyblock:sky"));
            host.run("kill alex", "respawn alex", "wait 5");
            // With the scope holding the 20 70 20 spawnpoint cleared, death in sky:island falls
            // back to the world spawn, which shows as 0.5 64.0 0.5.
            assertTrue(host.show("alex").startsWith("alex sky:island 0.5 64.0 0.5"), host.show("alex"));
            host.run("worldsinv clearrespawn alex *:*");
            // The full wildcard *:* matches every group and name and reports two cleared scopes at
            // this point.
            assertTrue(host.run("wait 10").get(0).startsWith("Cleared 2 respawn scope(s) of alex matching *:*"));
        }
    }

    @Test
    void refusals() {
        // A null config lets the plugin write its own default, which has a single group.
        try (Host host = new Host(folder, null)) {
            host.run("join alex");
            assertEquals(List.of("[to alex] You do not have permission to use /worldsinv reload."), host.run("as alex worldsinv reload"));
            // Granting worldsinventories.reload lets alex run the same command, and the reply is
            // routed to alex.
            host.run("perm alex worldsinventories.reload true");
            assertEquals(List.of("[to alex] worldsinv configuration reloaded: 1 group(s)."), host.run("as alex worldsinv reload"));
            assertEquals(List.of("Invalid respawn scope a b:c: Respawn scope query must not contain whitespace"),
                    host.run("worldsinv clearrespawn alex a b:c"));
            assertEquals(List.of("Invalid respawn scope x: Respawn scope query must contain exactly one colon"),
                    host.run("worldsinv clearrespawn alex x"));
            // clearrespawn needs its target online, and bob never joined.
            assertEquals(List.of("Player bob is not online."), host.run("worldsinv clearrespawn bob default:minecraft"));
            // An unknown subcommand is answered with the usage line.
            assertTrue(host.run("worldsinv purge").get(0).startsWith("Usage: /worldsinv"));
        }
    }
}
