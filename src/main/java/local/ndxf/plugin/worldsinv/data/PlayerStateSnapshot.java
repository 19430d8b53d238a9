/*
 * Holds one player's state for a group and profile, either copied from a live player or built from
 * defaults, and writes it into configuration sections. Each category (inventory, ender chest,
 * health, hunger, experience, potion effects, game mode) is filled only when the options enable it
 * and is null otherwise. writeTo and writeGameModeTo use the same options to decide what to write.
 * Item arrays are deep-copied on the way in and on the way out, so later changes to the player or
 * to the written section do not reach the snapshot.
 */
package local.ndxf.plugin.worldsinv.data;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import local.ndxf.plugin.worldsinv.config.AddonConfig;

import org.bukkit.GameMode;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/** Immutable player state, captured from a player or built from defaults. */
public final class PlayerStateSnapshot {
    private final UUID playerId;
    private final String group;
    private final PlayerStateProfile profile;
    private final AddonConfig.Options options;
    private final ItemStack[] inventory;
    private final ItemStack[] armor;
    private final ItemStack[] extra;
    private final ItemStack[] enderChest;
    /**
     * Boxed so that null can mark a category that was not captured.
     */
    private final Double health;
    private final Double maxHealth;
    private final Integer food;
    private final Float saturation;
    private final Float exhaustion;
    private final Integer level;
    private final Float experience;
    private final Integer totalExperience;
    private final List<PotionEffect> potionEffects;
    private final GameMode gameMode;

    private PlayerStateSnapshot(UUID playerId, String group, PlayerStateProfile profile,
            AddonConfig.Options options, ItemStack[] inventory, ItemStack[] armor,
            ItemStack[] extra, ItemStack[] enderChest, Double health, Double maxHealth,
            Integer food, Float saturation, Float exhaustion, Integer level,
            Float experience, Integer totalExperience, List<PotionEffect> potionEffects,
            GameMode gameMode) {
        // The identity fields are required, but the constructor accepts null for any state field.
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        this.group = Objects.requireNonNull(group, "group");
        this.profile = Objects.requireNonNull(profile, "profile");
        this.options = Objects.requireNonNull(options, "options");
        // Each slot is cloned, so later inventory changes on the player do not alter the snapshot.
        this.inventory = copyItems(inventory);
        this.armor = copyItems(armor);
        this.extra = copyItems(extra);
        this.enderChest = copyItems(enderChest);
        this.health = health;
        this.maxHealth = maxHealth;
        this.food = food;
        this.saturation = saturation;
        this.exhaustion = exhaustion;
        this.level = level;
        this.experience = experience;
        this.totalExperience = totalExperience;
        // List.copyOf makes an unmodifiable copy and throws on null elements.
        this.potionEffects = potionEffects == null ? null : List.copyOf(potionEffects);
        this.gameMode = gameMode;
    }

    /**
     * Copies only the enabled categories from the live player. maxHealth is the attribute's base
     * value, without modifiers. When no attribute is given or the player lacks it, maxHealth stays
     * null even with health enabled, and validVitals rejects that.
     */
    static PlayerStateSnapshot capture(Player player, String group,
            PlayerStateProfile profile, AddonConfig.Options options,
            Attribute maxHealthAttribute) {
        AttributeInstance maxHealth = maxHealthAttribute == null
                ? null : player.getAttribute(maxHealthAttribute);
        return new PlayerStateSnapshot(player.getUniqueId(), group, profile, options,
                options.separateInventory() ? player.getInventory().getContents() : null,
                options.separateInventory()
                        ? player.getInventory().getArmorContents() : null,
                options.separateInventory()
                        ? player.getInventory().getExtraContents() : null,
                options.separateEnderChest() ? player.getEnderChest().getContents() : null,
                options.separateHealth() ? player.getHealth() : null,
                options.separateHealth() && maxHealth != null
                        ? maxHealth.getBaseValue() : null,
                options.separateHunger() ? player.getFoodLevel() : null,
                options.separateHunger() ? player.getSaturation() : null,
                options.separateHunger() ? player.getExhaustion() : null,
                options.separateExperience() ? player.getLevel() : null,
                options.separateExperience() ? player.getExp() : null,
                options.separateExperience() ? player.getTotalExperience() : null,
                options.separatePotionEffects()
                        ? List.copyOf(player.getActivePotionEffects()) : null,
                options.separateGamemode() ? player.getGameMode() : null);
    }

