/*
 * Moves one scope's legacy record from the "respawns_v2" map into the list-based records that
 * RespawnScopeRecordSchema handles. migrate looks up the record by the scope's legacy storage key
 * and checks its marker, group and namespace. It then validates the legacy points and the caller's
 * per-point check, and validates the scope's current points. Only after that does it import legacy
 * points into slots that are empty or structurally invalid. It removes the legacy record only when
 * it holds nothing beyond the known keys.
 */
package local.ndxf.plugin.worldsinv.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class RespawnScopeMigrator {
    static final String LEGACY_ROOT = "respawns_v2";
    static final String RECORD_SCOPE_KEY = "record_scope";
    static final String RECORD_SCOPE_VALUE = "config_group_namespace";
    private static final List<String> SLOTS = List.of("natural", "player", "world");

    private RespawnScopeMigrator() {
    }

    /**
     * Returns false, with config untouched, when no matching legacy record exists or the validator
     * rejects any point. Returns true once the record matched and passed validation, even if
     * nothing was imported. Malformed legacy points or malformed current records throw
     * IllegalStateException before any write. The validator receives each slot name with its
     * legacy section.
     */
    static boolean migrate(
            YamlConfiguration config,
            RespawnScopeKey scope,
            BiPredicate<String, ConfigurationSection> pointScopeValidator
    ) {
        ConfigurationSection root = config.getConfigurationSection(LEGACY_ROOT);
        ConfigurationSection record = root == null ? null : root.getConfigurationSection(scope.legacyStorageKey());
        if (!matches(record, scope)) {
            return false;
        }

        Map<String, ConfigurationSection> legacyPoints = validatedLegacyPoints(record);
        // Validate every legacy point before touching any readable destination slot.
        boolean allPointsMatchScope = legacyPoints.entrySet().stream()
                .allMatch(entry -> pointScopeValidator.test(entry.getKey(), entry.getValue()));
        if (!allPointsMatchScope) {
            return false;
        }
        Map<String, RespawnScopeRecordSchema.PointLookup> readablePoints =
                validatedReadablePoints(config, scope);
        legacyPoints.forEach((slot, legacyPoint) -> {
            RespawnScopeRecordSchema.PointLookup readable = readablePoints.get(slot);
            // get never returns null because validatedReadablePoints stores every slot. A found
            // lookup here always has a point, because invalid lookups threw earlier. A
            // structurally valid current point wins over the legacy one.
            if (!readable.found() || !RespawnScopeRecordSchema.isStructurallyValidPoint(readable.point(), slot)) {
                RespawnScopeRecordSchema.importPoint(config, scope, slot, legacyPoint);
            }
        });
        // Any unknown key on the record or under points keeps the legacy record in place, so that
        // data stays stored. The whole legacy root is dropped once its last scope is gone.
        if (canRemoveAfterImport(record)) {
            root.set(scope.legacyStorageKey(), null);
            if (root.getKeys(false).isEmpty()) {
                config.set(LEGACY_ROOT, null);
            }
        }
        return true;
    }

    /**
     * A missing "points" yields an empty map; migrate then imports nothing but may still delete
     * the record. A "points" value or slot value that exists but is not a section throws, as does
     * any structurally invalid point. Entries follow SLOTS order.
     */
    private static Map<String, ConfigurationSection> validatedLegacyPoints(ConfigurationSection record) {
        Map<String, ConfigurationSection> pointsBySlot = new LinkedHashMap<>();
        ConfigurationSection points = record.getConfigurationSection("points");
        if (points == null) {
            if (record.contains("points")) {
                throw new IllegalStateException("legacy respawn points must be a section");
            }
            return pointsBySlot;
        }
        for (String slot : SLOTS) {
            ConfigurationSection point = points.getConfigurationSection(slot);
            if (point == null) {
                if (points.contains(slot)) {
                    throw new IllegalStateException(
                            "legacy respawn point in slot " + slot + " must be a section");
                }
                continue;
            }
            if (!RespawnScopeRecordSchema.isStructurallyValidPoint(point, slot)) {
                throw new IllegalStateException("invalid legacy respawn point in slot " + slot);
            }
            pointsBySlot.put(slot, point);
        }
        return pointsBySlot;
    }

    /**
     * Throws on any slot whose lookup is invalid: a non-list root, duplicate scope records, or a
     * points or slot value that is not a map. Missing and valid slots are kept for the import
     * decision.
     */
    private static Map<String, RespawnScopeRecordSchema.PointLookup> validatedReadablePoints(
            YamlConfiguration config,
            RespawnScopeKey scope
    ) {
        Map<String, RespawnScopeRecordSchema.PointLookup> pointsBySlot = new LinkedHashMap<>();
        for (String slot : SLOTS) {
            RespawnScopeRecordSchema.PointLookup point =
                    RespawnScopeRecordSchema.findPoint(config, scope, slot);
            if (point.found() && point.point() == null) {
                throw new IllegalStateException(point.invalidReason());
            }
            pointsBySlot.put(slot, point);
        }
        return pointsBySlot;
    }

    /**
     * Besides sitting under the scope's legacy key, the record must carry the exact marker value
     * and the same group and namespace strings, so a record written for another scope is never
     * imported.
     */
    private static boolean matches(ConfigurationSection record, RespawnScopeKey scope) {
        return record != null
                && RECORD_SCOPE_VALUE.equals(record.getString(RECORD_SCOPE_KEY))
                && scope.group().equals(record.getString("group"))
                && scope.namespace().equals(record.getString("namespace"));
    }

    /**
     * Allows removal only if the record's own keys are a subset of the four known keys, and any
     * points section holds only the three slot names. For example, an extra "note" key keeps the
     * record.
     */
    private static boolean canRemoveAfterImport(ConfigurationSection record) {
        if (!List.of("record_scope", "group", "namespace", "points").containsAll(record.getKeys(false))) {
            return false;
        }
        ConfigurationSection points = record.getConfigurationSection("points");
        return points == null || SLOTS.containsAll(points.getKeys(false));
    }
}
