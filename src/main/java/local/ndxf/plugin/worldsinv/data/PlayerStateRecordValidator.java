/*
 * Decides whether a stored player state can be applied to a player, checking only the categories
 * the options enable. Item arrays must exist and fit the player's current slot counts. Vitals,
 * hunger and experience must be present, finite and within fixed ranges, while potion effects and
 * game mode only need to be present.
 */
package local.ndxf.plugin.worldsinv.data;

import java.util.List;

import local.ndxf.plugin.worldsinv.config.AddonConfig;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

final class PlayerStateRecordValidator {
    private static final double MAXIMUM_HEALTH = 1024.0D;
    private static final float MAXIMUM_EXHAUSTION = 40.0F;

    private PlayerStateRecordValidator() {
    }

    static boolean isSafe(Player player, AddonConfig.Options options,
            ItemStack[] inventory,
            ItemStack[] armor, ItemStack[] extra,
            ItemStack[] enderChest, Double health, Double maxHealth, Integer food,
            Float saturation, Float exhaustion, Integer level, Float experience,
            Integer totalExperience, List<PotionEffect> effects, GameMode gameMode) {
        // Shorter arrays are allowed: against a capacity of 36, 30 stored slots pass and 41 fail.
        if (options.separateInventory() && (!fits(inventory,
                player.getInventory().getContents().length)
                || !fits(armor, player.getInventory().getArmorContents().length)
                || !fits(extra, player.getInventory().getExtraContents().length))) {
            return false;
        }
        if (options.separateEnderChest()
                && !fits(enderChest, player.getEnderChest().getSize())) {
            return false;
        }
        if (options.separateHealth() && !validVitals(health, maxHealth)) {
            return false;
        }
        if (options.separateHunger() && !validHunger(food, saturation, exhaustion)) {
            return false;
        }
        if (options.separateExperience()
                && !validExperience(level, experience, totalExperience)) {
            return false;
        }
        if (options.separatePotionEffects() && effects == null) {
            return false;
        }
        return !options.separateGamemode() || gameMode != null;
    }

    /**
     * Health must be above zero and not above the maximum, so 25 with a maximum of 20 fails. The
     * maximum must lie in (0, 1024], and NaN or infinity fails the isFinite checks.
     */
    static boolean validVitals(Double health, Double maxHealth) {
        return health != null && maxHealth != null && Double.isFinite(health)
                && Double.isFinite(maxHealth)
                && maxHealth > 0.0D && maxHealth <= MAXIMUM_HEALTH
                && health > 0.0D && health <= maxHealth;
    }

    /**
     * Food and saturation must lie within 0 to 20 and exhaustion within 0 to 40, all inclusive;
     * null or non-finite values fail.
     */
    static boolean validHunger(Integer food, Float saturation, Float exhaustion) {
        return food != null && saturation != null && exhaustion != null
                && food >= 0 && food <= 20 && Float.isFinite(saturation)
                && saturation >= 0.0F && saturation <= 20.0F
                && Float.isFinite(exhaustion) && exhaustion >= 0.0F
                && exhaustion <= MAXIMUM_EXHAUSTION;
    }

    /**
     * experience must be within [0, 1], while level and total only need to be non-negative.
     */
    static boolean validExperience(Integer level, Float experience, Integer totalExperience) {
        return level != null && experience != null && totalExperience != null
                && level >= 0 && totalExperience >= 0 && Float.isFinite(experience)
                && experience >= 0.0F && experience <= 1.0F;
    }

    /**
     * A null array fails, while an empty one passes.
     */
    private static boolean fits(ItemStack[] items, int capacity) {
        return items != null && items.length <= capacity;
    }
}
