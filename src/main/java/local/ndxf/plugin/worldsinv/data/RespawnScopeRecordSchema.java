/*
 * Reads and writes the "respawn_scopes" list, where each map record holds scope, group and
 * namespace plus a points map keyed by slot name. Each point has a type and a respawn_location
 * map. findPoint reads leniently and reports its result as a three-state PointLookup. write and
 * importPoint go through writePoint, which rebuilds the whole list, merges into the scope's single
 * record or appends one, and stores it back. isStructurallyValidPoint is the shape check shared
 * with RespawnScopeMigrator.
 */
package local.ndxf.plugin.worldsinv.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class RespawnScopeRecordSchema {
    static final String ROOT_KEY = "respawn_scopes";

    private RespawnScopeRecordSchema() {
    }

    /**
     * A root that exists but is not a list is reported as invalid here, because records in lenient
     * mode would silently return nothing. Non-map list entries are skipped. Two records with the
     * same group and namespace, a non-map points value, or a non-map slot value give invalid. No
     * record, or no value in the slot, gives missing.
     */
    static PointLookup findPoint(YamlConfiguration config, RespawnScopeKey scope, String slot) {
        Object rootValue = config.get(ROOT_KEY);
        if (rootValue != null && !(rootValue instanceof List<?>)) {
            return PointLookup.invalid(ROOT_KEY + " must be a list");
        }
        Map<?, ?> matched = null;
        for (Map<?, ?> record : records(config, false)) {
            if (!matches(record, scope)) {
                continue;
            }
            if (matched != null) {
                return PointLookup.invalid("duplicate respawn scope " + scope.displayKey());
            }
            matched = record;
        }
        if (matched == null) {
            return PointLookup.missing();
        }
        Object pointsValue = matched.get("points");
        if (!(pointsValue instanceof Map<?, ?> points)) {
            return PointLookup.invalid("points must be a map in " + scope.displayKey());
        }
        Object pointValue = points.get(slot);
        if (pointValue == null) {
            return PointLookup.missing();
        }
        if (!(pointValue instanceof Map<?, ?> point)) {
            return PointLookup.invalid("point " + slot + " must be a map in " + scope.displayKey());
        }
        // The raw map is wrapped in a detached section so callers can use ConfigurationSection
        // getters. createSection turns nested maps such as respawn_location into sections, which
        // isStructurallyValidPoint needs.
        return PointLookup.found(new YamlConfiguration().createSection("point", point));
    }

    /**
     * Records with a missing, non-string or blank group or namespace are skipped, so the key
     * constructor never throws. Duplicates collapse. Set.copyOf returns an unmodifiable set with
     * no promised order.
     */
    static Set<RespawnScopeKey> scopes(YamlConfiguration config) {
        Set<RespawnScopeKey> scopes = new LinkedHashSet<>();
        for (Map<?, ?> record : records(config, false)) {
            String group = string(record.get("group"));
            String namespace = string(record.get("namespace"));
            if (group != null && namespace != null) {
                scopes.add(new RespawnScopeKey(group, namespace));
            }
        }
        return Set.copyOf(scopes);
    }

    /**
     * The slot comes from the type's storageSlot, so PLUGIN, UNKNOWN and LEGACY snapshots are
     * written into "natural".
     */
    static void write(YamlConfiguration config, RespawnLocationSnapshot snapshot) {
        writePoint(config, snapshot.scope(), snapshot.type().storageSlot(), point(snapshot));
    }

    static void importPoint(
            YamlConfiguration config,
            RespawnScopeKey scope,
            String slot,
            ConfigurationSection point
    ) {
        writePoint(config, scope, slot, sectionMap(point));
    }

    /**
     * The parsed type's storage slot must equal slot, so type "player" stored under "natural"
     * fails. present and forced must be real Booleans; the string "true" fails. When present is
     * false, no world or coordinates are needed. Otherwise the check needs a non-blank world plus
     * five finite numbers.
     */
    static boolean isStructurallyValidPoint(ConfigurationSection point, String slot) {
        if (point == null) {
            return false;
        }
        RespawnPointType type = RespawnPointType.parse(point.getString("type"));
        if (type == null || !slot.equals(type.storageSlot())) {
            return false;
        }
        ConfigurationSection location = point.getConfigurationSection("respawn_location");
        if (location == null || !(location.get("present") instanceof Boolean)
                || !(location.get("forced") instanceof Boolean)) {
            return false;
        }
        if (!location.getBoolean("present")) {
            return true;
        }
        if (!(location.get("world") instanceof String world) || world.isBlank()) {
            return false;
        }
        return finiteNumber(location.get("x"))
                && finiteNumber(location.get("y"))
                && finiteNumber(location.get("z"))
                && finiteNumber(location.get("yaw"))
                && finiteNumber(location.get("pitch"));
    }

    /**
     * Accepts any Number subtype, such as Integer or Double, but rejects NaN, infinities and
     * non-numeric values such as numeric strings.
     */
    private static boolean finiteNumber(Object value) {
        return value instanceof Number number && Double.isFinite(number.doubleValue());
    }

    /**
     * Reads strictly: a non-list root or a non-map entry throws, and so does more than one record
     * for the scope. Every other record is copied through copyMap, which drops non-string keys.
     * The matching record is merged in its original position, or a new record is appended at the
     * end. The rebuilt list replaces the old one in config.
     */
    private static void writePoint(
            YamlConfiguration config,
            RespawnScopeKey scope,
            String slot,
            Map<String, Object> point
    ) {
        List<Map<?, ?>> existingRecords = records(config, true);
        long matchingRecords = existingRecords.stream()
                .filter(record -> matches(record, scope))
                .count();
        if (matchingRecords > 1L) {
            throw new IllegalStateException("duplicate " + ROOT_KEY + " record for " + scope.displayKey());
        }

        ArrayList<Map<String, Object>> updated = new ArrayList<>();
        boolean replaced = false;
        for (Map<?, ?> rawRecord : existingRecords) {
            if (matches(rawRecord, scope)) {
                if (!replaced) {
                    updated.add(withPoint(rawRecord, scope, slot, point));
                    replaced = true;
                }
                continue;
            }
            updated.add(copyMap(rawRecord));
        }
        if (!replaced) {
            updated.add(withPoint(Map.of(), scope, slot, point));
        }
        config.set(ROOT_KEY, updated);
    }

    /**
     * The scope, group and namespace fields are always overwritten from the key. Other record keys
     * and other slots are kept. A points value that is not a map is replaced by a fresh map
     * holding only this slot.
     */
    private static Map<String, Object> withPoint(
            Map<?, ?> rawRecord,
            RespawnScopeKey scope,
            String slot,
            Map<String, Object> point
    ) {
        LinkedHashMap<String, Object> record = copyMap(rawRecord);
        record.put("scope", scope.displayKey());
        record.put("group", scope.group());
        record.put("namespace", scope.namespace());
        LinkedHashMap<String, Object> points = rawRecord.get("points") instanceof Map<?, ?> rawPoints
                ? copyMap(rawPoints)
                : new LinkedHashMap<>();
        Object existingPoint = points.get(slot);
        points.put(slot, mergePoint(
                existingPoint instanceof Map<?, ?> rawPoint ? rawPoint : Map.of(),
                point
        ));
        record.put("points", points);
        return record;
    }

    /**
     * Top-level keys of the replacement overwrite the existing ones. For respawn_location, every
     * managed key is removed before the new ones go in, so coordinates do not survive a switch to
     * present=false. For example, existing {note:n, present:true, world:w, x:1, ...} merged with
     * {present:false, forced:false} gives {note:n, present:false, forced:false}.
     */
    private static Map<String, Object> mergePoint(Map<?, ?> existing, Map<String, Object> replacement) {
        LinkedHashMap<String, Object> merged = copyMap(existing);
        replacement.forEach((key, value) -> {
            if ("respawn_location".equals(key) && value instanceof Map<?, ?> replacementLocation) {
                Object existingValue = merged.get(key);
                Map<?, ?> existingLocation = existingValue instanceof Map<?, ?> rawLocation
                        ? rawLocation
                        : Map.of();
                LinkedHashMap<String, Object> location = copyMap(existingLocation);
                for (String managedKey : List.of("present", "forced", "world", "x", "y", "z", "yaw", "pitch")) {
                    location.remove(managedKey);
                }
                location.putAll(copyMap(replacementLocation));
                merged.put(key, location);
                return;
            }
            merged.put(key, value);
        });
        return merged;
    }

    /**
     * present is true exactly when the snapshot has a world key, and coordinates are written only
     * then. This matches the present=false shortcut in isStructurallyValidPoint.
     */
    private static Map<String, Object> point(RespawnLocationSnapshot snapshot) {
        LinkedHashMap<String, Object> point = new LinkedHashMap<>();
        point.put("type", snapshot.type().serializedName());
        LinkedHashMap<String, Object> location = new LinkedHashMap<>();
        location.put("present", snapshot.worldKey() != null);
        location.put("forced", snapshot.forced());
        if (snapshot.worldKey() != null) {
            location.put("world", snapshot.worldKey());
            location.put("x", snapshot.x());
            location.put("y", snapshot.y());
            location.put("z", snapshot.z());
            location.put("yaw", snapshot.yaw());
            location.put("pitch", snapshot.pitch());
        }
        point.put("respawn_location", location);
        return point;
    }

    /**
     * Only group and namespace count; the stored "scope" display string is ignored. A blank or
     * non-string value never matches.
     */
    private static boolean matches(Map<?, ?> record, RespawnScopeKey scope) {
        return scope.group().equals(string(record.get("group")))
                && scope.namespace().equals(string(record.get("namespace")));
    }

    private static String string(Object value) {
        return value instanceof String text && !text.isBlank() ? text : null;
    }

    /**
     * Shallow copy: values, including nested maps, are reused as they are, and entries with
     * non-string keys are dropped.
     */
    private static LinkedHashMap<String, Object> copyMap(Map<?, ?> source) {
        LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
        source.forEach((key, value) -> {
            if (key instanceof String text) {
                copy.put(text, value);
            }
        });
        return copy;
    }

    /**
     * Recursively turns sections into nested LinkedHashMaps, so imported points are written into
     * the list as plain maps rather than section objects.
     */
    private static LinkedHashMap<String, Object> sectionMap(ConfigurationSection section) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            ConfigurationSection child = section.getConfigurationSection(key);
            map.put(key, child == null ? section.get(key) : sectionMap(child));
        }
        return map;
    }

    /**
     * rejectMalformed decides between throwing and silently skipping: a missing root gives an
     * empty list either way. A non-list root, or non-map entries, throw in strict mode and are
     * ignored otherwise. The result is an unmodifiable copy.
     */
    private static List<Map<?, ?>> records(YamlConfiguration config, boolean rejectMalformed) {
        Object rootValue = config.get(ROOT_KEY);
        if (rootValue == null) {
            return List.of();
        }
        if (!(rootValue instanceof List<?> rawRecords)) {
            if (rejectMalformed) {
                throw new IllegalStateException(ROOT_KEY + " must be a list");
            }
            return List.of();
        }
        ArrayList<Map<?, ?>> records = new ArrayList<>();
        for (Object value : rawRecords) {
            if (value instanceof Map<?, ?> record) {
                records.add(record);
            } else if (rejectMalformed) {
                throw new IllegalStateException(ROOT_KEY + " must contain maps only");
            }
        }
        return List.copyOf(records);
    }

    /**
     * found alone does not mean a point exists. An invalid lookup has found=true with a null point
     * and a reason. Missing has found=false. Callers must check point() for null, as
     * validatedReadablePoints does.
     */
    record PointLookup(boolean found, ConfigurationSection point, String invalidReason) {
        static PointLookup found(ConfigurationSection point) {
            return new PointLookup(true, point, null);
        }

        static PointLookup missing() {
            return new PointLookup(false, null, null);
        }

        static PointLookup invalid(String reason) {
            return new PointLookup(true, null, reason);
        }
    }
}
