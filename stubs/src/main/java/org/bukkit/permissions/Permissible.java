// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit.permissions;

public interface Permissible {
    boolean isPermissionSet(String name);

    boolean hasPermission(String name);
}
