/*
 * Stores one YAML document per group and player, at <root>/<group>/<uuid>.yml, and serialises
 * access to each document with a per-key lock. Every call first turns the group and player into a
 * StorageKey. That fails when the group does not resolve to a direct child directory of the root,
 * and the call then returns null, false or an empty set. update and updateExisting load the file
 * under the lock and pass it to a caller's mutation. They write it back through a temporary file
 * and a rename only when the mutation returns true. Failures are logged once per key until a save
 * succeeds or the warning set is cleared.
 */
package local.ndxf.plugin.worldsinv.data;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Stream;

import local.ndxf.plugin.worldsinv.config.GroupNamePolicy;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

final class PlayerDataFileRepository {
    private final Path dataRoot;
    private final Logger logger;
    /**
     * An entry stays in the map only while at least one caller holds or waits on its lock, so the
     * map does not keep an entry for every player ever seen.
     */
    private final ConcurrentHashMap<StorageKey, LockEntry> playerLocks = new ConcurrentHashMap<>();
    /**
     * Keys whose failure was already logged, so repeated failures for the same file do not flood
     * the log.
     */
    private final Set<StorageKey> warnedFailures = ConcurrentHashMap.newKeySet();

    PlayerDataFileRepository(Path dataRoot, Logger logger) {
        // Made absolute and normalized so groupDirectory can compare a resolved child's parent
        // with it by plain equality.
        this.dataRoot = dataRoot.toAbsolutePath().normalize();
        this.logger = logger;
        try {
            Files.createDirectories(this.dataRoot);
        } catch (IOException exception) {
            logger.warning("Failed to create player data root: " + exception.getMessage());
        }
    }

    /**
     * Returns an empty configuration when the file does not exist. Returns null when the group or
     * player is rejected or the file cannot be read or parsed.
     */
    YamlConfiguration load(String group, UUID playerId) {
        StorageKey key = storageKey(group, playerId);
        if (key == null) {
            return null;
        }
        LockEntry entry = acquire(key);
        try {
            return loadUnlocked(key);
        } finally {
            release(key, entry);
        }
    }

    /**
     * Checked without taking the player's lock, so the answer can change before the caller acts on
     * it.
     */
    boolean exists(String group, UUID playerId) {
        StorageKey key = storageKey(group, playerId);
        return key != null && Files.isRegularFile(playerPath(key));
    }

    /**
     * Adapter for mutations that do not need to know whether the file is new.
     */
    boolean update(String group, UUID playerId, Function<YamlConfiguration, Boolean> mutation) {
        return update(group, playerId, (data, ignored) -> mutation.apply(data));
    }

    /**
     * The mutation receives the loaded data and whether the file was absent before this call, and
     * only a TRUE result causes a save. Returns false when the key is rejected, the load fails,
     * the mutation declines or throws, or the save fails.
     */
    boolean update(String group, UUID playerId,
            BiFunction<YamlConfiguration, Boolean, Boolean> mutation) {
        StorageKey key = storageKey(group, playerId);
        if (key == null) {
            return false;
        }
        LockEntry entry = acquire(key);
        try {
            // Captured before loading, because loadUnlocked returns an empty configuration for a
            // missing file and the two cases would otherwise look alike.
            boolean created = !Files.isRegularFile(playerPath(key));
            YamlConfiguration data = loadUnlocked(key);
            // Boolean.TRUE.equals treats a null result from the mutation as a decline.
            if (data == null || !Boolean.TRUE.equals(mutation.apply(data, created))) {
                return false;
            }
            return saveAtomically(data, key);
        } catch (RuntimeException exception) {
            warnFailure(key, exception);
            return false;
        } finally {
            release(key, entry);
        }
    }

    /**
     * Like update, but never creates a file: a missing file is reported as success without calling
     * the mutation.
     */
    boolean updateExisting(String group, UUID playerId,
            Function<YamlConfiguration, Boolean> mutation) {
        StorageKey key = storageKey(group, playerId);
        if (key == null) {
            return false;
        }
        LockEntry entry = acquire(key);
        try {
            if (!Files.isRegularFile(playerPath(key))) {
                // A player with no stored data has nothing to change, so this counts as success.
                return true;
            }
            YamlConfiguration data = loadUnlocked(key);
            if (data == null || !Boolean.TRUE.equals(mutation.apply(data))) {
                return false;
            }
            return saveAtomically(data, key);
        } catch (RuntimeException exception) {
            warnFailure(key, exception);
            return false;
        } finally {
            release(key, entry);
        }
    }

    /**
     * A subdirectory or a file such as 'abc.yml' is skipped, while '<uuid>.yml' yields that UUID.
     * The returned set is unmodifiable, and on a listing error it holds whatever was gathered
     * before the failure.
     */
    Set<UUID> playerIds(String group) {
        Path directory = groupDirectory(group);
        if (directory == null || !Files.isDirectory(directory)) {
            return Set.of();
        }
        LinkedHashSet<UUID> ids = new LinkedHashSet<>();
        try (Stream<Path> entries = Files.list(directory)) {
            // isRegularFile follows links, so the isSymbolicLink check is what excludes links that
            // point at regular files.
            entries.filter(file -> Files.isRegularFile(file) && !Files.isSymbolicLink(file))
                    .map(file -> file.getFileName().toString())
                    .filter(name -> name.endsWith(".yml"))
                    .map(name -> name.substring(0, name.length() - 4))
                    .forEach(name -> parseUuid(name).ifPresent(ids::add));
        } catch (IOException | RuntimeException exception) {
            logger.warning("Failed to enumerate player data for group " + group
                    + ": " + exception.getMessage());
        }
        return Set.copyOf(ids);
    }

