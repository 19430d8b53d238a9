/*
 * Converts between Bukkit worlds and namespaced key strings, and resolves user input to a loaded
 * world. canonicalize trims the input and accepts only a namespace:key form with a single colon,
 * returning the parsed key's string form or null. fromInput wraps that result in an Optional, and
 * resolve tries a key lookup before a lookup by world name.
 */
package local.ndxf.plugin.worldsinv.config;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;

/**
 * Stable world identity helpers shared by configuration normalization and runtime resolution.
 *
 * <p>Indices use Paper's canonical namespaced string; canonicalization accepts
 * only strict namespaced keys.</p>
 */
public final class WorldKey {
    /**
     * Canonical keys of the three vanilla dimensions.
     */
    public static final String OVERWORLD = "minecraft:overworld";
    public static final String THE_NETHER = "minecraft:the_nether";
    public static final String THE_END = "minecraft:the_end";

    private WorldKey() {
    }

    public static String of(World world) {
        return world.getKey().asString();
    }

    public static String canonicalize(String value) {
        if (value == null) return null;
        String candidate = value.trim();
        if (candidate.isEmpty()) return null;

        return canonicalNamespacedKey(candidate);
    }

    /** Resolves a strict namespaced key, falling back to a lookup by world name. */
    public static World resolve(String value) {
        if (value == null || value.isBlank()) return null;
        String canonical = canonicalize(value);
        if (canonical != null) {
            NamespacedKey key = NamespacedKey.fromString(canonical);
            if (key != null) {
                World world = Bukkit.getWorld(key);
                if (world != null) return world;
            }
        }
        // The fallback uses the untrimmed original value as a world name. For example, "world" has
        // no colon, so canonicalize returns null and the world is looked up by name.
        return Bukkit.getWorld(value);
    }

    public static Optional<String> fromInput(String value) {
        String canonical = canonicalize(value);
        return canonical == null ? Optional.empty() : Optional.of(canonical);
    }

    private static String canonicalNamespacedKey(String candidate) {
        int separator = candidate.indexOf(':');
        // Rejects a missing colon (index -1), a leading colon (index 0) and more than one colon,
        // so "world", ":end" and "a:b:c" all yield null before any parsing.
        if (separator <= 0 || separator != candidate.lastIndexOf(':')) return null;

        try {
            // Parsing that returns null or throws IllegalArgumentException both map to null, so
            // callers deal with a single failure value.
            NamespacedKey key = NamespacedKey.fromString(candidate);
            return key == null ? null : key.asString();
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
