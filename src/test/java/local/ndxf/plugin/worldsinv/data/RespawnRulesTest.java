/*
 * Unit tests for the respawn rules in the data package: scope pattern parsing, the tracker that
 * guards a clear against later changes, which groups a clear scans, point type priority, and the
 * bounds a saved record must keep.
 */
package local.ndxf.plugin.worldsinv.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class RespawnRulesTest {
    @Test
    void scopePatternsMatchWildcardsAndRefuseUnsafeParts() {
        // A group name with a wildcard name matches any name in that group only.
        RespawnScopePattern pattern = RespawnScopePattern.parse("skyblock:*");
        assertTrue(pattern.matches(new RespawnScopeKey("skyblock", "sky")));
        assertFalse(pattern.matches(new RespawnScopeKey("default", "sky")));
        assertTrue(RespawnScopePattern.parse("*:*").matches("any", "thing"));
        // Each must throw: no colon, two colons, an empty group, a path in the group, an uppercase
        // letter in the name, and an empty name.
        for (String invalid : new String[] {"sky", "a:b:c", ":sky", "../x:sky", "g:Sky", "g:"}) {
            assertThrows(IllegalArgumentException.class, () -> RespawnScopePattern.parse(invalid), invalid);
        }
    }

    @Test
    void aClearOnlyAppliesToSlotsUnchangedSinceItWasPrepared() {
        UUID player = UUID.randomUUID();
        RespawnLocationSnapshot.RespawnKey key = new RespawnLocationSnapshot.RespawnKey(player, "g", "n", "player");
        RespawnMutationTracker tracker = new RespawnMutationTracker();
        tracker.advance(key);
        // capture takes the player's counters at preparation time, and matches compares a key
        // against them.
        RespawnMutationTracker.MutationSnapshot prepared = tracker.capture(player);
        assertTrue(tracker.matches(prepared, key));
        tracker.advance(key);
        // A later advance on the same key makes the prepared clear stale.
        assertFalse(tracker.matches(prepared, key));
        tracker.forget(player);
        tracker.advance(key);
        // After forget, a new advance still does not match the old capture.
        assertFalse(tracker.matches(prepared, key));
    }

    @Test
    void aWildcardClearSkipsGroupsWithoutAPlayerFile() {
        // With a group wildcard, a group without a player file is skipped, and one with a file is
        // scanned.
        assertFalse(RespawnClearGroupPolicy.shouldScan(RespawnScopePattern.parse("*:sky"), false));
        assertTrue(RespawnClearGroupPolicy.shouldScan(RespawnScopePattern.parse("*:sky"), true));
        // A named group is scanned even when no player file exists.
        assertTrue(RespawnClearGroupPolicy.shouldScan(RespawnScopePattern.parse("skyblock:*"), false));
    }

    @Test
    void pointTypesMapToSlotsAndPriorities() {
        // ANCHOR is preferred over the other three types passed.
        assertEquals(RespawnPointType.ANCHOR, RespawnPointPolicy.preferred(RespawnPointType.WORLD,
                RespawnPointType.ANCHOR, RespawnPointType.PLAYER, RespawnPointType.PLUGIN));
        // A respawn itself is not persistent, and a command maps to the PLAYER type.
        assertFalse(RespawnPointPolicy.isPersistent(RespawnPointPolicy.Cause.PLAYER_RESPAWN));
        assertEquals(RespawnPointType.PLAYER, RespawnPointPolicy.typeFor(RespawnPointPolicy.Cause.COMMAND));
    }

    @Test
    void recordBoundsRefuseImpossibleValues() {
        assertTrue(PlayerStateRecordValidator.validVitals(10.0, 20.0));
        // Health below zero or above the maximum of 20 is refused.
        assertFalse(PlayerStateRecordValidator.validVitals(-3.0, 20.0));
        assertFalse(PlayerStateRecordValidator.validVitals(25.0, 20.0));
        // The hunger and experience checks also refuse these argument sets.
        assertFalse(PlayerStateRecordValidator.validHunger(21, 5.0F, 0.0F));
        assertFalse(PlayerStateRecordValidator.validExperience(1, 1.5F, 10));
    }
}
