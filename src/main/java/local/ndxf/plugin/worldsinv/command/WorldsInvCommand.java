/*
 * Runs /worldsinv. The first argument selects a subcommand and the admin permission that guards
 * it. Arity is checked before permission, so wrong usage always gets the usage line. reload
 * re-reads the configuration and debug toggles debug logging. clearrespawn removes an online
 * player's stored respawn points that match a scope pattern. That clear runs in stages: capture
 * the slot versions, let the binding service prepare a native spawn point clear, clear the stored
 * records asynchronously against those versions, then apply the native clear and report on the
 * player's scheduler.
 */
package local.ndxf.plugin.worldsinv.command;

import java.util.Arrays;

import local.ndxf.plugin.worldsinv.WorldsInventories;
import local.ndxf.plugin.worldsinv.data.PlayerStateStore;
import local.ndxf.plugin.worldsinv.data.RespawnScopePattern;
import local.ndxf.plugin.worldsinv.listener.RespawnBindingService;
import local.ndxf.plugin.worldsinv.permission.AdminPermission;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /worldsinv reload | debug | clearrespawn &lt;player&gt; &lt;group:namespace&gt; */
public final class WorldsInvCommand implements CommandExecutor {
    private static final String USAGE = "Usage: /worldsinv <reload|debug|clearrespawn <player> <group:namespace>>";

    private final WorldsInventories plugin;
    private final RespawnBindingService respawnBindingService;

    public WorldsInvCommand(WorldsInventories plugin, RespawnBindingService respawnBindingService) {
        this.plugin = plugin;
        this.respawnBindingService = respawnBindingService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Matching ignores case; no arguments gives an empty string, which falls through to usage.
        String subcommand = args.length == 0 ? "" : args[0].toLowerCase();
        AdminPermission permission = switch (subcommand) {
            case "reload" -> AdminPermission.RELOAD;
            case "debug" -> AdminPermission.DEBUG;
            case "clearrespawn" -> AdminPermission.GROUP;
            default -> null;
        };
        // clearrespawn needs a player and at least one pattern word (three or more arguments);
        // reload and debug take none, so "/worldsinv reload now" prints usage.
        if (permission == null || (permission == AdminPermission.GROUP ? args.length < 3 : args.length != 1)) {
            sender.sendMessage(USAGE);
            return true;
        }
        if (!permission.isGranted(sender)) {
            sender.sendMessage("You do not have permission to use /worldsinv " + subcommand + ".");
            return true;
        }
        switch (permission) {
            case RELOAD -> {
                plugin.reloadAddon();
                sender.sendMessage("worldsinv configuration reloaded: " + plugin.addonConfig().groups().size() + " group(s).");
            }
            case DEBUG -> sender.sendMessage("worldsinv debug logging " + (plugin.toggleDebug() ? "enabled." : "disabled."));
            // Everything after the player name is joined back with single spaces, so the arguments
            // clearrespawn p a b give the query "a b".
            case GROUP -> clearRespawn(sender, args[1], String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
        }
        return true;
    }

    private void clearRespawn(CommandSender sender, String playerName, String query) {
        // Only an exact, online name is accepted; offline players cannot be cleared.
        Player player = plugin.getServer().getPlayerExact(playerName);
        if (player == null) {
            sender.sendMessage("Player " + playerName + " is not online.");
            return;
        }
        RespawnScopePattern pattern;
        try {
            // Parse failures are turned into a reply instead of escaping onCommand.
            pattern = RespawnScopePattern.parse(query);
        } catch (IllegalArgumentException exception) {
            sender.sendMessage("Invalid respawn scope " + query + ": " + exception.getMessage());
            return;
        }
        PlayerStateStore store = plugin.stateStore();
        // Slot versions are captured before any work starts, so the store can tell which of this
        // player's respawn slots were written after the command was issued.
        PlayerStateStore.RespawnMutationSnapshot mutations = store.respawnMutationSnapshot(player.getUniqueId());
        respawnBindingService.prepareNativePlayerPointClear(player, pattern, prepared -> {
            boolean accepted = store.clearPlayerRespawnPointsAsync(player.getUniqueId(), pattern, mutations,
                    result -> player.getScheduler().run(plugin, task -> {
                        if (!result.successful()) {
                            report(sender, player, pattern, result, false);
                            return;
                        }
                        // The native spawn point is reset only after the stored records were
                        // cleared successfully.
                        respawnBindingService.applyPreparedNativeClear(player, prepared,
                                nativeCleared -> report(sender, player, pattern, result, nativeCleared));
                    }, () -> report(sender, player, pattern, result, false)));
            // When the store does not accept the request, this message is the only reply the
            // sender gets.
            if (!accepted) {
                sender.sendMessage("Unable to clear respawn points of " + player.getName() + " now; try again.");
            }
        });
    }

    private static void report(CommandSender sender, Player player, RespawnScopePattern pattern,
                               PlayerStateStore.RespawnClearResult result, boolean nativeCleared) {
        sender.sendMessage("Cleared " + result.clearedScopes() + " respawn scope(s) of " + player.getName()
                + " matching " + pattern.displayKey() + " (failed groups: " + result.failedGroups()
                + ", superseded: " + result.supersededScopes()
                + (nativeCleared ? ", native spawnpoint reset)." : ")."));
    }
}
