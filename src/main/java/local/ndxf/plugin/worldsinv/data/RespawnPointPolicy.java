/*
 * Maps how a respawn point was set (a Cause) to a stored RespawnPointType, then to a storage Slot
 * with a numeric priority, and decides whether that point is kept. The Cause overloads go through
 * typeFor first, so any cause without a type ends in Slot.NONE and counts as not persistent.
 * preferred uses the slot priorities to pick one type from several candidates.
 */
package local.ndxf.plugin.worldsinv.data;

import java.util.Objects;

/** Pure storage policy for respawn inventory cause/slot splitting. No Bukkit types are referenced. */
public final class RespawnPointPolicy {
    private RespawnPointPolicy() {
    }

    public enum Cause {
        BED,
        RESPAWN_ANCHOR,
        COMMAND,
        PLUGIN,
        UNKNOWN,
        PLAYER_RESPAWN
    }

    public enum Slot {
        /**
         * Higher numbers win in preferred; NONE's 0 is never compared there because NONE
         * candidates are skipped.
         */
        NATURAL(3),
        PLAYER(2),
        WORLD(1),
        NONE(0);

        private final int priority;

        Slot(int priority) {
            this.priority = priority;
        }

        public int priority() {
            return priority;
        }
    }

    /**
     * Returns null both for a null cause and for PLUGIN, UNKNOWN and PLAYER_RESPAWN, which have no
     * stored type. COMMAND is stored as a PLAYER point.
     */
    public static RespawnPointType typeFor(Cause cause) {
        if (cause == null) {
            return null;
        }
        return switch (cause) {
            case BED -> RespawnPointType.BED;
            case RESPAWN_ANCHOR -> RespawnPointType.ANCHOR;
            case COMMAND -> RespawnPointType.PLAYER;
            case PLUGIN, UNKNOWN, PLAYER_RESPAWN -> null;
        };
    }

    public static Slot slotFor(Cause cause) {
        return slotFor(typeFor(cause));
    }

    /**
     * LEGACY shares the natural slot with BED and ANCHOR. PLUGIN, UNKNOWN and null all map to NONE
     * here, even though RespawnPointType gives PLUGIN and UNKNOWN the "natural" storage slot.
     */
    public static Slot slotFor(RespawnPointType type) {
        if (type == null) {
            return Slot.NONE;
        }
        return switch (type) {
            case BED, ANCHOR, LEGACY -> Slot.NATURAL;
            case PLAYER -> Slot.PLAYER;
            case WORLD -> Slot.WORLD;
            case PLUGIN, UNKNOWN -> Slot.NONE;
        };
    }

    /**
     * LEGACY holds a slot (NATURAL) but is not persistent, so slot and persistence have to be
     * checked separately.
     */
    public static boolean isPersistent(RespawnPointType type) {
        if (type == null) {
            return false;
        }
        return switch (type) {
            case BED, ANCHOR, PLAYER, WORLD -> true;
            case PLUGIN, UNKNOWN, LEGACY -> false;
        };
    }

    public static boolean isPersistent(Cause cause) {
        RespawnPointType type = typeFor(cause);
        return type != null && isPersistent(type);
    }

    public static int priority(RespawnPointType type) {
        return slotFor(type).priority();
    }

    /**
     * Skips null candidates and those in Slot.NONE. The strict greater-than keeps the earliest
     * candidate on a tie. For example (WORLD, PLAYER, BED) returns BED (3 beats 2 and 1), and
     * (BED, ANCHOR) returns BED. Returns null for an empty array or when every candidate is
     * skipped. A null array throws NullPointerException.
     */
    public static RespawnPointType preferred(RespawnPointType... candidates) {
        Objects.requireNonNull(candidates, "candidates");
        RespawnPointType preferred = null;
        for (RespawnPointType candidate : candidates) {
            if (candidate == null || slotFor(candidate) == Slot.NONE) {
                continue;
            }
            if (preferred == null || priority(candidate) > priority(preferred)) {
                preferred = candidate;
            }
        }
        return preferred;
    }
}
