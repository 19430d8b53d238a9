/*
 * Checks the inventory-content bypass node through ExplicitPermissionGrant. The node must be
 * explicitly set and true; default grants do not count.
 */
package local.ndxf.plugin.worldsinv.permission;

import org.bukkit.permissions.Permissible;

/**
 * Pure evaluator for the independent inventory-content group bypass permission.
 */
public final class SplitInventoryBypassPermission {
    public static final String NODE = "worldsinv.bypass.spiltinv";

    private SplitInventoryBypassPermission() {
    }

    public static boolean isExplicitlyGranted(Permissible permissible) {
        return ExplicitPermissionGrant.isGranted(permissible, NODE);
    }
}
