/*
 * Moves every player state file write onto one daemon thread and merges repeated writes. pending
 * holds the newest snapshot per player, group and profile, and scheduled allows at most one queued
 * task per key, so several enqueues before the writer runs produce one write of the latest
 * snapshot. enqueue accepts snapshots only for players marked with retainPlayer and only before
 * close. saveNow and flushPlayer wait for the writer thread, or run inline when already on it or
 * after shutdown, so they are ordered with queued writes. A failed write leaves its snapshot
 * pending and schedules a retry until a write succeeds, the entry is discarded, or the queue
 * closes.
 */
package local.ndxf.plugin.worldsinv.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Logger;

/**
 * Single background writer for player state files. Keeps only the latest queued snapshot per
 * player, group and profile; failed writes stay queued and are retried later.
 */
final class PlayerStateWriteQueue {
    /**
     * Delay between a failed write and its retry.
     */
    private static final long RETRY_DELAY_SECONDS = 5L;

    private final Predicate<PlayerStateSnapshot> persister;
    private final Logger logger;
    private final ScheduledThreadPoolExecutor writer;
    private final Map<SnapshotKey, PlayerStateSnapshot> pending = new ConcurrentHashMap<>();
    private final Set<SnapshotKey> scheduled = ConcurrentHashMap.newKeySet();
    /**
     * Players between retainPlayer and releasePlayer; enqueue refuses everyone else.
     */
    private final Set<UUID> retainedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Set by the thread factory so onWriter can spot calls made from the writer itself and run
     * them inline instead of waiting on a future that only this single thread could complete.
     */
    private volatile Thread writerThread;
    /**
     * Once set, enqueue refuses new snapshots and failed writes stop scheduling retries.
     */
    private volatile boolean closed;

