/*
 * Checks the world bypass node through ExplicitPermissionGrant. The boolean overload lets code in
 * this package apply the same set-and-true rule to raw flags without needing a Permissible.
 */
package local.ndxf.plugin.worldsinv.permission;

import org.bukkit.permissions.Permissible;

/**
 * Pure evaluator for the world bypass permission.
 */
public final class WorldBypassPermission {
    public static final String NODE = "worldsinv.bypass.world";

    private WorldBypassPermission() {
    }

    public static boolean isExplicitlyGranted(Permissible permissible) {
        return ExplicitPermissionGrant.isGranted(permissible, NODE);
    }

    static boolean isExplicitlyGranted(boolean permissionSet, boolean permissionValue) {
        return ExplicitPermissionGrant.isGranted(permissionSet, permissionValue);
    }
}
