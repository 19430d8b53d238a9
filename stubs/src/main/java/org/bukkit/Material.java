// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, COBBLESTONE, OAK_LOG, TORCH, DIAMOND, IRON_INGOT, BREAD, APPLE, GOLDEN_APPLE, ENDER_PEARL,
    IRON_SWORD, DIAMOND_SWORD, BOW, ARROW, SHIELD, IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS,
    RED_BED, RESPAWN_ANCHOR, GLOWSTONE;

    public int getMaxStackSize() {
        return switch (this) {
            case IRON_SWORD, DIAMOND_SWORD, BOW, SHIELD, IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS, RED_BED -> 1;
            case ENDER_PEARL -> 16;
            default -> 64;
        };
    }

    /** Armour slot index (0 boots .. 3 helmet), 4 for the off-hand, -1 for none. */
    public int equipmentSlot() {
        return switch (this) {
            case IRON_BOOTS -> 0;
            case IRON_LEGGINGS -> 1;
            case IRON_CHESTPLATE -> 2;
            case IRON_HELMET -> 3;
            case SHIELD -> 4;
            default -> -1;
        };
    }

    public static Material matchMaterial(String name) {
        // Unlike Bukkit, whitespace is not turned into underscores, so "iron ingot" gives null
        // here; only the listed constants can match.
        String plain = name.toUpperCase(java.util.Locale.ROOT).replace("MINECRAFT:", "");
        for (Material material : values()) {
            if (material.name().equals(plain)) return material;
        }
        return null;
    }
}