    /**
     * Builds a fresh state of empty slot arrays of the given sizes, health and maximum 20, food
     * 20, saturation 5, exhaustion 0, zero level and experience, no effects and the given game
     * mode.
     */
    static PlayerStateSnapshot emptyDefaults(UUID playerId, String group,
            PlayerStateProfile profile, AddonConfig.Options options,
            GameMode defaultGameMode, int inventorySize, int armorSize,
            int extraSize, int enderChestSize) {
        return new PlayerStateSnapshot(playerId, group, profile, options,
                options.separateInventory() ? new ItemStack[inventorySize] : null,
                options.separateInventory() ? new ItemStack[armorSize] : null,
                options.separateInventory() ? new ItemStack[extraSize] : null,
                options.separateEnderChest() ? new ItemStack[enderChestSize] : null,
                options.separateHealth() ? 20.0D : null,
                options.separateHealth() ? 20.0D : null,
                options.separateHunger() ? 20 : null,
                options.separateHunger() ? 5.0F : null,
                options.separateHunger() ? 0.0F : null,
                options.separateExperience() ? 0 : null,
                options.separateExperience() ? 0.0F : null,
                options.separateExperience() ? 0 : null,
                options.separatePotionEffects() ? List.of() : null,
                options.separateGamemode() ? defaultGameMode : null);
    }

    public UUID playerId() {
        return playerId;
    }

    public String group() {
        return group;
    }

    public PlayerStateProfile profile() {
        return profile;
    }

    /**
     * Writes only enabled categories, each under a fixed key; keys of disabled categories are left
     * as they are in the section. Arrays are copied again so the section never shares ItemStack
     * instances with the snapshot.
     */
    void writeTo(ConfigurationSection profileSection) {
        if (options.separateInventory()) {
            profileSection.set("inventory", copyItems(inventory));
            profileSection.set("armor", copyItems(armor));
            profileSection.set("extra", copyItems(extra));
        }
        if (options.separateEnderChest()) {
            profileSection.set("ender_chest", copyItems(enderChest));
        }
        if (options.separateHealth()) {
            profileSection.set("health", health);
            profileSection.set("max_health", maxHealth);
        }
        if (options.separateHunger()) {
            profileSection.set("food", food);
            profileSection.set("saturation", saturation);
            profileSection.set("exhaustion", exhaustion);
        }
        if (options.separateExperience()) {
            profileSection.set("level", level);
            profileSection.set("exp", experience);
            profileSection.set("total_exp", totalExperience);
        }
        if (options.separatePotionEffects()) {
            profileSection.set("potion_effects", potionEffects);
        }
    }

    /**
     * Game mode goes to the group section, not the profile section. When game mode separation is
     * off, it is removed there along with any nested copies.
     */
    void writeGameModeTo(ConfigurationSection groupSection) {
        if (options.separateGamemode()) {
            PlayerStateGameModeSchema.write(groupSection, gameMode);
        } else {
            PlayerStateGameModeSchema.clear(groupSection);
        }
    }

    /**
     * A null array stays null, and so do null slots; every other slot is cloned.
     */
    private static ItemStack[] copyItems(ItemStack[] contents) {
        if (contents == null) {
            return null;
        }
        ItemStack[] copy = new ItemStack[contents.length];
        for (int index = 0; index < contents.length; index++) {
            copy[index] = contents[index] == null ? null : contents[index].clone();
        }
        return copy;
    }

    /**
     * Arrays are compared element by element and boxed values with Objects.equals.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof PlayerStateSnapshot other)) {
            return false;
        }
        return playerId.equals(other.playerId) && group.equals(other.group)
                && profile == other.profile && options.equals(other.options)
                && Arrays.equals(inventory, other.inventory)
                && Arrays.equals(armor, other.armor)
                && Arrays.equals(extra, other.extra)
                && Arrays.equals(enderChest, other.enderChest)
                && Objects.equals(health, other.health)
                && Objects.equals(maxHealth, other.maxHealth)
                && Objects.equals(food, other.food)
                && Objects.equals(saturation, other.saturation)
                && Objects.equals(exhaustion, other.exhaustion)
                && Objects.equals(level, other.level)
                && Objects.equals(experience, other.experience)
                && Objects.equals(totalExperience, other.totalExperience)
                && Objects.equals(potionEffects, other.potionEffects)
                && gameMode == other.gameMode;
    }

    @Override
    public int hashCode() {
        // Objects.hash would hash arrays by identity, so the four arrays are added with
        // Arrays.hashCode to stay consistent with equals.
        int result = Objects.hash(playerId, group, profile, options, health, maxHealth,
                food, saturation, exhaustion, level, experience, totalExperience,
                potionEffects, gameMode);
        result = 31 * result + Arrays.hashCode(inventory);
        result = 31 * result + Arrays.hashCode(armor);
        result = 31 * result + Arrays.hashCode(extra);
        result = 31 * result + Arrays.hashCode(enderChest);
        return result;
    }
}
