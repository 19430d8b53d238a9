// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit.entity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import com.destroystokyo.paper.event.player.PlayerSetSpawnEvent;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.*;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** An online player (a new object at each join), with the state vanilla keeps in playerdata. */
public final class Player implements OfflinePlayer, CommandSender {
    private final String name;
    private final UUID uuid;
    private final EntityScheduler scheduler;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(27);
    private final AttributeInstance maxHealth = new AttributeInstance(20D, value -> this.health = Math.min(this.health, value));
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private Location location;
    private Location respawnLocation;
    private double health = 20D;
    private int food = 20;
    private int level;
    private int totalExperience;
    private float saturation = 5F;
    private float exhaustion;
    private float exp;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean respawnForced;
    private boolean dead;
    private boolean online;

    public Player(String name, Location location, Function<Player, EntityScheduler> scheduler) {
        this.name = name;
        this.uuid = offlineUuid(name);
        this.location = location;
        this.scheduler = scheduler.apply(this);
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public EntityScheduler getScheduler() { return scheduler; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public void setLocation(Location location) { this.location = location.clone(); }
    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    public double getHealth() { return health; }
    public int getFoodLevel() { return food; }
    public void setFoodLevel(int food) { this.food = food; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float saturation) { this.saturation = saturation; }
    public float getExhaustion() { return exhaustion; }
    public void setExhaustion(float exhaustion) { this.exhaustion = exhaustion; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public float getExp() { return exp; }
    public int getTotalExperience() { return totalExperience; }
    public void setTotalExperience(int totalExperience) { this.totalExperience = totalExperience; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }
    public boolean isDead() { return dead; }
    public void setDead(boolean dead) { this.dead = dead; }
    public boolean isRespawnForced() { return respawnForced; }
    /**
     * Only MAX_HEALTH gives an instance in this stub; every other attribute gives null, whereas a
     * real player also has the other generic attributes.
     */
    public AttributeInstance getAttribute(Attribute attribute) { return attribute == Attribute.MAX_HEALTH ? maxHealth : null; }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    @Override public boolean isPermissionSet(String node) { return permissions.containsKey(node); }
    /**
     * A node that was never set is false here for everyone; Bukkit falls back to the permission's
     * default, which grants unknown nodes to operators.
     */
    @Override public boolean hasPermission(String node) { return Boolean.TRUE.equals(permissions.get(node)); }

    public void setExp(float exp) {
        if (exp < 0F || exp > 1F) throw new IllegalArgumentException("Experience progress must be between 0.0 and 1.0 (" + exp + ")");
        this.exp = exp;
    }

    public void setHealth(double health) {
        if (health < 0D || health > maxHealth.getValue()) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth.getValue());
        this.health = health;
    }

    /**
     * Any effect of the same type is overwritten, and the result is always true; Paper hands the
     * effect to vanilla, which merges it with an existing one.
     */
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public boolean addPotionEffects(Collection<PotionEffect> effects) {
        effects.forEach(this::addPotionEffect);
        return true;
    }

    /** One tick of the effects' time (the server calls it every tick). */
    public void tickEffects() {
        // This method exists only in this stub, where tests drive effect time by hand; a negative
        // duration never counts down or expires, and an effect is dropped once it reaches 0.
        effects.replaceAll((type, effect) -> effect.getDuration() < 0 ? effect : effect.withDuration(effect.getDuration() - 1));
        effects.values().removeIf(effect -> effect.getDuration() == 0);
    }

    /** Moves the player at once; a change of world fires PlayerChangedWorldEvent. */
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        // The move happens at once, and the returned future is already complete. Paper teleports
        // asynchronously and also fires a cancellable PlayerTeleportEvent, which this stub never
        // fires.
        if (!online || dead) return CompletableFuture.completedFuture(false);
        World from = getWorld();
        location = target.clone();
        if (from != location.getWorld()) Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        return CompletableFuture.completedFuture(true);
    }

    public Location getRespawnLocation() {
        return getRespawnLocation(true);
    }

    /** The stored block position; validated, where vanilla would respawn there (null when the bed or charged anchor is gone and it is not forced). */
    public Location getRespawnLocation(boolean loadLocationAndValidate) {
        if (respawnLocation == null || !loadLocationAndValidate) return respawnLocation == null ? null : respawnLocation.clone();
        Block block = respawnLocation.getBlock();
        // Only RED_BED counts as a valid bed here, while vanilla accepts a bed of any colour.
        if (block.getType() == Material.RED_BED) return respawnLocation.clone().add(0.5D, 0.5625D, 0.5D);
        if (block.getBlockData() instanceof RespawnAnchor anchor && anchor.getCharges() > 0) return respawnLocation.clone().add(0.5D, 1D, 0.5D);
        return respawnForced ? respawnLocation.clone().add(0.5D, 0D, 0.5D) : null;
    }

    public void setRespawnLocation(Location location, boolean force) {
        setRespawnLocation(location, force, PlayerSetSpawnEvent.Cause.PLUGIN);
    }

    /** Fires PlayerSetSpawnEvent with the cause and keeps the block position the event then says, unless it was cancelled. */
    public boolean setRespawnLocation(Location location, boolean force, PlayerSetSpawnEvent.Cause cause) {
        PlayerSetSpawnEvent event = new PlayerSetSpawnEvent(this, cause, location == null ? null : location.clone(), force);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        Location at = event.getLocation();
        respawnLocation = at == null || at.getWorld() == null ? null
                : new Location(at.getWorld(), at.getBlockX(), at.getBlockY(), at.getBlockZ(), at.getYaw(), 0F);
        respawnForced = respawnLocation != null && event.isForced();
        return true;
    }

    public void setPermission(String node, Boolean value) {
        if (value == null) permissions.remove(node);
        else permissions.put(node, value);
    }

    @Override
    public void sendMessage(String message) {
        // The text goes to the console with a "[to name]" prefix instead of reaching the player.
        Bukkit.getServer().getConsoleSender().sendMessage("[to " + name + "] " + message);
    }

    /** Writes the state to {@code <server>/playerdata/<uuid>.yml}. */
    public void saveData() {
        // Paper saves player data as NBT in a .dat file under the main world's playerdata folder;
        // this stub writes YAML instead.
        YamlConfiguration data = new YamlConfiguration();
        Object[] values = {inventory.getContents(), enderChest.getContents(), health, maxHealth.getBaseValue(), food, saturation,
                exhaustion, level, exp, totalExperience, getActivePotionEffects(), gameMode.name(), dead};
        for (int index = 0; index < KEYS.length; index++) data.set(KEYS[index], values[index]);
        writeLocation(data, "location", location);
        if (respawnLocation != null) writeLocation(data, "respawn", respawnLocation);
        data.set("respawn.forced", respawnLocation == null ? null : respawnForced);
        try {
            data.save(dataFile());
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot save the player data of " + name, exception);
        }
    }

    private static final String[] KEYS = {"inventory", "ender_chest", "health", "max_health", "food", "saturation", "exhaustion",
            "level", "exp", "total_exp", "effects", "game_mode", "dead"};

    /** Reads what {@link #saveData()} wrote; false when there is no file. */
    public boolean loadData() throws IOException, InvalidConfigurationException {
        // Bukkit's loadData returns nothing; this stub reports false when no file exists.
        if (!dataFile().isFile()) return false;
        YamlConfiguration data = new YamlConfiguration();
        data.load(dataFile());
        location = Objects.requireNonNullElse(readLocation(data.getConfigurationSection("location")), location);
        inventory.setContents(data.getList("inventory").toArray(new ItemStack[0]));
        enderChest.setContents(data.getList("ender_chest").toArray(new ItemStack[0]));
        maxHealth.setBaseValue(data.getDouble("max_health"));
        health = data.getDouble("health");
        food = data.getInt("food");
        saturation = (float) data.getDouble("saturation");
        exhaustion = (float) data.getDouble("exhaustion");
        level = data.getInt("level");
        exp = (float) data.getDouble("exp");
        totalExperience = data.getInt("total_exp");
        data.getList("effects").forEach(effect -> addPotionEffect((PotionEffect) effect));
        gameMode = GameMode.valueOf(data.getString("game_mode"));
        dead = data.getBoolean("dead");
        respawnLocation = readLocation(data.getConfigurationSection("respawn"));
        respawnForced = data.getBoolean("respawn.forced");
        return true;
    }

    private File dataFile() {
        return new File(Bukkit.getServer().getWorldContainer(), "playerdata/" + uuid + ".yml");
    }

    private static void writeLocation(ConfigurationSection data, String path, Location at) {
        data.set(path + ".world", at.getWorld().getKey().asString());
        data.set(path + ".xyz", List.of(at.getX(), at.getY(), at.getZ(), (double) at.getYaw(), (double) at.getPitch()));
    }

    private static Location readLocation(ConfigurationSection section) {
        World world = section == null ? null : Bukkit.getWorld(NamespacedKey.fromString(section.getString("world")));
        if (world == null) return null;
        List<?> xyz = section.getList("xyz");
        double[] v = xyz.stream().mapToDouble(n -> ((Number) n).doubleValue()).toArray();
        return new Location(world, v[0], v[1], v[2], (float) v[3], (float) v[4]);
    }
}
