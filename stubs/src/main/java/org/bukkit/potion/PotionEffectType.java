// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit.potion;

import org.bukkit.NamespacedKey;

public enum PotionEffectType {
    SPEED, SLOWNESS, HASTE, STRENGTH, JUMP_BOOST, REGENERATION, RESISTANCE, FIRE_RESISTANCE, WATER_BREATHING,
    INVISIBILITY, NIGHT_VISION, HUNGER, WEAKNESS, POISON, ABSORPTION, SATURATION, GLOWING, LUCK;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Unlisted types give null, unlike Paper.
     */
    public static PotionEffectType getByKey(NamespacedKey key) {
        for (PotionEffectType type : values()) {
            if (type.getKey().equals(key)) return type;
        }
        return null;
    }
}
