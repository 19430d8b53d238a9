/*
 * Tests the write queue for player snapshots with an injected writer that succeeds only while its
 * flag is set. A player must be retained before enqueue accepts a snapshot. The tests check that a
 * failed write stays queued, that a newer snapshot replaces an older one, and that release or
 * close refuses further work.
 */
package local.ndxf.plugin.worldsinv.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import local.ndxf.plugin.worldsinv.config.AddonConfig;

import org.bukkit.GameMode;
import org.junit.jupiter.api.Test;

class PlayerStateWriteQueueTest {
    private static final UUID PLAYER = UUID.randomUUID();

    private static PlayerStateSnapshot snapshot(String group, GameMode gameMode) {
        // Equal arguments give equal snapshots, and the check on the written list relies on that
        // equality.
        return PlayerStateSnapshot.emptyDefaults(PLAYER, group, PlayerStateProfile.UNSPLIT,
                AddonConfig.Options.DEFAULTS, gameMode, 41, 4, 1, 27);
    }

    @Test
    void aFailedWriteStaysQueuedAndOnlyTheLatestSnapshotIsWritten() {
        AtomicBoolean diskWorks = new AtomicBoolean(false);
        List<PlayerStateSnapshot> written = new CopyOnWriteArrayList<>();
        // The writer records only successful writes and reports success from the same flag.
        PlayerStateWriteQueue queue = new PlayerStateWriteQueue(snapshot -> {
            if (diskWorks.get()) {
                written.add(snapshot);
            }
            return diskWorks.get();
        }, Logger.getAnonymousLogger());
        // Without this retain, enqueue would refuse the snapshot.
        queue.retainPlayer(PLAYER);
        assertTrue(queue.enqueue(snapshot("default", GameMode.SURVIVAL)));
        // The write fails while the flag is off; the failure shows in the flush result and the
        // snapshot stays queued.
        assertEquals(new PlayerStateWriteQueue.FlushResult(1, 0, 1), queue.flushPlayer(PLAYER));
        assertTrue(queue.hasSnapshot(PLAYER));

        // Queued over the failed one, this newer snapshot replaces it, so close makes a single
        // write.
        queue.enqueue(snapshot("default", GameMode.CREATIVE));
        diskWorks.set(true);
        assertEquals(new PlayerStateWriteQueue.FlushResult(1, 1, 0), queue.closeAndFlush());
        // Only the creative snapshot reaches the writer.
        assertEquals(List.of(snapshot("default", GameMode.CREATIVE)), written);
        // A successful write removes the queued snapshot.
        assertFalse(queue.hasSnapshot(PLAYER));
    }

    @Test
    void snapshotsOfReleasedPlayersAndAfterCloseAreRefused() {
        PlayerStateWriteQueue queue = new PlayerStateWriteQueue(snapshot -> true, Logger.getAnonymousLogger());
        // Refused before retainPlayer.
        assertFalse(queue.enqueue(snapshot("default", GameMode.SURVIVAL)));
        queue.retainPlayer(PLAYER);
        queue.releasePlayer(PLAYER);
        // Refused again after releasePlayer.
        assertFalse(queue.enqueue(snapshot("default", GameMode.SURVIVAL)));
        queue.retainPlayer(PLAYER);
        queue.closeAndFlush();
        // After closeAndFlush, both enqueue and maintenance are refused even for a retained
        // player.
        assertFalse(queue.enqueue(snapshot("default", GameMode.SURVIVAL)));
        assertFalse(queue.executeMaintenance(() -> { }));
    }
}
