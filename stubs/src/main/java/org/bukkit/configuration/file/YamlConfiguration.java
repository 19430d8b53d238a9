// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** YAML through snakeyaml: sections become maps, serializable objects maps with a {@code ==} key, arrays lists. */
public class YamlConfiguration extends FileConfiguration {
    private static final Map<String, Function<Map<String, Object>, Object>> TYPES = Map.of(
            "org.bukkit.inventory.ItemStack", ItemStack::deserialize,
            "PotionEffect", PotionEffect::deserialize);

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // Every exception is swallowed without logging, so a bad file gives an empty or partly
            // filled configuration; Bukkit logs I/O and parse errors.
            config.load(file);
        } catch (Exception exception) {
            // Bukkit logs and returns what could be read; a missing file is an empty configuration.
        }
        return config;
    }

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        // Lines wrap at 4096 here; Bukkit wraps at the options' width, 80 by default.
        options.setWidth(4096);
        LoaderOptions loader = new LoaderOptions();
        loader.setCodePointLimit(Integer.MAX_VALUE);
        return new Yaml(new org.yaml.snakeyaml.constructor.SafeConstructor(loader),
                new org.yaml.snakeyaml.representer.Representer(options), options, loader);
    }

    @Override
    public String saveToString() {
        if (map.isEmpty()) return "";
        // No header or stored key comments are written, unlike Bukkit, which emits both.
        return yaml().dump(plain(this));
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = yaml().load(contents);
        } catch (YAMLException | ClassCastException exception) {
            throw new InvalidConfigurationException("Invalid YAML: " + exception.getMessage(), exception);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.", null);
        }
        map.clear();
        if (root != null) fill(this, (Map<?, ?>) root);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        values.forEach((key, value) -> {
            Object read = read(value);
            if (read instanceof Map<?, ?> child) fill(section.createSection(String.valueOf(key)), child);
            else section.set(String.valueOf(key), read);
        });
    }

    @SuppressWarnings("unchecked")
    private static Object read(Object value) {
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            list.forEach(entry -> copy.add(read(entry)));
            return copy;
        }
        if (value instanceof Map<?, ?> source) {
            Map<String, Object> copy = new LinkedHashMap<>();
            source.forEach((key, entry) -> copy.put(String.valueOf(key), read(entry)));
            Object type = copy.get("==");
            if (type == null) return copy;
            Function<Map<String, Object>, Object> reader = TYPES.get(type.toString());
            // Only the two types in TYPES are read; any other == value throws
            // IllegalArgumentException out of loadFromString, whereas Bukkit wraps it so loading
            // reports InvalidConfigurationException.
            if (reader == null) throw new IllegalArgumentException("Unknown serialized type " + type);
            return reader.apply(copy);
        }
        return value;
    }

    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            section.getKeys(false).forEach(key -> map.put(key, plain(section.get(key, null))));
            return map;
        }
        if (value instanceof ConfigurationSerializable serializable) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("==", serializable instanceof ItemStack ? "org.bukkit.inventory.ItemStack" : "PotionEffect");
            serializable.serialize().forEach((key, entry) -> map.put(key, plain(entry)));
            return map;
        }
        if (value instanceof Map<?, ?> source) {
            Map<String, Object> map = new LinkedHashMap<>();
            source.forEach((key, entry) -> map.put(String.valueOf(key), plain(entry)));
            return map;
        }
        if (value instanceof Iterable<?> iterable) {
            List<Object> list = new ArrayList<>();
            iterable.forEach(entry -> list.add(plain(entry)));
            return list;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int index = 0; index < Array.getLength(value); index++) list.add(plain(Array.get(value, index)));
            return list;
        }
        if (value instanceof Enum<?> constant) return constant.name();
        if (value instanceof java.util.UUID || value instanceof Character) return value.toString();
        return value;
    }
}
