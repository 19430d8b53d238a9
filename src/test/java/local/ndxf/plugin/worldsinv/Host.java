/*
 * Gives each test a running server rooted in its own folder, with the plugin config optionally
 * written before start. Tests drive it with console lines through run, which joins each line's
 * output in order; close stops the server, so tests open it in try-with-resources.
 */
package local.ndxf.plugin.worldsinv;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import standin.StandInServer;

/** Runs worldsinv in the stand-in server in a folder of its own, driven by console lines. */
final class Host implements AutoCloseable {
    final Path folder;
    private StandInServer server;

    /**
     * A null config lets the plugin write its default; the names in without are passed as a set to
     * the server start, and Set.of throws on a repeated name.
     */
    Host(Path folder, String config, String... without) {
        this.folder = folder;
        if (config != null) {
            write("plugins/worldsinv/config.yml", config);
        }
        server = StandInServer.start(folder, Set.of(without));
    }

    List<String> run(String... lines) {
        List<String> output = new ArrayList<>();
        for (String line : lines) {
            output.addAll(server.run(line));
        }
        return output;
    }

    /** The line of {@code show <player>}. */
    String show(String player) {
        // Takes the first output line, so an empty answer throws.
        return run("show " + player).get(0);
    }

    List<String> output() {
        return server.output();
    }

    /**
     * Stops and starts again in the same folder with nothing left out, so data written before the
     * stop is read again.
     */
    void restart() {
        server.stop();
        server = StandInServer.start(folder, Set.of());
    }

    Path playerFile(String group, String player) {
        // Follows the plugin's layout data/<group>/<uuid>.yml; for example, playerFile("default",
        // "alex") resolves under data/default.
        return folder.resolve("plugins/worldsinv/data/" + group + "/" + uuid(player) + ".yml");
    }

    String read(String path) {
        try {
            return Files.readString(folder.resolve(path));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    void write(String path, String text) {
        try {
            Files.createDirectories(folder.resolve(path).getParent());
            Files.writeString(folder.resolve(path), text);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    static UUID uuid(String player) {
        // A name-based UUID of "OfflinePlayer:" plus the name, so the same name always gives the
        // same file path.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        server.stop();
    }
}
