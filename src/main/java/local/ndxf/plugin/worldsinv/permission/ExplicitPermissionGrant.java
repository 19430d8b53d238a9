/*
 * Grants a node only when it is explicitly set and true on the permissible. An unset node is false
 * whatever its default, and a null permissible is false.
 */
package local.ndxf.plugin.worldsinv.permission;

import org.bukkit.permissions.Permissible;

final class ExplicitPermissionGrant {
    private ExplicitPermissionGrant() {}

    static boolean isGranted(Permissible permissible, String node) {
        return permissible != null
                && isGranted(permissible.isPermissionSet(node), permissible.hasPermission(node));
    }

    static boolean isGranted(boolean permissionSet, boolean permissionValue) {
        return permissionSet && permissionValue;
    }
}
