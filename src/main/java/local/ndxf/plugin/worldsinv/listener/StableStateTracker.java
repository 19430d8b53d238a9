/*
 * Debounces per-player snapshots: observe returns a snapshot only once it is seen the required
 * number of times in a row, or once the changed samples since the last reset reach the maximum, in
 * which case the latest sample is returned. Entries are created on first observation, and each is
 * updated under its own lock.
 */
package local.ndxf.plugin.worldsinv.listener;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按玩家跟踪状态快照。同一快照连续出现指定次数，或变化采样累计达到上限时
 * 才会被提交；与上次提交相同的快照会被忽略并重置候选。
 */
final class StableStateTracker<T> {
    private final int requiredIdenticalSamples;
    private final int maximumDirtySamples;
    private final Map<UUID, Entry<T>> entries = new ConcurrentHashMap<>();

    StableStateTracker(int requiredIdenticalSamples, int maximumDirtySamples) {
        // At least one identical sample is required, and the dirty cap may not be smaller than
        // that requirement.
        if (requiredIdenticalSamples < 1 || maximumDirtySamples < requiredIdenticalSamples) {
            throw new IllegalArgumentException("Invalid stable-state sample limits");
        }
        this.requiredIdenticalSamples = requiredIdenticalSamples;
        this.maximumDirtySamples = maximumDirtySamples;
    }

    Optional<T> observe(UUID playerId, T snapshot) {
        Entry<T> entry = entries.computeIfAbsent(playerId, ignored -> new Entry<>());
        synchronized (entry) {
            // snapshot must be non-null, since equals is called on it.
            if (snapshot.equals(entry.lastSubmitted)) {
                entry.clearCandidate();
                return Optional.empty();
            }

            entry.dirtySamples++;
            if (snapshot.equals(entry.candidate)) {
                entry.identicalSamples++;
            } else {
                entry.candidate = snapshot;
                entry.identicalSamples = 1;
            }

            // Example with 3 required and 5 maximum: A, A, A submits A on the third sample, while
            // A, B, A, B, A submits A on the fifth because dirtySamples reaches 5.
            if (entry.identicalSamples < requiredIdenticalSamples
                    && entry.dirtySamples < maximumDirtySamples) {
                return Optional.empty();
            }

            entry.lastSubmitted = snapshot;
            entry.clearCandidate();
            return Optional.of(snapshot);
        }
    }

    /**
     * Resets the candidate and counters but keeps lastSubmitted, so a repeat of the submitted
     * snapshot is still ignored.
     */
    void interrupt(UUID playerId) {
        Entry<T> entry = entries.get(playerId);
        if (entry != null) {
            synchronized (entry) {
                entry.clearCandidate();
            }
        }
    }

    /**
     * Drops lastSubmitted too, so the next stable snapshot is submitted even if it matches the old
     * one.
     */
    void remove(UUID playerId) {
        entries.remove(playerId);
    }

    void clear() {
        entries.clear();
    }

    private static final class Entry<T> {
        private T candidate;
        private T lastSubmitted;
        private int identicalSamples;
        private int dirtySamples;

        private void clearCandidate() {
            candidate = null;
            identicalSamples = 0;
            dirtySamples = 0;
        }
    }
}
