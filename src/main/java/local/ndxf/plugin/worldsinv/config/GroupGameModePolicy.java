package local.ndxf.plugin.worldsinv.config;

/** Pure policy decisions for server GameMode synchronization after group changes. */
public final class GroupGameModePolicy {
    private GroupGameModePolicy() {
    }

    /**
     * Overrides only when both the global and group switches are on and the player is not
     * explicitly bypassed.
     */
    public static boolean shouldOverride(boolean globalEnabled, boolean groupEnabled, boolean explicitlyBypassed) {
        return globalEnabled && groupEnabled && !explicitlyBypassed;
    }

    /**
     * Null previous group intentionally means first entry/restore.
     */
    public static boolean isGroupEntry(String previousGroup, String targetGroup) {
        // The comparison is case-sensitive, and moving within the same group is not an entry.
        return previousGroup == null || !previousGroup.equals(targetGroup);
    }
}
