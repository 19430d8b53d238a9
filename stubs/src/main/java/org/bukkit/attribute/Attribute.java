// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;

public enum Attribute {
    MAX_HEALTH;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT));
    }
}
