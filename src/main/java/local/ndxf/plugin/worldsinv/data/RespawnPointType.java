/*
 * Lists the stored respawn point types, each tied to the storage slot name its record is written
 * under. serializedName gives the lower-case form, and parse reads it back.
 */
package local.ndxf.plugin.worldsinv.data;

import java.util.Locale;

public enum RespawnPointType {
    BED("natural"),
    ANCHOR("natural"),
    PLAYER("player"),
    WORLD("world"),
    PLUGIN("natural"),
    UNKNOWN("natural"),
    LEGACY("natural");

    private final String storageSlot;

    RespawnPointType(String storageSlot) {
        this.storageSlot = storageSlot;
    }

    public String storageSlot() {
        return storageSlot;
    }

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Trims the value and ignores case, so " Bed " gives BED. Null, blank or unknown text gives
     * null instead of throwing.
     */
    public static RespawnPointType parse(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return RespawnPointType.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