    PlayerStateWriteQueue(Predicate<PlayerStateSnapshot> persister, Logger logger) {
        this.persister = persister;
        this.logger = logger;
        this.writer = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "worldsinv-state-writer");
            thread.setDaemon(true);
            writerThread = thread;
            return thread;
        });
        // Retry tasks still waiting at shutdown are dropped instead of run; the final flush covers
        // their keys.
        this.writer.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    boolean saveNow(PlayerStateSnapshot snapshot) {
        // The pending entry is removed before persisting, so a queued task for the same key finds
        // nothing and cannot overwrite this snapshot with an older one, even if this write fails.
        Boolean saved = onWriter(() -> {
            SnapshotKey key = SnapshotKey.of(snapshot);
            pending.remove(key);
            return persister.test(snapshot);
        });
        // A null result (interrupted, rejected or failed) counts as not saved.
        return Boolean.TRUE.equals(saved);
    }

    boolean enqueue(PlayerStateSnapshot snapshot) {
        if (closed || !retainedPlayers.contains(snapshot.playerId())) {
            return false;
        }
        SnapshotKey key = SnapshotKey.of(snapshot);
        pending.put(key, snapshot);
        // If a task is already queued for the key, replacing the pending snapshot is enough and
        // that task writes it. The task clears its mark before writing, so an enqueue that arrives
        // during the write schedules another pass.
        if (!scheduled.add(key) || executeMaintenance(() -> {
            scheduled.remove(key);
            write(key);
        })) {
            return true;
        }
        // The submission was refused: the mark is removed, but the snapshot stays in pending, so a
        // later flush can still write it.
        scheduled.remove(key);
        return false;
    }

    FlushResult flushPlayer(UUID playerId) {
        FlushResult result = onWriter(() -> flush(playerId));
        // A flush that could not run reports zero attempts instead of null.
        return result == null ? new FlushResult(0, 0, 0) : result;
    }

    /**
     * closed is set first, so the final flush neither takes new snapshots nor schedules retries
     * for failures; passing null flushes every player before the executor shuts down and waits up
     * to 30 seconds.
     */
    FlushResult closeAndFlush() {
        closed = true;
        FlushResult result = flushPlayer(null);
        writer.shutdown();
        try {
            if (!writer.awaitTermination(30L, TimeUnit.SECONDS)) {
                logger.warning("Player state writer did not finish within 30 seconds.");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        return result;
    }

    boolean hasSnapshot(UUID playerId) {
        // Linear scan over all pending keys.
        return pending.keySet().stream().anyMatch(key -> key.playerId().equals(playerId));
    }

    void discardPlayer(UUID playerId) {
        // Discarded keys may still have tasks queued; those tasks find no snapshot and count as
        // written.
        pending.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    void retainPlayer(UUID playerId) {
        retainedPlayers.add(playerId);
    }

    void releasePlayer(UUID playerId) {
        retainedPlayers.remove(playerId);
    }

    boolean executeMaintenance(Runnable task) {
        return submit(() -> writer.execute(guarded(task)));
    }

    boolean scheduleMaintenance(Runnable task) {
        return submit(() -> writer.schedule(guarded(task), RETRY_DELAY_SECONDS, TimeUnit.SECONDS));
    }

    private boolean submit(Runnable submission) {
        // Both methods report false once the executor is shut down or rejects the task.
        if (writer.isShutdown()) {
            return false;
        }
        try {
            submission.run();
            return true;
        } catch (RejectedExecutionException exception) {
            return false;
        }
    }

    /**
     * A RuntimeException would otherwise stay unseen inside the task's future; here it is logged
     * and the writer thread goes on.
     */
    private Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException exception) {
                logger.warning("Player state maintenance task failed: " + exception.getMessage());
            }
        };
    }

    private <T> T onWriter(Callable<T> action) {
        try {
            // Inline execution avoids the single writer waiting on itself, and after shutdown it
            // is the only way left to run the action.
            if (Thread.currentThread() == writerThread || writer.isShutdown()) {
                return action.call();
            }
            return writer.submit(action).get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return null;
        } catch (RejectedExecutionException exception) {
            return null;
        } catch (ExecutionException exception) {
            logger.warning("Player state write failed: " + exception.getCause());
            return null;
        } catch (Exception exception) {
            logger.warning("Player state write failed: " + exception.getMessage());
            return null;
        }
    }

    /**
     * Works on a copy of the keys. null selects every player, and keys already written by another
     * path are skipped. Example: three keys for the player with one failed write give
     * FlushResult(3, 2, 1).
     */
    private FlushResult flush(UUID playerId) {
        List<SnapshotKey> keys = new ArrayList<>(pending.keySet());
        int attempted = 0;
        int succeeded = 0;
        for (SnapshotKey key : keys) {
            if (playerId != null && !key.playerId().equals(playerId) || !pending.containsKey(key)) {
                continue;
            }
            attempted++;
            if (write(key)) {
                succeeded++;
            }
        }
        return new FlushResult(attempted, succeeded, attempted - succeeded);
    }

    private boolean write(SnapshotKey key) {
        PlayerStateSnapshot snapshot = pending.get(key);
        // A key with no snapshot was already written or discarded, so it counts as success.
        if (snapshot == null) {
            return true;
        }
        if (persister.test(snapshot)) {
            // The two-argument remove deletes only this exact snapshot, so a newer one enqueued
            // while this write ran stays pending.
            pending.remove(key, snapshot);
            return true;
        }
        // A retry is scheduled only while the queue is open and no task is already queued for the
        // key.
        if (!closed && scheduled.add(key) && !scheduleMaintenance(() -> {
            scheduled.remove(key);
            write(key);
        })) {
            scheduled.remove(key);
        }
        return false;
    }

    record FlushResult(int attempted, int succeeded, int failed) {
    }

    private record SnapshotKey(UUID playerId, String group, PlayerStateProfile profile) {
        private static SnapshotKey of(PlayerStateSnapshot snapshot) {
            return new SnapshotKey(snapshot.playerId(), snapshot.group(), snapshot.profile());
        }
    }
}
