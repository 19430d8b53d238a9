// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit.event;

public interface Listener {
}
