// Stand-in for the Paper API: only the members worldsinv calls.
package io.papermc.paper.plugin.configuration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What plugin.yml says: name, main, version, depend, softdepend, commands. */
public final class PluginMeta {
    private final Map<String, Object> yml;

    public PluginMeta(Map<String, Object> yml) {
        this.yml = yml;
    }

    public String getName() { return String.valueOf(yml.get("name")); }
    public String getVersion() { return String.valueOf(yml.getOrDefault("version", "")); }
    public List<String> getPluginDependencies() { return strings(yml.get("depend")); }
    public List<String> getPluginSoftDependencies() { return strings(yml.get("softdepend")); }

    /** The commands section: command name to its properties (usage, aliases...). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> commands() {
        Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> map) {
            map.forEach((name, value) -> commands.put(String.valueOf(name),
                    value instanceof Map<?, ?> properties ? (Map<String, Object>) properties : Map.of()));
        }
        return commands;
    }

    private static List<String> strings(Object value) {
        if (value instanceof List<?> list) return list.stream().map(String::valueOf).toList();
        return value == null ? List.of() : List.of(String.valueOf(value));
    }
}
