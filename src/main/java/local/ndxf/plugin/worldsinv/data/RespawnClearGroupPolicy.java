package local.ndxf.plugin.worldsinv.data;

/** Decides which configured groups a respawn clear has to read. */
final class RespawnClearGroupPolicy {
    private RespawnClearGroupPolicy() {
    }

    /** A named group is always scanned, so its pending writes are cleared too; a wildcard only reads existing files. */
    static boolean shouldScan(RespawnScopePattern pattern, boolean playerFileExists) {
        // Example: "*:sky" without a player file gives false, "skyblock:*" always gives true.
        return playerFileExists || !pattern.isGroupWildcard();
    }
}
