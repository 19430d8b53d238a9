// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit.command;

/** The server console: it has every permission, none of them set explicitly. */
public interface ConsoleCommandSender extends CommandSender {
}
