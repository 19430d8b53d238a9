// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit.configuration.serialization;

import java.util.Map;

/** Written by YamlConfiguration as a map with a {@code ==} type key; read back through a static deserialize(Map). */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
