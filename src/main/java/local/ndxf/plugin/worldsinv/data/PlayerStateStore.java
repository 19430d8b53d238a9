/*
 * Keeps per-player state for each configured world group in YAML files managed by
 * PlayerDataFileRepository. That state covers inventory, ender chest, health, hunger, experience,
 * potion effects, game mode and respawn points scoped by group and namespace. Player snapshots are
 * either written at once or queued in PlayerStateWriteQueue, whose writer is persistSnapshot.
 * Loads flush that player's queue first, then validate every required field before changing the
 * live player. Respawn saves sit in pendingRespawnWrites and are written by maintenance tasks
 * under reference-counted per-key locks, with retries. closeAndFlush switches acceptingWrites off
 * for good, so later respawn saves, clears and maintenance submissions are refused.
 */
package local.ndxf.plugin.worldsinv.data;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

import local.ndxf.plugin.worldsinv.WorldsInventories;
import local.ndxf.plugin.worldsinv.config.AddonConfig;
import local.ndxf.plugin.worldsinv.config.GroupNamePolicy;
import local.ndxf.plugin.worldsinv.config.WorldKey;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public final class PlayerStateStore {
    /**
     * Resolved once when the class loads. It can be null when neither registry key exists;
     * maxHealthAttribute then returns null, and health handling falls back to the stored maximum.
     */
    private static final Attribute MAX_HEALTH_ATTRIBUTE = resolveMaxHealthAttribute();
    /**
     * Tag written into respawn records to say how they are keyed. CONFIG_GROUP_RESPAWN_RECORD and
     * CONFIG_GROUP_STATE_RECORD share the same text but are stored under different keys, so the
     * two never collide.
     */
    private static final String RESPAWN_RECORD_SCOPE_KEY = "record_scope";
    private static final String CONFIG_GROUP_RESPAWN_RECORD = "config_group";
    /**
     * Root section of older namespaced respawn records. findTypedRespawnState and
     * opaqueRespawnScopes read it only when RespawnScopeRecordSchema has nothing for a scope.
     */
    private static final String SCOPED_RESPAWNS_KEY = "respawns_v2";
    private static final String GROUP_NAMESPACE_RESPAWN_RECORD = "config_group_namespace";
    private static final String STATE_RECORD_SCOPE_KEY = "state_record_scope";
    private static final String CONFIG_GROUP_STATE_RECORD = "config_group";
    private final WorldsInventories plugin;
    private final PlayerDataFileRepository files;
    private final PlayerStateWriteQueue stateWrites;
    /**
     * Latest unsaved respawn snapshot per key, so a newer save replaces an older one. An entry is
     * removed only with remove(key, snapshot) after that exact snapshot is written, so a save that
     * lands during the write survives.
     */
    private final Map<RespawnLocationSnapshot.RespawnKey, RespawnLocationSnapshot> pendingRespawnWrites = new ConcurrentHashMap<>();
    /**
     * Keys with a write task already submitted. Adding returns false while a task is pending,
     * which keeps the queue to one write task per key.
     */
    private final Set<RespawnLocationSnapshot.RespawnKey> scheduledRespawnWrites = ConcurrentHashMap.newKeySet();
    /**
     * Same de-duplication as scheduledRespawnWrites, but for tasks on the retry path after a
     * failed write.
     */
    private final Set<RespawnLocationSnapshot.RespawnKey> scheduledRespawnRetries = ConcurrentHashMap.newKeySet();
    /**
     * Lock entries with a reference count. An entry is created on first acquire and removed when
     * the last holder releases it, so the map only holds keys that are in use.
     */
    private final Map<RespawnLocationSnapshot.RespawnKey, RespawnLockEntry> respawnLocks = new ConcurrentHashMap<>();
    /**
     * Per-key change counter. Saves and world syncs advance it, and clears compare it against a
     * snapshot taken earlier, so a scope changed after a clear was requested is left alone.
     */
    private final RespawnMutationTracker respawnMutations = new RespawnMutationTracker();
    private final RespawnPointCache respawnPointCache = new RespawnPointCache();
    /**
     * World default respawn points by scope. initializeWorldDefaults writes them into each player
     * file that the repository reports as newly created.
     */
    private final Map<RespawnScopeKey, WorldRespawnPointSnapshot> worldDefaults = new ConcurrentHashMap<>();
    /**
     * Newest synchronization generation per scope. A running batch whose generation no longer
     * equals this value stops and reports itself as superseded.
     */
    private final Map<RespawnScopeKey, Long> worldSyncGenerations = new ConcurrentHashMap<>();
    /**
     * Guards activeRespawnClears and pairs each acceptingWrites check with the change that follows
     * it. closeAndFlush waits on this monitor until running clears finish.
     */
    private final Object lifecycleMonitor = new Object();
    private final AtomicBoolean acceptingWrites = new AtomicBoolean(true);
    private int activeRespawnClears;
    /**
     * Each warned set makes its log message appear once per key. closeAndFlush empties all three,
     * and releasePlayer removes one player's entries from warnedInvalidStateRecords.
     */
    private final Set<String> warnedUnsafeStorageGroups = ConcurrentHashMap.newKeySet();
    private final Set<String> warnedRespawnKeyCollisions = ConcurrentHashMap.newKeySet();
    private final Set<String> warnedInvalidStateRecords = ConcurrentHashMap.newKeySet();

    /**
     * Player files live in a "data" folder inside the plugin folder. The queue is given
     * persistSnapshot as its writer, so every queued snapshot is stored through updatePlayerFile
     * and can seed world defaults into a new file.
     */
    public PlayerStateStore(WorldsInventories plugin) {
        this.plugin = plugin;
        Path dataFolder = plugin.getDataFolder().toPath().resolve("data");
        this.files = new PlayerDataFileRepository(dataFolder, plugin.getLogger());
        this.stateWrites = new PlayerStateWriteQueue(this::persistSnapshot, plugin.getLogger());
    }

    public Optional<PlayerStateSnapshot> captureCurrent(Player player, String group, AddonConfig.Options options) {
        return captureCurrent(player, group, PlayerStateProfile.UNSPLIT, options);
    }

    /**
     * Returns empty without reading the player when the group is rejected by isWritableGroupSafe.
     * Otherwise it captures a snapshot that also carries the resolved max-health attribute.
     */
    public Optional<PlayerStateSnapshot> captureCurrent(Player player, String group, PlayerStateProfile profile, AddonConfig.Options options) {
        if (!isWritableGroupSafe(group)) {
            return Optional.empty();
        }
        return Optional.of(PlayerStateSnapshot.capture(player, group, profile, options, MAX_HEALTH_ATTRIBUTE));
    }

    public boolean saveCurrent(Player player, String group, AddonConfig.Options options) {
        return saveCurrent(player, group, PlayerStateProfile.UNSPLIT, options);
    }

    /**
     * Writes the snapshot at once through saveNow, then records the group-level game mode. When
     * game modes are not kept separate it passes null, which clears any stored mode. Returns false
     * if either step fails; the snapshot stays written even when the game-mode step fails.
     */
    public boolean saveCurrent(Player player, String group, PlayerStateProfile profile, AddonConfig.Options options) {
        Optional<PlayerStateSnapshot> snapshot = captureCurrent(player, group, profile, options);
        if (snapshot.isEmpty() || !stateWrites.saveNow(snapshot.get())) {
            return false;
        }
        return persistGroupGameMode(player.getUniqueId(), group, options.separateGamemode() ? player.getGameMode() : null);
    }

    /**
     * Writes a default state sized to the player's current inventory, armor, extra and ender-chest
     * arrays. It does so only when no record exists yet for this group and profile, so an existing
     * state is never replaced by defaults.
     */
    public boolean seedEmptyState(Player player, String group, PlayerStateProfile profile, AddonConfig.Options options, GameMode defaultGameMode) {
        if (!isWritableGroupSafe(group)) {
            return false;
        }
        PlayerStateSnapshot snapshot = PlayerStateSnapshot.emptyDefaults(
            player.getUniqueId(),
            group, profile,
            options,
            defaultGameMode,
            player.getInventory().getContents().length,
            player.getInventory().getArmorContents().length,
            player.getInventory().getExtraContents().length,
            player.getEnderChest().getSize()
        );
        // Queued snapshots are written first so that the existence check below sees them. Without
        // this, a queued write landing later could overwrite the seed, or the seed could be
        // written over real data. Any failed flush aborts seeding.
        if (stateWrites.flushPlayer(player.getUniqueId()).failed() > 0) {
            return false;
        }
        return updatePlayerFile(group, player.getUniqueId(), config -> {
            if (findGroupSection(config, group, profile) != null) {
                return true;
            }
            writeSnapshot(config, snapshot);
            // The game mode goes on the group section, not on a split profile's section. That
            // matches where persistGroupGameMode and readGroupOrLegacyGameMode look for it.
            snapshot.writeGameModeTo(groupSection(config, group));
            return true;
        });
    }

    /**
     * The snapshot is written later by persistSnapshot. Returns false when the group is rejected
     * or the queue does not accept the snapshot.
     */
    public boolean queueStable(PlayerStateSnapshot snapshot) {
        return isWritableGroupSafe(snapshot.group()) && stateWrites.enqueue(snapshot);
    }

    /**
     * Adds up the counts from the state queue flush and from writing this player's pending respawn
     * snapshots, so failed above zero means some write did not land.
     */
    public FlushResult flushPlayer(UUID uuid) {
        return FlushResult.from(stateWrites.flushPlayer(uuid)).plus(flushRespawnWrites(uuid));
    }

    public boolean hasCapturedSnapshot(UUID uuid) {
        return stateWrites.hasSnapshot(uuid);
    }

    /**
     * Drops queued state writes and unsaved respawn snapshots for the player without storing them.
     * Keys are gathered into one set first, then each is removed under its lock. A write or retry
     * task that runs later finds no pending entry, returns SKIPPED and stops.
     */
    public void discardPlayer(UUID uuid) {
        stateWrites.discardPlayer(uuid);
        LinkedHashSet<RespawnLocationSnapshot.RespawnKey> keys = new LinkedHashSet<>();
        pendingRespawnWrites.keySet().stream().filter(keyCandidate -> keyCandidate.playerId().equals(uuid)).forEach(keys::add);
        scheduledRespawnRetries.stream().filter(keyCandidate -> keyCandidate.playerId().equals(uuid)).forEach(keys::add);
        scheduledRespawnWrites.stream().filter(keyCandidate -> keyCandidate.playerId().equals(uuid)).forEach(keys::add);
        for (RespawnLocationSnapshot.RespawnKey key : keys) {
            RespawnLockEntry lockEntry = acquireRespawnLock(key);
            try {
                pendingRespawnWrites.remove(key);
                scheduledRespawnWrites.remove(key);
                scheduledRespawnRetries.remove(key);
            } finally {
                releaseRespawnLock(key, lockEntry);
            }
        }
    }

    /**
     * Frees per-player caches. The "uuid|" prefix matches the keys that loadAndApply and
     * rejectInvalidStateRecord build, so this player's invalid-record warnings can appear again
     * after a later rejoin.
     */
    public void releasePlayer(UUID uuid) {
        stateWrites.releasePlayer(uuid);
        files.releasePlayer(uuid);
        String prefix = uuid + "|";
        warnedInvalidStateRecords.removeIf(record -> record.startsWith(prefix));
        respawnMutations.forget(uuid);
        respawnPointCache.forget(uuid);
    }

    public void releaseRespawnWorld(UUID worldId) {
        respawnPointCache.forgetWorld(worldId);
    }

    public void retainPlayer(UUID uuid) {
        stateWrites.retainPlayer(uuid);
    }

    /**
     * Sets acceptingWrites to false under the monitor. Because beginRespawnClear checks the flag
     * under the same monitor, no clear can start after this point, and the loop waits for running
     * clears to end. An interrupt does not abandon the wait; it is remembered and restored
     * afterwards.
     */
    public FlushResult closeAndFlush() {
        synchronized (lifecycleMonitor) {
            acceptingWrites.set(false);
            boolean interrupted = false;
            while (activeRespawnClears > 0) {
                try {
                    lifecycleMonitor.wait();
                } catch (InterruptedException exception) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        // Flushes the state queue and every player's pending respawn writes (null means all
        // players). The maps below are then emptied whether or not those writes succeeded; the
        // failures show up only in the returned counts.
        FlushResult result = FlushResult.from(stateWrites.closeAndFlush()).plus(flushRespawnWrites(null));
        pendingRespawnWrites.clear();
        scheduledRespawnWrites.clear();
        scheduledRespawnRetries.clear();
        respawnLocks.clear();
        respawnMutations.clear();
        respawnPointCache.clear();
        worldDefaults.clear();
        worldSyncGenerations.clear();
        warnedUnsafeStorageGroups.clear();
        warnedRespawnKeyCollisions.clear();
        warnedInvalidStateRecords.clear();
        files.clearCaches();
        return result;
    }

    /**
     * Writer that the queue calls for each snapshot. It goes through updatePlayerFile, so the
     * first write of a new file also receives the world defaults.
     */
    private boolean persistSnapshot(PlayerStateSnapshot snapshot) {
        return updatePlayerFile(snapshot.group(), snapshot.playerId(), config -> {
            writeSnapshot(config, snapshot);
            return true;
        });
    }

    /**
     * Creates groups/<group> when missing. A split profile gets a fresh section at
     * groups/<group>/states/<storageKey>, replacing any earlier one. An unsplit profile writes
     * into the group section itself after its state fields are removed.
     */
    private void writeSnapshot(YamlConfiguration config, PlayerStateSnapshot snapshot) {
        var groups = config.getConfigurationSection("groups");
        if (groups == null) {
            groups = config.createSection("groups");
        }
        var group = groups.getConfigurationSection(snapshot.group());
        if (group == null) {
            group = groups.createSection(snapshot.group());
        }
        var target = group;
        if (snapshot.profile().isSplit()) {
            var states = group.getConfigurationSection("states");
            if (states == null) {
                // When "states" exists but is not a section, such as a scalar value, it is removed
                // here so that createSection can build the section in its place.
                group.set("states", null);
                states = group.createSection("states");
            }
            states.set(snapshot.profile().storageKey(), null);
            target = states.createSection(snapshot.profile().storageKey());
        } else {
            // The group section can also hold game mode and states, so only the listed state
            // fields are removed here. Only fields that snapshot.writeTo writes remain, and values
            // from an earlier save with different options cannot linger.
            clearDirectState(target);
        }
        // The tag lets containsDirectState recognise the section as a state record even when the
        // options enabled no fields to write.
        target.set(STATE_RECORD_SCOPE_KEY, CONFIG_GROUP_STATE_RECORD);
        snapshot.writeTo(target);
        PlayerStateGameModeSchema.clearNested(group);
    }

    public boolean saveGroupGameMode(UUID uuid, String group, GameMode gameMode) {
        return persistGroupGameMode(uuid, group, gameMode);
    }

    /**
     * Flushes queued snapshots first and aborts if any fail, then edits groups/<group> in the
     * file. A null game mode clears the stored value instead of writing one.
     */
    private boolean persistGroupGameMode(UUID uuid, String group, GameMode gameMode) {
        if (!isWritableGroupSafe(group) || stateWrites.flushPlayer(uuid).failed() > 0) {
            return false;
        }
        return updatePlayerFile(group, uuid, config -> {
            var groupSection = groupSection(config, group);
            if (gameMode == null) {
                PlayerStateGameModeSchema.clear(groupSection);
            } else {
                PlayerStateGameModeSchema.write(groupSection, gameMode);
            }
            return true;
        });
    }

    /**
     * Gets groups/<name>, creating the groups section and the group section when either is
     * missing, so callers can write into it straight away.
     */
    private ConfigurationSection groupSection(YamlConfiguration config, String groupName) {
        var groups = config.getConfigurationSection("groups");
        if (groups == null) {
            groups = config.createSection("groups");
        }
        var group = groups.getConfigurationSection(groupName);
        return group != null ? group : groups.createSection(groupName);
    }

    /**
     * The key list matches the one in containsDirectState. A field added to one list must also be
     * added to the other, or stale data can be left behind or missed.
     */
    private void clearDirectState(ConfigurationSection section) {
        for (String key : List.of(
            "inventory", "armor", "extra", "ender_chest", "health", "max_health",
            "food", "saturation", "exhaustion", "level", "exp", "total_exp", "potion_effects")) {
            section.set(key, null);
        }
    }

    public boolean resetAndSaveCurrent(Player player, String group, AddonConfig.Options options) {
        return resetAndSaveCurrent(player, group, PlayerStateProfile.UNSPLIT, options);
    }

    /**
     * Resets the live player for every enabled option, then saves that state, so the stored record
     * matches the fresh defaults that reset applied.
     */
    public boolean resetAndSaveCurrent(Player player, String group, PlayerStateProfile profile, AddonConfig.Options options) {
        reset(player, options);
        return saveCurrent(player, group, profile, options);
    }

    public LoadResult loadAndApply(Player player, String group, AddonConfig.Options options) {
        return loadAndApply(player, group, group, PlayerStateProfile.UNSPLIT, options);
    }

    public LoadResult loadAndApply(Player player, String group, PlayerStateProfile profile, AddonConfig.Options options) {
        return loadAndApply(player, group, group, profile, options);
    }

    public LoadResult loadLegacyAndApply(Player player, String storageGroup, String recordGroup, AddonConfig.Options options) {
        return loadLegacyAndApply(player, storageGroup, recordGroup, PlayerStateProfile.UNSPLIT, options);
    }

    /**
     * The storage group chooses the file and the record group chooses the section inside it. This
     * lets a state kept under a legacy record key, such as a world-qualified key, be read from the
     * configured group's file.
     */
    public LoadResult loadLegacyAndApply(Player player, String storageGroup, String recordGroup, PlayerStateProfile profile, AddonConfig.Options options) {
        if (!isWritableGroupSafe(storageGroup)) {
            return LoadResult.DEFERRED;
        }
        return loadAndApply(player, storageGroup, recordGroup, profile, options);
    }

    /**
     * The player is changed only on APPLIED. DEFERRED covers a rejected group, failed queue flush,
     * unreadable file, or a record that fails validation. MISSING means no section exists for the
     * group and profile, so the caller can seed or keep the current state.
     */
    private LoadResult loadAndApply(Player player, String storageGroup, String recordGroup, PlayerStateProfile profile, AddonConfig.Options options) {
        if (!isWritableGroupSafe(storageGroup)) {
            return LoadResult.DEFERRED;
        }
        UUID uuid = player.getUniqueId();
        if (stateWrites.flushPlayer(uuid).failed() > 0) {
            return LoadResult.DEFERRED;
        }
        YamlConfiguration config = files.load(storageGroup, uuid);
        if (config == null) {
            return LoadResult.DEFERRED;
        }
        ConfigurationSection section = findGroupSection(config, recordGroup, profile);
        if (section == null) {
            return LoadResult.MISSING;
        }

        // Each value is null when its key is absent or, for lists, when an entry has the wrong
        // type. The contains checks keep a stored zero apart from a missing field.
        ItemStack[] inventory = readItemStackArray(section, "inventory");
        ItemStack[] armor = readItemStackArray(section, "armor");
        ItemStack[] extra = readItemStackArray(section, "extra");
        ItemStack[] ender = readItemStackArray(section, "ender_chest");
        Double health = section.contains("health") ? section.getDouble("health") : null;
        Double maxHealth = section.contains("max_health") ? section.getDouble("max_health") : null;
        Integer food = section.contains("food") ? section.getInt("food") : null;
        Float saturation = section.contains("saturation") ? (float) section.getDouble("saturation") : null;
        Float exhaustion = section.contains("exhaustion") ? (float) section.getDouble("exhaustion") : null;
        Integer level = section.contains("level") ? section.getInt("level") : null;
        Float exp = section.contains("exp") ? (float) section.getDouble("exp") : null;
        Integer totalExp = section.contains("total_exp") ? section.getInt("total_exp") : null;
        var potionEffects = readPotionEffects(section, "potion_effects");
        // Reads the group-level game mode first and the state section second; the result is null
        // when neither holds a readable mode.
        var gameMode = readGroupOrLegacyGameMode(config, recordGroup, section);
        // Completeness is checked before range checks. A record missing a field that an enabled
        // option needs is rejected even when every value present is in range.
        if (!isComplete(options, inventory, armor, extra, ender, health, maxHealth, food, saturation, exhaustion, level, exp, totalExp, potionEffects, gameMode)) {
            return rejectInvalidStateRecord(uuid, storageGroup, profile, "记录缺少当前组选项要求的字段或字段类型错误");
        }
        if (!PlayerStateRecordValidator.isSafe(player, options, inventory, armor, extra, ender, health, maxHealth, food, saturation, exhaustion, level, exp, totalExp, potionEffects, gameMode)) {
            return rejectInvalidStateRecord(uuid, storageGroup, profile, "记录包含越界或非有限值");
        }
        // After a record passes, the warned flag is cleared so that a later bad record for the
        // same player, group and profile is logged again.
        warnedInvalidStateRecords.remove(uuid + "|" + storageGroup + "|" + profile);

        if (options.separateInventory()) {
            player.getInventory().setContents(inventory);
            player.getInventory().setArmorContents(armor);
            player.getInventory().setExtraContents(extra);
        }
        if (options.separateEnderChest()) {
            player.getEnderChest().setContents(ender);
        }
        if (options.separateHealth()) {
            // The base maximum is set first, then health is capped at the attribute's current
            // value, which includes modifiers. For example, stored health 30 with maximum 20 and
            // no modifiers gives health 20. Without the attribute, the stored maximum is the cap.
            var attribute = maxHealthAttribute(player);
            if (attribute != null) {
                attribute.setBaseValue(maxHealth);
            }
            double max = attribute != null ? attribute.getValue() : maxHealth;
            player.setHealth(Math.min(health, max));
        }
        if (options.separateHunger()) {
            player.setFoodLevel(food);
            player.setSaturation(saturation);
            player.setExhaustion(exhaustion);
        }
        if (options.separateExperience()) {
            player.setLevel(level);
            player.setExp(exp);
            player.setTotalExperience(totalExp);
        }
        if (options.separatePotionEffects()) {
            // All active effects are removed first, so the player ends with exactly the stored
            // list rather than a mix of old and stored effects.
            for (var effect : player.getActivePotionEffects()) {
                player.removePotionEffect(effect.getType());
            }
            player.addPotionEffects(potionEffects);
        }
        if (options.separateGamemode()) {
            player.setGameMode(gameMode);
        }
        return LoadResult.APPLIED;
    }

    /**
     * Logs once per player, group and profile until that record loads cleanly again. It returns
     * DEFERRED rather than MISSING so the caller does not treat the record as absent and seed
     * defaults over it.
     */
    private LoadResult rejectInvalidStateRecord(UUID uuid, String storageGroup, PlayerStateProfile profile, String reason) {
        String record = uuid + "|" + storageGroup + "|" + profile;
        if (warnedInvalidStateRecords.add(record)) {
            plugin.getLogger().warning("拒绝应用无效玩家状态: 玩家=" + uuid
                + " 组=" + storageGroup + " 状态=" + profile.storageKey()
                + " 原因=" + reason + "。当前在线状态保持不变，请检查对应 YAML。");
        }
        return LoadResult.DEFERRED;
    }

    /**
     * Reads the file without flushing the write queue first, unlike loadAndApply. A snapshot still
     * waiting in the queue is therefore not counted.
     */
    public boolean hasState(UUID uuid, String group, PlayerStateProfile profile) {
        if (!isWritableGroupSafe(group)) {
            return false;
        }
        YamlConfiguration config = files.load(group, uuid);
        return config != null && findGroupSection(config, group, profile) != null;
    }

    /**
     * Reads the group-level mode and falls back to the legacy profile's state section. For a split
     * profile it also falls back to the other profile's section; for example SURVIVAL also
     * consults CREATIVE. INVALID results are deferred instead of being reported as missing.
     */
    public GameModeLoadResult loadStoredGameMode(UUID uuid, String group, PlayerStateProfile legacyProfile) {
        if (!isWritableGroupSafe(group) || stateWrites.flushPlayer(uuid).failed() > 0) {
            return GameModeLoadResult.deferred();
        }
        YamlConfiguration config = files.load(group, uuid);
        if (config == null) {
            return GameModeLoadResult.deferred();
        }
        var groups = config.getConfigurationSection("groups");
        var groupSection = groups == null ? null : groups.getConfigurationSection(group);
        var legacyState = findGroupSection(config, group, legacyProfile);
        ConfigurationSection alternateState = null;
        // Any split profile other than SURVIVAL takes SURVIVAL as its alternate, so the pairing
        // relies on there being just these two split profiles.
        if (legacyProfile.isSplit()) {
            PlayerStateProfile alternate = legacyProfile == PlayerStateProfile.SURVIVAL
                ? PlayerStateProfile.CREATIVE
                : PlayerStateProfile.SURVIVAL;
            alternateState = findGroupSection(config, group, alternate);
        }
        var result = PlayerStateGameModeSchema.read(groupSection, legacyState, alternateState);
        return switch (result.status()) {
            case FOUND -> GameModeLoadResult.applied(result.gameMode());
            case MISSING -> GameModeLoadResult.missing();
            case INVALID -> GameModeLoadResult.deferred();
        };
    }

    /**
     * Loads the file with pending respawn saves layered on top, refreshes the cached player
     * fallback, then resolves the natural, player, legacy and world slots in that order. Nothing
     * happens when respawn locations are not separated, the group is rejected, or the file cannot
     * be loaded.
     */
    public void applyRespawnLocation(Player player, RespawnScopeKey scope, AddonConfig.Options options) {
        if (!options.separateRespawnLocation() || !isWritableGroupSafe(scope.group())) {
            return;
        }
        RespawnData loaded;
        try {
            loaded = loadRespawnDataWithPending(player.getUniqueId(), scope);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Unable to apply respawn data for " + player.getUniqueId()
                + " in " + scope.displayKey() + ": " + exception.getMessage());
            return;
        }
        if (loaded == null) {
            return;
        }
        YamlConfiguration config = loaded.config;
        cachePlayerFallback(player.getUniqueId(), scope, config);
        RespawnReadResult result = findPreferredRespawnState(config, scope, true);
        // EMPTY results are applied too; they carry a null location, so an explicit empty record
        // clears the player's respawn point instead of keeping the previous one.
        if (result.status() != RespawnReadStatus.VALID && result.status() != RespawnReadStatus.EMPTY) {
            // 无论为何回退都清除原版床点。
            player.setRespawnLocation(null, false);
            // A null reason means no record was found at all, so the point is cleared silently;
            // only records that exist but failed to parse are logged.
            if (result.reason() == null) {
                return;
            }
            plugin.getLogger().warning("Ignoring invalid respawn location for " + player.getUniqueId()
                + " in scope " + scope.displayKey() + ": " + result.reason());
            return;
        }
        player.setRespawnLocation(result.location(), result.forced());
    }

    /**
     * Replaces the whole map, so scopes left out of the collection stop being written into new
     * files. Points whose group fails isWritableGroupSafe are skipped.
     */
    public void replaceWorldDefaults(Collection<WorldRespawnPointSnapshot> defaults) {
        worldDefaults.clear();
        for (WorldRespawnPointSnapshot point : defaults) {
            if (isWritableGroupSafe(point.scope().group())) {
                worldDefaults.put(point.scope(), point);
            }
        }
    }

    public void rememberWorldDefault(WorldRespawnPointSnapshot point) {
        if (isWritableGroupSafe(point.scope().group())) {
            worldDefaults.put(point.scope(), point);
        }
    }

    /**
     * The default is remembered even when writes are closed, but the file update runs only as a
     * maintenance task. Returns whether the task was accepted. The completion receives the update
     * result, and any exception it throws is logged rather than propagated.
     */
    public boolean ensureWorldRespawnPointAsync(
        UUID uuid,
        WorldRespawnPointSnapshot point,
        Consumer<Boolean> completion
    ) {
        rememberWorldDefault(point);
        if (!acceptingWrites.get()) {
            return false;
        }
        return stateWrites.executeMaintenance(() -> {
            boolean initialized = ensureWorldRespawnPoint(uuid, point);
            try {
                completion.accept(initialized);
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("World respawn initialization callback failed for "
                    + uuid + " in " + point.scope().displayKey() + ": " + exception.getMessage());
            }
        });
    }

    /**
     * Each call bumps the scope's generation, so the first sync gets 1 and the next gets 2. Batch
     * 1 then sees 2 in the map at its next slice and stops as superseded. A rejected submission
     * removes its generation only if no newer call has replaced it.
     */
    public boolean synchronizeWorldRespawnPointAsync(
        WorldRespawnPointSnapshot point,
        Consumer<WorldRespawnSyncResult> completion
    ) {
        rememberWorldDefault(point);
        if (!acceptingWrites.get()) {
            return false;
        }
        long generation = worldSyncGenerations.merge(
            point.scope(),
            1L,
            Long::sum
        );
        boolean scheduled = stateWrites.executeMaintenance(
            () -> beginWorldRespawnSync(point, generation, completion)
        );
        if (!scheduled) {
            worldSyncGenerations.remove(point.scope(), generation);
        }
        return scheduled;
    }

    /**
     * Returns null both when nothing is cached and when the slot is cached as empty; only a
     * present entry becomes a RespawnPoint.
     */
    public RespawnPoint cachedRespawnPoint(
        UUID uuid,
        RespawnScopeKey scope,
        RespawnPointType type
    ) {
        RespawnPointCache.CachedPoint cached = respawnPointCache.get(uuid, scope, type);
        return cached != null && cached.present()
            ? new RespawnPoint(cached.type(), cached.location(), cached.forced())
            : null;
    }

    /**
     * Returns the file as loaded, without pending respawn saves. Returns null when the group is
     * rejected or the file cannot be loaded.
     */
    public RespawnData loadRespawnData(UUID uuid, RespawnScopeKey scope) {
        if (!isWritableGroupSafe(scope.group())) {
            return null;
        }
        YamlConfiguration config = files.load(scope.group(), uuid);
        return config == null ? null : new RespawnData(scope, config);
    }

    /**
     * The completion is always called when the task runs. It receives null if loading fails or
     * throws, and an exception from the completion itself is only logged.
     */
    public boolean loadRespawnDataAsync(
        UUID uuid,
        RespawnScopeKey scope,
        Consumer<RespawnData> completion
    ) {
        if (!acceptingWrites.get()) {
            return false;
        }
        return stateWrites.executeMaintenance(() -> {
            RespawnData data = null;
            try {
                data = loadRespawnDataWithPending(uuid, scope);
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Unable to load respawn data for " + uuid
                    + " in " + scope.displayKey() + ": " + exception.getMessage());
            }
            try {
                completion.accept(data);
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Respawn data callback failed for " + uuid
                    + " in " + scope.displayKey() + ": " + exception.getMessage());
            }
        });
    }

    /**
     * Holds the natural, player and world slot locks for the scope, so no write for those keys
     * runs between reading the file and applying pending saves. Pending snapshots for this player
     * and scope are written into the loaded config in slot-name order, so the latest unsaved
     * points win.
     */
    private RespawnData loadRespawnDataWithPending(UUID uuid, RespawnScopeKey scope) {
        ArrayList<LockedRespawn> locked = lockRespawnSlots(uuid, scope);
        try {
            RespawnData loaded = loadRespawnData(uuid, scope);
            if (loaded == null) {
                return null;
            }
            pendingRespawnWrites.values().stream()
                .filter(snapshot -> uuid.equals(snapshot.playerId())
                    && scope.equals(snapshot.scope()))
                .sorted(Comparator.comparing(
                    snapshot -> snapshot.type().storageSlot()
                ))
                .forEach(snapshot -> RespawnScopeRecordSchema.write(loaded.config, snapshot));
            return loaded;
        } finally {
            unlockRespawnScopes(locked);
        }
    }

    /**
     * Looks only at the typed record for the requested slot. Legacy records and other slots are
     * not consulted, and anything but VALID gives null.
     */
    public RespawnPoint resolveRespawnPoint(RespawnData data, RespawnPointType type) {
        if (data == null) {
            return null;
        }
        RespawnReadResult result = findTypedRespawnState(data.config, data.scope, type.storageSlot());
        return result.status() == RespawnReadStatus.VALID
            ? new RespawnPoint(result.type(), result.location(), result.forced())
            : null;
    }

    /**
     * Types that RespawnPointPolicy does not mark persistent are refused. Under the key lock and
     * the monitor, the pending entry is replaced, the change counter moves on so earlier clear
     * requests skip this scope, and the cache updates at once. The write is submitted after the
     * lock is released.
     */
    public boolean saveRespawnPoint(UUID uuid, RespawnScopeKey scope, RespawnPointType type,
        Location location, boolean forced) {
        if (!RespawnPointPolicy.isPersistent(type) || !isWritableGroupSafe(scope.group())) {
            return false;
        }
        RespawnLocationSnapshot snapshot = RespawnLocationSnapshot
            .capture(
                uuid,
                scope,
                type,
                location,
                forced
            );
        RespawnLocationSnapshot.RespawnKey key = snapshot.key();
        RespawnLockEntry lockEntry = acquireRespawnLock(key);
        try {
            synchronized (lifecycleMonitor) {
                // Checked under the monitor so that no save can slip in after closeAndFlush has
                // started flushing pending writes.
                if (!acceptingWrites.get()) {
                    return false;
                }
                pendingRespawnWrites
                .put(
                    key,
                    snapshot
                );
                respawnMutations.advance(key);
                cachePoint(uuid, scope, type, location, forced);
            }
        } finally {
            releaseRespawnLock(key, lockEntry);
        }
        return scheduleRespawnWrite(key);
    }

    /**
     * Submits at most one write task per key. Returns true when a task is already pending, since
     * that task will pick up the newest snapshot. A rejected submission removes the flag so a
     * later save can try again.
     */
    private boolean scheduleRespawnWrite(RespawnLocationSnapshot.RespawnKey key) {
        if (!acceptingWrites.get()) {
            return false;
        }
        if (!scheduledRespawnWrites.add(key)) {
            return true;
        }
        boolean scheduled = stateWrites.executeMaintenance(() -> {
            // The flag is cleared before writing, so a save arriving during the write can submit a
            // new task. The check after the write also catches a save that replaced the pending
            // entry while it was being stored.
            scheduledRespawnWrites.remove(key);
            RespawnWriteResult result = persistRespawnWrite(key);
            if (result == RespawnWriteResult.FAILED) {
                scheduleRespawnRetry(key);
            } else if (pendingRespawnWrites.containsKey(key)) {
                scheduleRespawnWrite(key);
            }
        });
        if (!scheduled) {
            scheduledRespawnWrites.remove(key);
        }
        return scheduled;
    }

    /**
     * Takes the change snapshot now, so only saves made after this call protect a scope. When
     * writes are closed it reports one failed group and clears nothing.
     */
    public RespawnClearResult clearPlayerRespawnPoints(UUID uuid, RespawnScopePattern pattern) {
        RespawnMutationTracker.MutationSnapshot mutationSnapshot = respawnMutations
            .capture(uuid);
        if (!beginRespawnClear()) {
            return new RespawnClearResult(0, 1, 0);
        }
        try {
            return clearPlayerRespawnPointsAccepted(
                uuid,
                pattern,
                mutationSnapshot
            );
        } finally {
            endRespawnClear();
        }
    }

    /**
     * Callers capture this when a clear is requested and pass it to clearPlayerRespawnPointsAsync.
     * Saves made between the request and the task then survive the clear.
     */
    public RespawnMutationSnapshot respawnMutationSnapshot(UUID uuid) {
        return new RespawnMutationSnapshot(respawnMutations.capture(uuid));
    }

    /**
     * Returns false when writes are closed or the task is rejected; otherwise the completion
     * receives the clear result when the task runs.
     */
    public boolean clearPlayerRespawnPointsAsync(
        UUID uuid,
        RespawnScopePattern pattern,
        RespawnMutationSnapshot mutationSnapshot,
        Consumer<RespawnClearResult> completion
    ) {
        if (!acceptingWrites.get()) {
            return false;
        }
        return stateWrites.executeMaintenance(
            () -> completion.accept(clearPlayerRespawnPoints(
                uuid,
                pattern,
                mutationSnapshot.delegate
            ))
        );
    }

    /**
     * Same as the public synchronous clear, but uses the snapshot the caller captured earlier
     * instead of taking a new one.
     */
    private RespawnClearResult clearPlayerRespawnPoints(UUID uuid, RespawnScopePattern pattern,
        RespawnMutationTracker.MutationSnapshot mutationSnapshot) {
        if (!beginRespawnClear()) {
            return new RespawnClearResult(0, 1, 0);
        }
        try {
            return clearPlayerRespawnPointsAccepted(
                uuid,
                pattern,
                mutationSnapshot
            );
        } finally {
            endRespawnClear();
        }
    }

    /**
     * Visits each candidate group. Rejected groups and unloadable files count as failures, and
     * groups that RespawnClearGroupPolicy skips are passed over. Each matching scope gets a
     * player-slot tombstone unless that scope changed after the snapshot. For example, three
     * scopes with one changed give one superseded and two cleared.
     */
    private RespawnClearResult clearPlayerRespawnPointsAccepted(UUID uuid, RespawnScopePattern pattern,
        RespawnMutationTracker.MutationSnapshot mutationSnapshot) {
        LinkedHashSet<String> groups = configuredGroupsFor(pattern);
        int scopeCount = 0;
        int failedGroups = 0;
        int supersededScopes = 0;
        for (String group : groups) {
            if (!isWritableGroupSafe(group)) {
                failedGroups++;
                continue;
            }
            if (!RespawnClearGroupPolicy.shouldScan(
                pattern,
                files.exists(group, uuid)
            )) {
                continue;
            }
            YamlConfiguration current = files.load(group, uuid);
            if (current == null) {
                failedGroups++;
                continue;
            }
            LinkedHashSet<RespawnScopeKey> scopes = scopesForClear(current, group, pattern);
            ArrayList<LockedRespawn> locked = lockRespawnScopes(uuid, scopes);
            try {
                LinkedHashSet<RespawnScopeKey> clearableScopes
                    = new LinkedHashSet<>(scopes);
                clearableScopes.removeIf(candidate -> !respawnMutations.matches(
                    mutationSnapshot,
                    playerRespawnKey(uuid, candidate)
                ));
                supersededScopes += scopes.size() - clearableScopes.size();
                // With nothing left to clear, the file is not touched. updateExisting is used so a
                // clear never creates a file for a player who has none.
                boolean saved = clearableScopes.isEmpty() || files.updateExisting(group, uuid, config -> {
                    for (RespawnScopeKey scope : clearableScopes) {
                        migrateOpaqueRespawnRecord(config, scope);
                        // The tombstone is a PLAYER-type record with no location. It reads back as
                        // EMPTY, which also stops findPreferredRespawnState from falling back to
                        // legacy records.
                        RespawnLocationSnapshot tombstone = RespawnLocationSnapshot.capture(
                            uuid,
                            scope,
                            RespawnPointType.PLAYER,
                            null,
                            false
                        );
                        RespawnScopeRecordSchema.write(config, tombstone);
                    }
                    return !clearableScopes.isEmpty();
                });
                // Pending and scheduled work for cleared keys is dropped only after the tombstone
                // is stored, so an earlier unsaved point cannot be written over the tombstone
                // later.
                if (saved) {
                    for (RespawnScopeKey scope : clearableScopes) {
                        RespawnLocationSnapshot.RespawnKey key = playerRespawnKey(
                            uuid,
                            scope
                        );
                        pendingRespawnWrites.remove(key);
                        scheduledRespawnWrites.remove(key);
                        scheduledRespawnRetries.remove(key);
                        respawnPointCache.markEmpty(
                            uuid,
                            scope,
                            RespawnPointPolicy.Slot.PLAYER
                        );
                    }
                }
                // A failed save counts one failed group and adds no scopes. The continue still
                // runs the finally block, so the scope locks are released.
                if (!saved && !clearableScopes.isEmpty()) {
                    failedGroups++;
                    continue;
                }
                scopeCount += clearableScopes.size();
            } finally {
                unlockRespawnScopes(locked);
            }
        }
        return new RespawnClearResult(scopeCount, failedGroups, supersededScopes);
    }

    /**
     * Builds the same key shape that lockRespawnScopes and saveRespawnPoint use for the PLAYER
     * slot, so the lookups here match saved entries.
     */
    private RespawnLocationSnapshot.RespawnKey playerRespawnKey(UUID uuid, RespawnScopeKey scope) {
        return new RespawnLocationSnapshot.RespawnKey(uuid, scope.group(), scope.namespace(),
            RespawnPointType.PLAYER.storageSlot());
    }

    /**
     * The check and the increment sit under the same monitor that closeAndFlush uses, so a clear
     * either starts before shutdown waits or is refused.
     */
    private boolean beginRespawnClear() {
        synchronized (lifecycleMonitor) {
            if (!acceptingWrites.get()) {
                return false;
            }
            activeRespawnClears++;
            return true;
        }
    }

    /**
     * The last clear to finish wakes closeAndFlush, which re-checks the count in its wait loop.
     */
    private void endRespawnClear() {
        synchronized (lifecycleMonitor) {
            activeRespawnClears--;
            if (activeRespawnClears == 0) {
                lifecycleMonitor.notifyAll();
            }
        }
    }

    private ArrayList<LockedRespawn> lockRespawnScopes(UUID uuid, Set<RespawnScopeKey> scopes) {
        ArrayList<RespawnLocationSnapshot.RespawnKey> keys = new ArrayList<>();
        for (RespawnScopeKey scope : scopes) {
            keys.add(new RespawnLocationSnapshot.RespawnKey(
                uuid,
                scope.group(),
                scope.namespace(),
                RespawnPointType.PLAYER.storageSlot()
            ));
        }
        return lockRespawnKeys(keys);
    }

    /**
     * These slot names match the ones findPreferredRespawnState reads, so every slot that a load
     * can see is locked.
     */
    private ArrayList<LockedRespawn> lockRespawnSlots(UUID uuid, RespawnScopeKey scope) {
        ArrayList<RespawnLocationSnapshot.RespawnKey> keys = new ArrayList<>();
        for (String slot : List.of("natural", "player", "world")) {
            keys.add(new RespawnLocationSnapshot.RespawnKey(
                uuid,
                scope.group(),
                scope.namespace(),
                slot
            ));
        }
        return lockRespawnKeys(keys);
    }

    /**
     * Every multi-key locker takes locks in the same group, namespace, slot order. Two threads
     * with overlapping key sets therefore cannot each hold one lock while waiting for the other's.
     * The player id is not compared because both callers pass one id.
     */
    private ArrayList<LockedRespawn> lockRespawnKeys(
        List<RespawnLocationSnapshot.RespawnKey> requestedKeys
    ) {
        ArrayList<RespawnLocationSnapshot.RespawnKey> keys = new ArrayList<>(requestedKeys);
        keys.sort(Comparator
            .comparing(RespawnLocationSnapshot.RespawnKey::group)
            .thenComparing(RespawnLocationSnapshot.RespawnKey::namespace)
            .thenComparing(RespawnLocationSnapshot.RespawnKey::slot));
        ArrayList<LockedRespawn> locked = new ArrayList<>();
        for (RespawnLocationSnapshot.RespawnKey key : keys) {
            locked.add(new LockedRespawn(key, acquireRespawnLock(key)));
        }
        return locked;
    }

    /**
     * Released in reverse order of acquisition.
     */
    private void unlockRespawnScopes(List<LockedRespawn> locked) {
        for (int index = locked.size() - 1; index >= 0; index--) {
            LockedRespawn item = locked.get(index);
            releaseRespawnLock(item.key(), item.entry());
        }
    }

    /**
     * A named group is used only when it is configured, otherwise the set is empty and the clear
     * reports (0, 0, 0). A wildcard covers "default", the resolver's default group and every
     * configured group, without duplicates and in that order.
     */
    private LinkedHashSet<String> configuredGroupsFor(RespawnScopePattern pattern) {
        LinkedHashSet<String> groups = new LinkedHashSet<>();
        if (!pattern.isGroupWildcard()) {
            if (isConfiguredGroup(pattern.group())) {
                groups.add(pattern.group());
            }
            return groups;
        }
        groups.add("default");
        groups.add(plugin.addonConfig().groupResolver().defaultGroup());
        groups.addAll(plugin.addonConfig().groups().keySet());
        return groups;
    }

    /**
     * Gathers scopes from schema records, older namespaced records, the namespaces of the group's
     * worlds and the pattern's own namespace. It keeps those belonging to this group and matching
     * the pattern. For example, "minecraft:overworld" adds namespace "minecraft"; keys without a
     * colon or starting with one add nothing.
     */
    private LinkedHashSet<RespawnScopeKey> scopesForClear(YamlConfiguration config, String group,
        RespawnScopePattern pattern) {
        LinkedHashSet<RespawnScopeKey> candidates = new LinkedHashSet<>();
        candidates.addAll(RespawnScopeRecordSchema.scopes(config));
        candidates.addAll(opaqueRespawnScopes(config));
        for (String worldKey : plugin.addonConfig().groupResolver().worldsForGroup(group)) {
            int separator = worldKey.indexOf(':');
            if (separator > 0) {
                candidates.add(new RespawnScopeKey(group, worldKey.substring(0, separator)));
            }
        }
        if (!pattern.isNamespaceWildcard()) {
            candidates.add(new RespawnScopeKey(group, pattern.namespace()));
        }
        candidates.removeIf(scope -> !group.equals(scope.group()) || !pattern.matches(scope));
        return candidates;
    }

    /**
     * Only sections tagged as group-namespace records with a non-blank group and namespace count.
     * The result is an unmodifiable copy.
     */
    private Set<RespawnScopeKey> opaqueRespawnScopes(YamlConfiguration config) {
        var root = config.getConfigurationSection(SCOPED_RESPAWNS_KEY);
        if (root == null) {
            return Set.of();
        }
        LinkedHashSet<RespawnScopeKey> scopes = new LinkedHashSet<>();
        for (String key : root.getKeys(false)) {
            var section = root.getConfigurationSection(key);
            if (section == null
                || !GROUP_NAMESPACE_RESPAWN_RECORD.equals(section.getString(RESPAWN_RECORD_SCOPE_KEY))) {
                continue;
            }
            String group = section.getString("group");
            String namespace = section.getString("namespace");
            if (group == null || group.isBlank() || namespace == null || namespace.isBlank()) {
                continue;
            }
            scopes.add(new RespawnScopeKey(group, namespace));
        }
        return Set.copyOf(scopes);
    }

    /**
     * Keeps a point during migration when it reads as VALID or EMPTY for the scope, and treats
     * INVALID points as unreadable.
     */
    private void migrateOpaqueRespawnRecord(YamlConfiguration config, RespawnScopeKey scope) {
        RespawnScopeMigrator.migrate(config, scope, (slot, point) -> {
            RespawnReadResult typed = readTypedRespawnPoint(point, scope, slot);
            return typed.status() != RespawnReadStatus.INVALID;
        });
    }

    /**
     * Natural points are left out, so the cache holds what would apply without a natural respawn.
     * A legacy match is cached with type LEGACY; anything else marks the player slot empty.
     */
    private void cachePlayerFallback(UUID uuid, RespawnScopeKey scope, YamlConfiguration config) {
        RespawnReadResult result = findPreferredRespawnState(config, scope, false);
        if (result.status() == RespawnReadStatus.VALID && result.location() != null) {
            respawnPointCache.put(
                uuid,
                scope,
                RespawnPointPolicy.Slot.PLAYER,
                result.type(),
                result.location(),
                result.forced()
            );
        } else {
            respawnPointCache.markEmpty(uuid, scope, RespawnPointPolicy.Slot.PLAYER);
        }
    }

    private void cachePoint(UUID uuid, RespawnScopeKey scope, RespawnPointType type,
        Location location, boolean forced) {
        respawnPointCache.put(uuid, scope, type, location, forced);
    }

    /**
     * Takes the key lock so this write cannot interleave with a save, discard, clear or world sync
     * on the same key.
     */
    private RespawnWriteResult persistRespawnWrite(RespawnLocationSnapshot.RespawnKey key) {
        RespawnLockEntry lockEntry = acquireRespawnLock(key);
        try {
            return persistRespawnWriteLocked(key);
        } finally {
            releaseRespawnLock(key, lockEntry);
        }
    }

    /**
     * SKIPPED means nothing was pending, because the entry was already written or was dropped by a
     * discard, clear or sync. Older namespaced data for the scope is migrated before the snapshot
     * is written.
     */
    private RespawnWriteResult persistRespawnWriteLocked(RespawnLocationSnapshot.RespawnKey key) {
        RespawnLocationSnapshot snapshot = pendingRespawnWrites.get(key);
        if (snapshot == null) {
            return RespawnWriteResult.SKIPPED;
        }
        boolean saved = updatePlayerFile(
            snapshot.group(),
            snapshot.playerId(),
            config -> {
                migrateOpaqueRespawnRecord(
                    config,
                    snapshot.scope()
                );
                RespawnScopeRecordSchema.write(
                    config,
                    snapshot
                );
                return true;
            }
        );
        // remove(key, snapshot) leaves a newer snapshot in place when a save replaced it during
        // the write, so scheduleRespawnWrite writes again.
        if (saved) {
            pendingRespawnWrites.remove(key, snapshot);
            return RespawnWriteResult.SAVED;
        }
        return RespawnWriteResult.FAILED;
    }

    /**
     * Locks the player's world-slot key for the scope. Unlike the sync path, updatePlayerFile may
     * create the file, and a malformed existing record makes the mutation return false after
     * logging.
     */
    private boolean ensureWorldRespawnPoint(UUID uuid, WorldRespawnPointSnapshot point) {
        RespawnLocationSnapshot snapshot = point.forPlayer(uuid);
        RespawnLocationSnapshot.RespawnKey key = snapshot.key();
        RespawnLockEntry lockEntry = acquireRespawnLock(key);
        try {
            return updatePlayerFile(snapshot.group(), uuid, config -> {
                WorldRespawnPointSchema.EnsureResult result = WorldRespawnPointSchema.ensure(
                    config,
                    uuid,
                    point
                );
                if (!result.successful()) {
                    plugin.getLogger().warning("Cannot initialize malformed world respawn point for "
                        + uuid + " in " + point.scope().displayKey() + ": "
                        + result.invalidReason());
                    return false;
                }
                return true;
            });
        } finally {
            releaseRespawnLock(key, lockEntry);
        }
    }

    /**
     * The player list is the set of files present in the group at the moment the sync starts.
     */
    private void beginWorldRespawnSync(
        WorldRespawnPointSnapshot point,
        long generation,
        Consumer<WorldRespawnSyncResult> completion
    ) {
        WorldRespawnSyncBatch batch = new WorldRespawnSyncBatch(
            point,
            generation,
            new ArrayDeque<>(files.playerIds(point.scope().group())),
            completion
        );
        processWorldRespawnSyncBatch(batch);
    }

    /**
     * The generation is checked at the start of every slice, so a newer sync stops this one
     * between slices, not within one.
     */
    private void processWorldRespawnSyncBatch(WorldRespawnSyncBatch batch) {
        if (!Long.valueOf(batch.generation).equals(
            worldSyncGenerations.get(batch.point.scope())
        )) {
            completeWorldRespawnSync(batch, true);
            return;
        }
        // Handles at most MAX_PLAYERS_PER_SLICE players before yielding. For example, 300 players
        // take slices of 128, 128 and 44.
        for (int processed = 0;
            processed < WorldRespawnSyncBatch.MAX_PLAYERS_PER_SLICE
                && !batch.playerIds.isEmpty();
            processed++
        ) {
            UUID uuid = batch.playerIds.removeFirst();
            WorldRespawnPointSnapshot point = batch.point;
            RespawnLocationSnapshot snapshot = point.forPlayer(uuid);
            RespawnLocationSnapshot.RespawnKey key = snapshot.key();
            RespawnLockEntry lockEntry = acquireRespawnLock(key);
            try {
                // Pending and scheduled saves for this world slot are dropped and the counter
                // advanced, so an older queued world point cannot overwrite the synced value.
                pendingRespawnWrites.remove(key);
                scheduledRespawnWrites.remove(key);
                scheduledRespawnRetries.remove(key);
                respawnMutations.advance(key);
                // Only existing files are updated; a player with no file in the group is not given
                // one by a sync.
                boolean saved = files.updateExisting(point.scope().group(), uuid, config -> {
                    WorldRespawnPointSchema.EnsureResult result =
                        WorldRespawnPointSchema.overwrite(config, uuid, point);
                    if (!result.successful()) {
                        plugin.getLogger().warning("Cannot replace malformed world respawn point for "
                            + uuid + " in " + point.scope().displayKey() + ": "
                            + result.invalidReason());
                    }
                    return result.successful();
                });
                if (saved) {
                    batch.updated++;
                } else if (batch.retryRound < WorldRespawnSyncBatch.MAX_RETRY_ROUNDS) {
                    batch.retryIds.addLast(uuid);
                } else {
                    batch.failed++;
                }
            } finally {
                releaseRespawnLock(key, lockEntry);
            }
        }
        // Once the list is drained, queued retries start the next round through
        // scheduleMaintenance. If that submission is refused, the remaining players count as
        // failed and the sync reports as not superseded.
        if (batch.playerIds.isEmpty()) {
            if (!batch.retryIds.isEmpty()) {
                batch.retryRound++;
                batch.playerIds.addAll(batch.retryIds);
                batch.retryIds.clear();
                if (!stateWrites.scheduleMaintenance(
                    () -> processWorldRespawnSyncBatch(batch)
                )) {
                    batch.failed += batch.playerIds.size();
                    batch.playerIds.clear();
                    completeWorldRespawnSync(batch, false);
                }
                return;
            }
            completeWorldRespawnSync(batch, false);
            return;
        }
        // Unprocessed players continue in a new task. If the task is refused, they are counted as
        // failed.
        if (!stateWrites.executeMaintenance(() -> processWorldRespawnSyncBatch(batch))) {
            batch.failed += batch.playerIds.size();
            batch.playerIds.clear();
            completeWorldRespawnSync(batch, false);
        }
    }

    /**
     * The generation is removed only for a batch that was not superseded, and only if the map
     * still holds this batch's value, so a newer sync's entry remains. Completion exceptions are
     * logged.
     */
    private void completeWorldRespawnSync(
        WorldRespawnSyncBatch batch,
        boolean superseded
    ) {
        batch.playerIds.clear();
        batch.retryIds.clear();
        if (!superseded) {
            worldSyncGenerations.remove(batch.point.scope(), batch.generation);
        }
        try {
            batch.completion.accept(new WorldRespawnSyncResult(
                batch.updated,
                batch.failed,
                superseded
            ));
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("World respawn synchronization callback failed for "
                + batch.point.scope().displayKey() + ": " + exception.getMessage());
        }
    }

    /**
     * When the repository reports that the file was just created, the group's world defaults are
     * written into it before the mutation runs.
     */
    private boolean updatePlayerFile(
        String group,
        UUID uuid,
        Function<YamlConfiguration, Boolean> mutation
    ) {
        return files.update(group, uuid, (config, created) -> {
            if (created) {
                initializeWorldDefaults(config, uuid, group);
            }
            return mutation.apply(config);
        });
    }

    /**
     * Points are applied in namespace order so new files are built the same way every time. A
     * malformed result is logged, the remaining points are still applied, and the caller's
     * mutation still runs.
     */
    private void initializeWorldDefaults(
        YamlConfiguration config,
        UUID uuid,
        String group
    ) {
        worldDefaults.values().stream()
            .filter(point -> group.equals(point.scope().group()))
            .sorted(Comparator.comparing(point -> point.scope().namespace()))
            .forEach(point -> {
                WorldRespawnPointSchema.EnsureResult result = WorldRespawnPointSchema.ensure(
                    config,
                    uuid,
                    point
                );
                if (!result.successful()) {
                    plugin.getLogger().warning("Cannot initialize malformed world respawn point for "
                        + uuid + " in " + point.scope().displayKey() + ": "
                        + result.invalidReason());
                }
            });
    }

    /**
     * The count is raised inside compute, together with creation, so a concurrent release cannot
     * remove the entry between lookup and locking. The lock itself is taken outside compute so
     * that waiting never blocks the map.
     */
    private RespawnLockEntry acquireRespawnLock(RespawnLocationSnapshot.RespawnKey key) {
        AtomicReference<RespawnLockEntry> acquired = new AtomicReference<>();
        respawnLocks.compute(key, (ignored, current) -> {
            RespawnLockEntry existing = current == null ? new RespawnLockEntry() : current;
            existing.references++;
            acquired.set(existing);
            return existing;
        });
        RespawnLockEntry entry = acquired.get();
        entry.lock.lock();
        return entry;
    }

    /**
     * Unlocks first, then lowers the count and removes the entry at zero. If the map now holds a
     * different entry for the key, as after closeAndFlush empties respawnLocks, that entry is left
     * untouched.
     */
    private void releaseRespawnLock(RespawnLocationSnapshot.RespawnKey key, RespawnLockEntry entry) {
        entry.lock.unlock();
        respawnLocks.computeIfPresent(key, (ignored, current) -> {
            if (current != entry) {
                return current;
            }
            entry.references--;
            return entry.references == 0 ? null : entry;
        });
    }

    /**
     * Each FAILED result submits another retry while writes are accepted. Only one retry task per
     * key is pending at a time, and a rejected submission clears its flag.
     */
    private void scheduleRespawnRetry(RespawnLocationSnapshot.RespawnKey key) {
        if (!acceptingWrites.get()) {
            return;
        }
        if (!scheduledRespawnRetries.add(key)) {
            return;
        }
        boolean scheduled = stateWrites.scheduleMaintenance(() -> {
            scheduledRespawnRetries.remove(key);
            RespawnWriteResult result = persistRespawnWrite(key);
            if (result == RespawnWriteResult.FAILED) {
                scheduleRespawnRetry(key);
            }
        });
        if (!scheduled) {
            scheduledRespawnRetries.remove(key);
        }
    }

    /**
     * A null player id flushes every player. Keys removed by other work after the list was taken
     * are skipped, and SKIPPED counts as success because the entry was already handled elsewhere.
     */
    private FlushResult flushRespawnWrites(UUID playerId) {
        List<RespawnLocationSnapshot.RespawnKey> keys = new ArrayList<>(pendingRespawnWrites.keySet().stream()
            .filter(keyCandidate -> playerId == null || keyCandidate.playerId().equals(playerId))
            .toList());
        int attempted = 0;
        int succeeded = 0;
        int failed = 0;
        for (RespawnLocationSnapshot.RespawnKey key : keys) {
            if (!pendingRespawnWrites.containsKey(key)) {
                continue;
            }
            attempted++;
            RespawnWriteResult result = persistRespawnWrite(key);
            if (result == RespawnWriteResult.SAVED || result == RespawnWriteResult.SKIPPED) {
                succeeded++;
            } else {
                failed++;
            }
        }
        return new FlushResult(attempted, succeeded, failed);
    }

    /**
     * Values come from fixed defaults: health and maximum health 20, food 20, saturation 5,
     * exhaustion 0, level and experience 0. Armor gets four empty slots and the extra slots one.
     */
    private void reset(Player player, AddonConfig.Options options) {
        if (options.separateInventory()) {
            player.getInventory().clear();
            player.getInventory().setArmorContents(new ItemStack[4]);
            player.getInventory().setExtraContents(new ItemStack[1]);
        }
        if (options.separateEnderChest()) {
            player.getEnderChest().clear();
        }
        if (options.separateHealth()) {
            var attribute = maxHealthAttribute(player);
            if (attribute != null) {
                attribute.setBaseValue(20.0);
            }
            player.setHealth(20.0);
        }
        if (options.separateHunger()) {
            player.setFoodLevel(20);
            player.setSaturation(5.0f);
            player.setExhaustion(0.0f);
        }
        if (options.separateExperience()) {
            player.setLevel(0);
            player.setExp(0.0f);
            player.setTotalExperience(0);
        }
        if (options.separatePotionEffects()) {
            for (var effect : player.getActivePotionEffects()) {
                player.removePotionEffect(effect.getType());
            }
        }
    }

    /**
     * Fields are only required for enabled options. With inventory separation off, for example, a
     * record without inventory still passes. Game mode is required only when game modes are
     * separated.
     */
    private boolean isComplete(
        AddonConfig.Options options,
        ItemStack[] inventory,
        ItemStack[] armor,
        ItemStack[] extra,
        ItemStack[] enderChest,
        Double health,
        Double maxHealth,
        Integer food,
        Float saturation,
        Float exhaustion,
        Integer level,
        Float exp,
        Integer totalExp,
        List<PotionEffect> potionEffects,
        GameMode gameMode
    ) {
        if (options.separateInventory()
            && (inventory == null || armor == null || extra == null)) {
            return false;
        }
        if (options.separateEnderChest() && enderChest == null) {
            return false;
        }
        if (options.separateHealth() && (health == null || maxHealth == null)) {
            return false;
        }
        if (options.separateHunger() && (food == null || saturation == null || exhaustion == null)) {
            return false;
        }
        if (options.separateExperience() && (level == null || exp == null || totalExp == null)) {
            return false;
        }
        if (options.separatePotionEffects() && potionEffects == null) {
            return false;
        }
        return !options.separateGamemode() || gameMode != null;
    }

    /**
     * Lookup order is the split profile section under groups/<group>/states, then groups/<group>
     * if it holds direct state, then groups_v1 under the encoded key. A split profile therefore
     * still reads data stored before profiles were split.
     */
    private ConfigurationSection findGroupSection(
        YamlConfiguration config,
        String group,
        PlayerStateProfile profile
    ) {
        // The groups path is used only for configured groups with plain key names, or for legacy
        // world keys; other names are read only from the encoded groups_v1 section.
        if (isConfigGroupPathSafe(group) || isLegacyWorldStateKey(group)) {
            var legacyGroups = config.getConfigurationSection("groups");
            if (legacyGroups != null) {
                var legacy = legacyGroups.getConfigurationSection(group);
                if (legacy != null) {
                    if (profile.isSplit()) {
                        var states = legacy.getConfigurationSection("states");
                        var split = states == null
                            ? null
                            : states.getConfigurationSection(profile.storageKey());
                        if (split != null) {
                            return split;
                        }
                    }
                    if (containsDirectState(legacy)) {
                        return legacy;
                    }
                }
            }
        }
        var isolatedGroups = config.getConfigurationSection("groups_v1");
        if (isolatedGroups != null) {
            var isolated = isolatedGroups.getConfigurationSection(stateGroupKey(group));
            if (isolated != null) {
                return isolated;
            }
        }
        return null;
    }

    /**
     * A section counts as state when it carries the state-record tag or any of the listed fields.
     * A group section holding only game mode or states does not count.
     */
    private boolean containsDirectState(ConfigurationSection section) {
        return section != null && (CONFIG_GROUP_STATE_RECORD.equals(
            section.getString(STATE_RECORD_SCOPE_KEY)
        ) || List.of(
            "inventory",
            "armor",
            "extra",
            "ender_chest",
            "health",
            "max_health",
            "food",
            "saturation",
            "exhaustion",
            "level",
            "exp",
            "total_exp",
            "potion_effects"
        ).stream().anyMatch(section::contains));
    }

    /**
     * An invalid value is logged and the result's game mode is still returned; when it is null and
     * game modes are separated, isComplete then rejects the record.
     */
    private GameMode readGroupOrLegacyGameMode(
        YamlConfiguration config,
        String group,
        ConfigurationSection legacyState
    ) {
        var groups = config.getConfigurationSection("groups");
        var groupSection = groups == null ? null : groups.getConfigurationSection(group);
        var result = PlayerStateGameModeSchema.read(groupSection, legacyState);
        if (result.status() == PlayerStateGameModeSchema.Status.INVALID) {
            plugin.getLogger().warning("Ignoring invalid game mode value for group " + group);
        }
        return result.gameMode();
    }

    /**
     * The length prefix frames the name before URL-safe Base64 without padding is applied. For
     * example, "nether" is framed as "6:nether" and then encoded, with "g1_" in front.
     */
    private String stateGroupKey(String group) {
        String framed = group.length() + ":" + group;
        return "g1_" + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(framed.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Null entries stay as empty slots. Any entry that is not an ItemStack turns the whole array
     * to null, so isComplete rejects the record instead of applying part of it.
     */
    private ItemStack[] readItemStackArray(ConfigurationSection section, String key) {
        List<?> list = section.getList(key);
        if (list == null) {
            return null;
        }
        ItemStack[] items = new ItemStack[list.size()];
        for (int index = 0; index < list.size(); index++) {
            Object item = list.get(index);
            if (item != null && !(item instanceof ItemStack)) {
                return null;
            }
            items[index] = (ItemStack) item;
        }
        return items;
    }

    /**
     * Unlike item arrays, a null entry here rejects the whole list, because instanceof is false
     * for null. The returned list is unmodifiable.
     */
    private List<PotionEffect> readPotionEffects(ConfigurationSection section, String key) {
        List<?> list = section.getList(key);
        if (list == null) {
            return null;
        }
        for (Object effect : list) {
            if (!(effect instanceof PotionEffect)) {
                return null;
            }
        }
        return list.stream().map(PotionEffect.class::cast).toList();
    }

    /**
     * Reads the older "respawns" root. Candidates are tried in this order: a tagged direct group
     * record, encoded and "group::scope" keys for each compatible scope, bare scope keys, and
     * finally an untagged direct group record. The first non-INVALID wins; otherwise the last
     * invalid result with a reason is returned.
     */
    private RespawnReadResult findRespawnState(YamlConfiguration config, String group, String scope,
        String scopeGroup) {
        var respawns = config.getConfigurationSection("respawns");
        if (respawns == null) {
            return RespawnReadResult.invalid(null);
        }
        ArrayList<ConfigurationSection> candidates = new ArrayList<>();
        ConfigurationSection directGroup = null;
        if (isConfigGroupPathSafe(group)) {
            directGroup = respawns.getConfigurationSection(group);
            if (directGroup != null && isConfigGroupRespawnRecord(directGroup)) {
                addRespawnCandidate(candidates, directGroup);
            }
        }
        List<String> compatibleScopes = compatibleRespawnScopes(scope);
        for (String compatibleScope : compatibleScopes) {
            addRespawnCandidate(candidates, respawns.getConfigurationSection(respawnKey(group, compatibleScope)));
            if (canReadLegacyGroupRespawnKey(group, compatibleScope)) {
                addRespawnCandidate(candidates, respawns.getConfigurationSection(legacyGroupRespawnKey(group, compatibleScope)));
            }
        }
        // findPreferredRespawnState passes scope.group() for both arguments, so bare scope keys
        // are always tried on that path.
        if (group.equals(scopeGroup)) {
            for (String compatibleScope : compatibleScopes) {
                if (isDirectYamlKeySafe(compatibleScope)) {
                    addRespawnCandidate(candidates, respawns.getConfigurationSection(compatibleScope));
                }
            }
        }
        if (directGroup != null && !isConfigGroupRespawnRecord(directGroup)) {
            addRespawnCandidate(candidates, directGroup);
        }
        RespawnReadResult lastInvalid = RespawnReadResult.invalid(null);
        for (ConfigurationSection candidate : candidates) {
            RespawnReadResult result = readRespawnState(respawnLocationSection(candidate), group);
            if (result.status() != RespawnReadStatus.INVALID) {
                return result;
            }
            if (result.reason() != null) {
                lastInvalid = result;
            }
        }
        return lastInvalid;
    }

    /**
     * The natural slot comes first when included, then the player slot, then legacy records, then
     * the world slot. An explicitly empty natural or player record blocks the legacy fallback, so
     * a clear is not undone by older data. A world result with a reason is returned so the caller
     * can log it.
     */
    private RespawnReadResult findPreferredRespawnState(
        YamlConfiguration config,
        RespawnScopeKey scope,
        boolean includeNatural
    ) {
        boolean typedAuthority = false;
        if (includeNatural) {
            RespawnReadResult natural = findTypedRespawnState(
                config,
                scope,
                "natural"
            );
            if (natural.status() == RespawnReadStatus.VALID) {
                return natural;
            }
            typedAuthority = natural.status() == RespawnReadStatus.EMPTY;
        }
        RespawnReadResult player = findTypedRespawnState(config, scope, "player");
        if (player.status() == RespawnReadStatus.VALID) {
            return player;
        }
        typedAuthority |= player.status() == RespawnReadStatus.EMPTY;
        if (!typedAuthority) {
            for (String worldKey : legacyScopeCandidates(scope)) {
                RespawnReadResult legacy = findRespawnState(config, scope.group(), worldKey, scope.group());
                if (legacy.status() == RespawnReadStatus.VALID && locationMatchesScope(legacy.location(), scope)) {
                    return new RespawnReadResult(RespawnReadStatus.VALID, RespawnPointType.LEGACY,
                        legacy.location(), legacy.forced(), legacy.reason());
                }
            }
        }
        if (includeNatural) {
            RespawnReadResult world = findTypedRespawnState(config, scope, "world");
            if (world.status() == RespawnReadStatus.VALID
                || world.status() == RespawnReadStatus.EMPTY) {
                return world;
            }
            if (world.reason() != null) {
                return world;
            }
        }
        return RespawnReadResult.empty(false);
    }

    /**
     * Keeps the group's world keys whose namespace matches the scope. When none match, a single
     * null is returned; compatibleRespawnScopes then yields no scopes, so only direct group
     * records are tried.
     */
    private List<String> legacyScopeCandidates(RespawnScopeKey scope) {
        ArrayList<String> candidates = new ArrayList<>();
        for (String worldKey : plugin.addonConfig().groupResolver().worldsForGroup(scope.group())) {
            int separator = worldKey.indexOf(':');
            if (separator > 0 && scope.namespace().equals(worldKey.substring(0, separator))) {
                candidates.add(worldKey);
            }
        }
        if (candidates.isEmpty()) {
            candidates.add(null);
        }
        return candidates;
    }

    /**
     * A schema record that is found but unreadable is INVALID with the schema's reason. With no
     * schema record, the older namespaced section is used only when its tag, group and namespace
     * all match the scope exactly.
     */
    private RespawnReadResult findTypedRespawnState(
        YamlConfiguration config,
        RespawnScopeKey scope,
        String slot
    ) {
        RespawnScopeRecordSchema.PointLookup readable = RespawnScopeRecordSchema.findPoint(
            config,
            scope,
            slot
        );
        if (readable.found()) {
            if (readable.point() == null) {
                return RespawnReadResult.invalid(readable.invalidReason());
            }
            return readTypedRespawnPoint(readable.point(), scope, slot);
        }
        var roots = config.getConfigurationSection(SCOPED_RESPAWNS_KEY);
        var section = roots == null
            ? null
            : roots.getConfigurationSection(scope.legacyStorageKey());
        if (section == null) {
            return RespawnReadResult.invalid(null);
        }
        if (GROUP_NAMESPACE_RESPAWN_RECORD.equals(section.getString(RESPAWN_RECORD_SCOPE_KEY))
            && scope.group().equals(section.getString("group"))
            && scope.namespace().equals(section.getString("namespace"))) {
            var points = section.getConfigurationSection("points");
            var point = points == null ? null : points.getConfigurationSection(slot);
            if (point == null) {
                return RespawnReadResult.invalid(null);
            }
            return readTypedRespawnPoint(point, scope, slot);
        }
        return RespawnReadResult.invalid(
            "scope metadata does not match " + scope.displayKey()
        );
    }

    /**
     * The stored type must parse and belong to the slot being read, and the location must lie in
     * the scope's group and namespace. Only then is the type attached to a VALID result.
     */
    private RespawnReadResult readTypedRespawnPoint(
        ConfigurationSection point,
        RespawnScopeKey scope,
        String slot
    ) {
        RespawnPointType type = RespawnPointType.parse(point.getString("type"));
        if (type == null || !slot.equals(type.storageSlot())) {
            return RespawnReadResult.invalid("invalid respawn point type in slot " + slot);
        }
        RespawnReadResult result = readRespawnState(
            respawnLocationSection(point),
            scope.group()
        );
        if (result.status() != RespawnReadStatus.VALID) {
            return result;
        }
        if (!locationMatchesScope(result.location(), scope)) {
            return RespawnReadResult.invalid(
                "respawn world is outside scope "
                    + scope.displayKey()
            );
        }
        return new RespawnReadResult(
            RespawnReadStatus.VALID,
            type,
            result.location(),
            result.forced(),
            null
        );
    }

    /**
     * Both parts must match. A world in the right group but a different namespace, or the reverse,
     * is outside the scope.
     */
    private boolean locationMatchesScope(Location location, RespawnScopeKey scope) {
        return location != null
            && location.getWorld() != null
            && scope.group().equals(
                groupForPersistedWorld(WorldKey.of(location.getWorld()))
            )
            && scope.namespace().equals(location.getWorld().key().namespace());
    }

    private void addRespawnCandidate(List<ConfigurationSection> candidates,
        ConfigurationSection candidate) {
        if (candidate != null && !candidates.contains(candidate)) {
            candidates.add(candidate);
        }
    }

    /**
     * Keeps the identifier as given and adds the name of the world it resolves to, so records
     * stored under either form are found. Null or blank input gives an empty list.
     */
    private List<String> compatibleRespawnScopes(String scope) {
        LinkedHashSet<String> scopes = new LinkedHashSet<>();
        if (scope != null && !scope.isBlank()) {
            scopes.add(scope);
            World world = WorldKey.resolve(scope);
            if (world != null) {
                scopes.add(world.getName());
            }
        }
        return List.copyOf(scopes);
    }

    private ConfigurationSection respawnLocationSection(ConfigurationSection respawn) {
        return respawn == null ? null : respawn.getConfigurationSection("respawn_location");
    }

    /**
     * Length-prefixing keeps distinct pairs apart before encoding. Group "ab" with scope "c"
     * becomes "2:ab1:c", while "a" with "bc" becomes "1:a2:bc", so the two never share a key.
     */
    private String respawnKey(String group, String scope) {
        String composite = group.length() + ":" + group + scope.length() + ":" + scope;
        return "v1_" + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(composite.getBytes(StandardCharsets.UTF_8));
    }

    private String legacyGroupRespawnKey(String group, String scope) {
        return group + "::" + scope;
    }

    /**
     * Parts containing "::" are refused, so the join in legacyGroupRespawnKey splits only one way.
     */
    private boolean canReadLegacyGroupRespawnKey(String group, String scope) {
        return isLegacyKeyPartSafe(group) && isLegacyKeyPartSafe(scope);
    }

    private boolean isLegacyKeyPartSafe(String value) {
        return isDirectYamlKeySafe(value) && !value.contains("::");
    }

    private boolean canWriteRespawnRecord(ConfigurationSection respawns, String group) {
        ConfigurationSection existing = respawns.getConfigurationSection(group);
        if (existing == null || isConfigGroupRespawnRecord(existing)) {
            return true;
        }
        ConfigurationSection existingRespawn = respawnLocationSection(existing);
        Boolean present = readBoolean(existingRespawn, "present");
        if (Boolean.FALSE.equals(present)) {
            return true;
        }
        Object worldValue = existingRespawn == null ? null : existingRespawn.get("world");
        if (worldValue instanceof String worldIdentifier
            && !worldIdentifier.isBlank() && group.equals(groupForPersistedWorld(worldIdentifier))) {
            return true;
        }
        if (warnedRespawnKeyCollisions.add(group)) {
            plugin.getLogger().severe("拒绝覆盖歧义旧复活记录 respawns." + group
                + "。该旧物理复活域不属于当前配置组；请先重命名配置组或手动迁移，原记录已保留。");
        }
        return false;
    }

    private boolean isConfigGroupRespawnRecord(ConfigurationSection section) {
        return CONFIG_GROUP_RESPAWN_RECORD.equals(section.getString(RESPAWN_RECORD_SCOPE_KEY));
    }

    /**
     * A group must be configured and pass GroupNamePolicy.isWritable. Each rejection is logged
     * once per group name, whichever check fails.
     */
    private boolean isWritableGroupSafe(String group) {
        if (!isConfiguredGroup(group)) {
            warnUnsafeStorageGroup(group, "拒绝使用非配置组作为玩家状态键");
            return false;
        }
        if (isDirectYamlKeySafe(group)) {
            return true;
        }
        warnUnsafeStorageGroup(
            group,
            "拒绝使用含点号、路径分隔符、空字符或空白名称的配置组写入玩家数据"
        );
        return false;
    }

    private boolean isConfigGroupPathSafe(String group) {
        return isConfiguredGroup(group) && isDirectYamlKeySafe(group);
    }

    /**
     * "default" is always accepted, as are the resolver's default group and any key of the
     * configured groups map; null is never accepted.
     */
    private boolean isConfiguredGroup(String group) {
        if (group == null) {
            return false;
        }
        var config = plugin.addonConfig();
        return "default".equals(group)
            || config.groupResolver().defaultGroup().equals(group)
            || config.groups().containsKey(group);
    }

    /**
     * Accepts names that extend the default group with a colon and more text. With default group
     * "main", "main:world" qualifies but "main:" does not.
     */
    private boolean isLegacyWorldStateKey(String group) {
        if (!isDirectYamlKeySafe(group)) {
            return false;
        }
        String prefix = plugin.addonConfig().groupResolver().defaultGroup() + ":";
        return group.startsWith(prefix) && group.length() > prefix.length();
    }

    /**
     * String.valueOf turns a null group into "null", so even a null name is logged only once.
     */
    private void warnUnsafeStorageGroup(String group, String reason) {
        String display = String.valueOf(group);
        if (warnedUnsafeStorageGroups.add(display)) {
            plugin.getLogger().severe(reason + ": " + display
                + "。请重命名该 worldsinv 配置组；为防止跨组覆盖，本次不会写入未编码 YAML 路径。");
        }
    }

    private boolean isDirectYamlKeySafe(String value) {
        return GroupNamePolicy.isWritable(value);
    }

    /**
     * present and forced must read as booleans. A false present yields EMPTY and keeps forced. The
     * world must be loaded, belong to the expected group, and hold finite coordinates inside the
     * world border. With heights -64 to 320, y = -64 passes and y = 320 fails, because the top is
     * exclusive.
     */
    private RespawnReadResult readRespawnState(
        ConfigurationSection respawn,
        String expectedGroup
    ) {
        if (respawn == null) {
            return RespawnReadResult.invalid(null);
        }
        Boolean present = readBoolean(respawn, "present");
        Boolean forced = readBoolean(respawn, "forced");
        if (present == null || forced == null) {
            return RespawnReadResult.invalid("present and forced must be boolean values");
        }
        if (!present) {
            return RespawnReadResult.empty(forced);
        }
        Object worldValue = respawn.get("world");
        if (!(worldValue instanceof String worldIdentifier) || worldIdentifier.isBlank()) {
            return RespawnReadResult.invalid("world must be a non-empty string");
        }
        World world = WorldKey.resolve(worldIdentifier);
        if (world == null) {
            return RespawnReadResult.invalid("world is not currently loaded: " + worldIdentifier);
        }
        String actualGroup = groupForPersistedWorld(worldIdentifier);
        if (!expectedGroup.equals(actualGroup)) {
            return RespawnReadResult.invalid(
                "world belongs to group " + actualGroup + ", expected " + expectedGroup
            );
        }
        Number xValue = readNumber(respawn, "x");
        Number yValue = readNumber(respawn, "y");
        Number zValue = readNumber(respawn, "z");
        Number yawValue = readNumber(respawn, "yaw");
        Number pitchValue = readNumber(respawn, "pitch");
        if (xValue == null || yValue == null || zValue == null || yawValue == null || pitchValue == null) {
            return RespawnReadResult.invalid("x, y, z, yaw and pitch must be numeric values");
        }
        double x = xValue.doubleValue();
        double y = yValue.doubleValue();
        double z = zValue.doubleValue();
        float yaw = yawValue.floatValue();
        float pitch = pitchValue.floatValue();
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
            || !Float.isFinite(yaw) || !Float.isFinite(pitch)
            || y < world.getMinHeight() || y >= world.getMaxHeight()) {
            return RespawnReadResult.invalid("coordinates must be finite and within world height");
        }
        Location location = new Location(world, x, y, z, yaw, pitch);
        if (!world.getWorldBorder().isInside(location)) {
            return RespawnReadResult.invalid("location is outside the world border");
        }
        return RespawnReadResult.valid(location, forced);
    }

    /**
     * A loaded world is mapped through the resolver. Otherwise the canonical identifier is looked
     * up in worldToGroup, and the result is null when canonicalization fails or no group is
     * mapped.
     */
    private String groupForPersistedWorld(String worldIdentifier) {
        World world = WorldKey.resolve(worldIdentifier);
        if (world != null) {
            return plugin.addonConfig().groupResolver().groupForWorld(WorldKey.of(world));
        }
        String canonical = WorldKey.canonicalize(worldIdentifier);
        return canonical == null
            ? null
            : plugin.addonConfig().groupResolver().worldToGroup().get(canonical);
    }

    private Number readNumber(ConfigurationSection section, String key) {
        Object value = section.get(key);
        return value instanceof Number number ? number : null;
    }

    /**
     * Numbers are accepted as booleans only when exactly 0 or 1; for example 1.0 reads as true and
     * 2 gives null.
     */
    private Boolean readBoolean(ConfigurationSection section, String key) {
        Object value = section.get(key);
        if (value instanceof Boolean bool) {
            return bool;
        }
        if (value instanceof Number number) {
            double numeric = number.doubleValue();
            if (numeric == 0) {
                return false;
            }
            if (numeric == 1) {
                return true;
            }
        }
        return null;
    }

    private enum RespawnReadStatus {
        VALID,
        EMPTY,
        INVALID
    }

    private enum RespawnWriteResult {
        SAVED,
        SKIPPED,
        REJECTED,
        FAILED
    }

    /**
     * APPLIED means state or mode was read, MISSING means no record exists, and DEFERRED means the
     * store could not or would not use what it found.
     */
    public enum LoadResult { APPLIED, MISSING, DEFERRED }

    public record GameModeLoadResult(LoadResult status, GameMode gameMode) {
        private static GameModeLoadResult applied(GameMode gameMode) {
            return new GameModeLoadResult(LoadResult.APPLIED, gameMode);
        }

        private static GameModeLoadResult missing() {
            return new GameModeLoadResult(LoadResult.MISSING, null);
        }

        private static GameModeLoadResult deferred() {
            return new GameModeLoadResult(LoadResult.DEFERRED, null);
        }
    }

    /**
     * plus adds the three counters field by field, for example (2, 2, 0) plus (1, 0, 1) gives (3,
     * 2, 1).
     */
    public record FlushResult(int attempted, int succeeded, int failed) {
        private static FlushResult from(PlayerStateWriteQueue.FlushResult result) {
            return new FlushResult(result.attempted(), result.succeeded(), result.failed());
        }

        private FlushResult plus(FlushResult other) {
            return new FlushResult(
                attempted + other.attempted,
                succeeded + other.succeeded,
                failed + other.failed
            );
        }
    }

    public record RespawnPoint(
        RespawnPointType type,
        Location location,
        boolean forced
    ) {
    }

    /**
     * references is changed only inside respawnLocks compute calls, so the count stays consistent
     * with the entry's presence in the map.
     */
    private static final class RespawnLockEntry {
        private final ReentrantLock lock = new ReentrantLock();
        private int references;
    }

    /**
     * Opaque handle returned by loadRespawnData; only resolveRespawnPoint reads its scope and
     * config.
     */
    public static final class RespawnData {
        private final RespawnScopeKey scope;
        private final YamlConfiguration config;

        private RespawnData(RespawnScopeKey scope, YamlConfiguration config) {
            this.scope = scope;
            this.config = config;
        }
    }

    /**
     * Opaque wrapper, so callers can pass a captured change snapshot to
     * clearPlayerRespawnPointsAsync without reaching the tracker.
     */
    public static final class RespawnMutationSnapshot {
        private final RespawnMutationTracker.MutationSnapshot delegate;

        private RespawnMutationSnapshot(
            RespawnMutationTracker.MutationSnapshot delegate
        ) {
            this.delegate = delegate;
        }
    }

    /**
     * Superseded scopes do not count as failures; only groups that could not be read or saved do.
     */
    public record RespawnClearResult(
        int clearedScopes,
        int failedGroups,
        int supersededScopes
    ) {
        public boolean successful() {
            return failedGroups == 0;
        }
    }

    /**
     * A superseded sync is unsuccessful even with no failed players, because a newer sync took
     * over.
     */
    public record WorldRespawnSyncResult(
        int updatedPlayers,
        int failedPlayers,
        boolean superseded
    ) {
        public boolean successful() {
            return failedPlayers == 0 && !superseded;
        }
    }

    /**
     * Each slice submits the next one only as its last step, so counters and queues are advanced
     * by one slice at a time.
     */
    private static final class WorldRespawnSyncBatch {
        private static final int MAX_PLAYERS_PER_SLICE = 128;
        private static final int MAX_RETRY_ROUNDS = 3;

        private final WorldRespawnPointSnapshot point;
        private final long generation;
        private final ArrayDeque<UUID> playerIds;
        private final ArrayDeque<UUID> retryIds = new ArrayDeque<>();
        private final Consumer<WorldRespawnSyncResult> completion;
        private int updated;
        private int failed;
        private int retryRound;

        private WorldRespawnSyncBatch(
            WorldRespawnPointSnapshot point,
            long generation,
            ArrayDeque<UUID> playerIds,
            Consumer<WorldRespawnSyncResult> completion
        ) {
            this.point = point;
            this.generation = generation;
            this.playerIds = playerIds;
            this.completion = completion;
        }
    }

    private record LockedRespawn(RespawnLocationSnapshot.RespawnKey key, RespawnLockEntry entry) {
    }

    private record RespawnReadResult(
        RespawnReadStatus status,
        RespawnPointType type,
        Location location,
        boolean forced,
        String reason
    ) {
        private static RespawnReadResult valid(Location location, boolean forced) {
            return new RespawnReadResult(
                RespawnReadStatus.VALID,
                null,
                location,
                forced,
                null
            );
        }

        private static RespawnReadResult empty(boolean forced) {
            return new RespawnReadResult(
                RespawnReadStatus.EMPTY,
                null,
                null,
                forced,
                null
            );
        }

        private static RespawnReadResult invalid(String reason) {
            return new RespawnReadResult(
                RespawnReadStatus.INVALID,
                null,
                null,
                false,
                reason
            );
        }
    }

    private static AttributeInstance maxHealthAttribute(Player player) {
        return MAX_HEALTH_ATTRIBUTE == null ? null : player.getAttribute(MAX_HEALTH_ATTRIBUTE);
    }

    /**
     * Looks up the "generic.max_health" key first and falls back to "max_health" when the registry
     * has no entry for it.
     */
    private static Attribute resolveMaxHealthAttribute() {
        Attribute attribute = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("generic.max_health"));
        return attribute != null ? attribute : Registry.ATTRIBUTE.get(NamespacedKey.minecraft("max_health"));
    }

}
