/*
 * Gives each respawn slot write a version from one global counter. capture copies one player's
 * versions. matches compares a slot's current version with the captured one, treating an absent
 * entry as 0. A slot written after capture therefore no longer matches, and neither does a slot
 * that was first written after capture.
 */
package local.ndxf.plugin.worldsinv.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Versions every respawn slot write, so a clear prepared earlier can tell which slots changed since.
 */
final class RespawnMutationTracker {
    private final AtomicLong sequence = new AtomicLong();
    private final Map<RespawnLocationSnapshot.RespawnKey, Long> versions = new ConcurrentHashMap<>();

    void advance(RespawnLocationSnapshot.RespawnKey key) {
        // incrementAndGet starts at 1, so version 0 can only mean the slot was never written.
        versions.put(key, sequence.incrementAndGet());
    }

    MutationSnapshot capture(UUID playerId) {
        Map<RespawnLocationSnapshot.RespawnKey, Long> captured = new ConcurrentHashMap<>();
        versions.forEach((key, version) -> {
            if (key.playerId().equals(playerId)) {
                captured.put(key, version);
            }
        });
        // The returned copy is immutable and not affected by later advances.
        return new MutationSnapshot(playerId, Map.copyOf(captured));
    }

    boolean matches(MutationSnapshot snapshot, RespawnLocationSnapshot.RespawnKey key) {
        return snapshot.playerId().equals(key.playerId())
                && versions.getOrDefault(key, 0L).equals(snapshot.versions().getOrDefault(key, 0L));
    }

    void forget(UUID playerId) {
        versions.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    void clear() {
        versions.clear();
    }

    record MutationSnapshot(UUID playerId, Map<RespawnLocationSnapshot.RespawnKey, Long> versions) {
    }
}
