/*
 * Unit tests for listener helpers: mapping spawn-set causes from the Paper event to stored point
 * types, parsing Paper duration text into ticks, deciding whether a binding may be cleared, and
 * the tracker that accepts a state once samples agree.
 */
package local.ndxf.plugin.worldsinv.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.event.player.PlayerSetSpawnEvent;

import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import local.ndxf.plugin.worldsinv.data.RespawnPointType;

import org.junit.jupiter.api.Test;

class RespawnListenerRulesTest {
    @Test
    void spawnCausesMapToPersistentTypes() {
        assertEquals(RespawnPointType.BED, RespawnPointCauseMapper.typeFor(PlayerSetSpawnEvent.Cause.BED));
        assertEquals(RespawnPointType.ANCHOR, RespawnPointCauseMapper.typeFor(PlayerSetSpawnEvent.Cause.RESPAWN_ANCHOR));
        // A plugin-set spawn maps to null, so it has no persistent type.
        assertNull(RespawnPointCauseMapper.typeFor(PlayerSetSpawnEvent.Cause.PLUGIN));
    }

    @Test
    void paperDurationsBecomeTicksWithATenSecondFloor() {
        // 1m is 60 seconds at 20 ticks each, which gives 1200 ticks.
        assertEquals(OptionalLong.of(1200L), RespawnPreloadTimeoutPolicy.parsePaperDurationTicks("1m"));
        // A bare number is read as seconds: 30 gives 600 ticks.
        assertEquals(OptionalLong.of(600L), RespawnPreloadTimeoutPolicy.parsePaperDurationTicks("30"));
        // 2s would be 40 ticks, but the ten-second floor raises it to 200.
        assertEquals(OptionalLong.of(200L), RespawnPreloadTimeoutPolicy.parsePaperDurationTicks("2s"));
        // The unit w is not accepted, so the result is empty.
        assertEquals(OptionalLong.empty(), RespawnPreloadTimeoutPolicy.parsePaperDurationTicks("5w"));
    }

    @Test
    void onlyABindingOwnedByThePlayerPointMayBeCleared() {
        UUID world = UUID.randomUUID();
        RespawnBindingOwnership.BindingKey bed = new RespawnBindingOwnership.BindingKey(world, 1, 64, 1);
        RespawnBindingOwnership.BindingKey command = new RespawnBindingOwnership.BindingKey(world, 5, 64, 5);
        // Only this combination allows a clear.
        assertTrue(RespawnBindingOwnership.mayClear(command, command, null, bed));
        assertFalse(RespawnBindingOwnership.mayClear(bed, bed, bed, bed));
        // A null second key refuses the clear.
        assertFalse(RespawnBindingOwnership.mayClear(command, null, null, bed));
    }

    @Test
    void stableStateNeedsIdenticalSamplesOrTheDirtyLimit() {
        // Trace for this tracker: two equal samples in a row are accepted, and after a run of
        // differing samples the third change is accepted as well.
        StableStateTracker<String> tracker = new StableStateTracker<>(2, 3);
        UUID player = UUID.randomUUID();
        assertEquals(Optional.empty(), tracker.observe(player, "a"));
        // The second identical sample yields "a".
        assertEquals(Optional.of("a"), tracker.observe(player, "a"));
        // A further "a" after acceptance yields nothing.
        assertEquals(Optional.empty(), tracker.observe(player, "a"));
        assertEquals(Optional.empty(), tracker.observe(player, "b"));
        assertEquals(Optional.empty(), tracker.observe(player, "c"));
        // b, c and d all differ, and the third of them, d, is accepted.
        assertEquals(Optional.of("d"), tracker.observe(player, "d"));
    }
}
