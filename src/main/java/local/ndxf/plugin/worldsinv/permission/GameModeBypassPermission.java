package local.ndxf.plugin.worldsinv.permission;

import org.bukkit.permissions.Permissible;

/**
 * Pure evaluator for the independent GameMode group bypass permission.
 */
public final class GameModeBypassPermission {
    public static final String NODE = "worldsinv.bypass.gememode";

    private GameModeBypassPermission() {
    }

    /**
     * True only when NODE is explicitly set to true on a non-null permissible.
     */
    public static boolean isExplicitlyGranted(Permissible permissible) {
        return ExplicitPermissionGrant.isGranted(permissible, NODE);
    }
}
