/*
 * Admin permissions, each known under a current and a legacy node name. A sender is granted the
 * permission when it holds either node, so both names keep working.
 */
package local.ndxf.plugin.worldsinv.permission;

import org.bukkit.command.CommandSender;

public enum AdminPermission {
    RELOAD("worldsinv.reload", "worldsinventories.reload"),
    DEBUG("worldsinv.debug", "worldsinventories.debug"),
    GROUP("worldsinv.group", "worldsinventories.group");

    private final String currentNode;
    private final String legacyNode;

    AdminPermission(String currentNode, String legacyNode) {
        this.currentNode = currentNode;
        this.legacyNode = legacyNode;
    }

    public boolean isGranted(CommandSender sender) {
        return sender.hasPermission(currentNode) || sender.hasPermission(legacyNode);
    }
}