    /**
     * Only forgets logged failures for this player, so the next failure in any of their groups is
     * logged again; lock entries are left to their reference counts.
     */
    void releasePlayer(UUID playerId) {
        warnedFailures.removeIf(key -> key.uuid().equals(playerId));
    }

    /**
     * Also drops lock entries; release copes with this through its identity check.
     */
    void clearCaches() {
        warnedFailures.clear();
        playerLocks.clear();
    }

    /**
     * The reference count is incremented inside compute, which runs atomically per key, so a
     * concurrent release cannot remove the entry between lookup and locking. The lock itself is
     * taken outside compute so that a waiting thread does not hold up the map.
     */
    private LockEntry acquire(StorageKey key) {
        AtomicReference<LockEntry> acquired = new AtomicReference<>();
        playerLocks.compute(key, (ignored, current) -> {
            LockEntry entry = current == null ? new LockEntry() : current;
            entry.references++;
            acquired.set(entry);
            return entry;
        });
        LockEntry entry = acquired.get();
        entry.lock.lock();
        return entry;
    }

    /**
     * Unlocks first, then decrements, and returning null from computeIfPresent removes the mapping
     * once the count reaches zero. If the map now holds a different entry, for example after
     * clearCaches, that entry is left untouched.
     */
    private void release(StorageKey key, LockEntry entry) {
        entry.lock.unlock();
        playerLocks.computeIfPresent(key, (ignored, current) -> {
            if (current != entry) {
                return current;
            }
            entry.references--;
            return entry.references == 0 ? null : entry;
        });
    }

    /**
     * The caller must hold the key's lock. A read or parse error is logged and gives null, so
     * callers do not overwrite a file they could not read.
     */
    private YamlConfiguration loadUnlocked(StorageKey key) {
        Path path = playerPath(key);
        YamlConfiguration data = new YamlConfiguration();
        if (!Files.exists(path)) {
            return data;
        }
        try {
            data.load(path.toFile());
            return data;
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            warnFailure(key, exception);
            return null;
        }
    }

    /**
     * Writes to a temporary file in the destination directory and renames it over the destination,
     * so the destination holds either the old or the new full contents. The temporary name starts
     * with a dot and ends in .tmp, so playerIds never treats it as a player file.
     */
    private boolean saveAtomically(YamlConfiguration data, StorageKey key) {
        Path destination = playerPath(key);
        Path temporary = null;
        try {
            Files.createDirectories(destination.getParent());
            temporary = Files.createTempFile(destination.getParent(),
                    "." + key.uuid() + ".", ".tmp");
            byte[] contents = data.saveToString().getBytes(StandardCharsets.UTF_8);
            try (FileChannel channel = FileChannel.open(temporary,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                ByteBuffer buffer = ByteBuffer.wrap(contents);
                // A channel write may write fewer bytes than remain, so it repeats until the
                // buffer is drained.
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                // Forces contents and metadata to storage before the rename, so the renamed file
                // is not left empty or partial after a crash.
                channel.force(true);
            }
            moveIntoPlace(temporary, destination);
            // A successful save re-arms the warning for this key.
            warnedFailures.remove(key);
            return true;
        } catch (IOException | RuntimeException exception) {
            warnFailure(key, exception);
            return false;
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing;
            // after a failure it removes the leftover file.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                    // best-effort temporary cleanup only
                }
            }
        }
    }

    /**
     * Falls back to a plain replacing move where the file system cannot rename atomically.
     */
    private void moveIntoPlace(Path source, Path destination) throws IOException {
        try {
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private Path playerPath(StorageKey key) {
        return groupDirectory(key.group()).resolve(key.uuid() + ".yml");
    }

    /**
     * Only the first failure per key is logged; later ones stay silent until saveAtomically
     * succeeds or releasePlayer or clearCaches runs.
     */
    private void warnFailure(StorageKey key, Exception exception) {
        if (warnedFailures.add(key)) {
            logger.warning("Failed to persist data for group " + key.group()
                    + ", player " + key.uuid() + ": " + exception.getMessage()
                    + ". The canonical file was left unchanged; queued player data"
                    + " retries automatically.");
        }
    }

    /**
     * Null when the player id is missing or groupDirectory rejects the group.
     */
    private StorageKey storageKey(String group, UUID playerId) {
        if (playerId == null) {
            return null;
        }
        Path directory = groupDirectory(group);
        return directory == null ? null : new StorageKey(group, playerId);
    }

    /**
     * A group passes only if GroupNamePolicy.isWritable allows it and the normalized path is a
     * direct child of dataRoot named exactly as the group. For '../other', normalization gives a
     * sibling of dataRoot, so the parent check fails. For 'a/b' the parent is dataRoot/a, and for
     * './a' the name becomes 'a', which no longer equals the group.
     */
    private Path groupDirectory(String group) {
        if (!GroupNamePolicy.isWritable(group)) {
            return null;
        }
        Path directory = dataRoot.resolve(group).normalize();
        if (!dataRoot.equals(directory.getParent())
                || !group.equals(directory.getFileName().toString())) {
            return null;
        }
        return directory;
    }

    private Optional<UUID> parseUuid(String value) {
        try {
            return Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException invalid) {
            return Optional.empty();
        }
    }

    /**
     * Equality by group and player; serves as the key for both locks and logged failures.
     */
    private record StorageKey(String group, UUID uuid) {
    }

    /**
     * Pairs a lock with the number of callers that have acquired it or are waiting on it; the
     * count changes only inside the map's per-key compute callbacks.
     */
    private static final class LockEntry {
        private final ReentrantLock lock = new ReentrantLock();
        private int references;
    }
}
