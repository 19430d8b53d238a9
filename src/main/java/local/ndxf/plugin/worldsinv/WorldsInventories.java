/*
 * Entry point that wires the addon together on enable and takes it apart on disable. onEnable
 * first checks compatibility and the data folders. It then loads config.yml into an AddonConfig,
 * lets WorldAutoGroupListener add the loaded worlds to the config, and builds the respawn
 * services, which share one RespawnScopeResolver. Last, it registers the listeners and the
 * /worldsinv command and tries the PlaceholderAPI hook. Other components reach shared objects
 * through the accessors below, which hold values only once onEnable has assigned them.
 */
package local.ndxf.plugin.worldsinv;

import java.io.IOException;
import java.nio.file.Path;

import local.ndxf.plugin.worldsinv.command.WorldsInvCommand;
import local.ndxf.plugin.worldsinv.compat.WorldsCompatibility;
import local.ndxf.plugin.worldsinv.config.AddonConfig;
import local.ndxf.plugin.worldsinv.config.GroupOptionsInitializer;
import local.ndxf.plugin.worldsinv.data.PlayerStateStore;
import local.ndxf.plugin.worldsinv.listener.PlayerGroupStateListener;
import local.ndxf.plugin.worldsinv.listener.RespawnAnchorChargeTracker;
import local.ndxf.plugin.worldsinv.listener.RespawnBindingService;
import local.ndxf.plugin.worldsinv.listener.RespawnChunkPreloader;
import local.ndxf.plugin.worldsinv.listener.RespawnCoordinator;
import local.ndxf.plugin.worldsinv.listener.RespawnListener;
import local.ndxf.plugin.worldsinv.listener.RespawnPointListener;
import local.ndxf.plugin.worldsinv.listener.RespawnPreloadTimeoutPolicy;
import local.ndxf.plugin.worldsinv.listener.RespawnScopeResolver;
import local.ndxf.plugin.worldsinv.listener.WorldAutoGroupListener;
import local.ndxf.plugin.worldsinv.listener.WorldRespawnPointService;
import local.ndxf.plugin.worldsinv.migration.LegacyPluginDataDirectoryGuard;
import local.ndxf.plugin.worldsinv.placeholder.PlaceholderApiIntegration;
import local.ndxf.plugin.worldsinv.placeholder.PlaceholderApiRegistration;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class WorldsInventories extends JavaPlugin {
    /**
     * Resolved as a sibling of the plugin's data folder, not inside it, and handed to the legacy
     * directory guard before anything else starts.
     */
    private static final String LEGACY_DATA_FOLDER = "WorldsInventories";

    /**
     * Volatile because each reload swaps in a whole new instance; two calls to addonConfig()
     * during one operation can return different instances if a reload happens between them.
     */
    private volatile AddonConfig addonConfig;
    /**
     * Flipped by /worldsinv debug and read by debugLog from whatever thread logs.
     */
    private volatile boolean debug;
    private PlayerStateStore stateStore;
    private RespawnCoordinator respawnCoordinator;
    private RespawnPreloadTimeoutPolicy respawnPreloadTimeoutPolicy;
    private RespawnChunkPreloader respawnChunkPreloader;
    private WorldRespawnPointService worldRespawnPointService;
    private RespawnListener respawnListener;
    private PlayerGroupStateListener playerGroupStateListener;
    /**
     * Starts inactive so that close and refreshOnlinePlayers can be called even when
     * PlaceholderAPI is absent or onEnable stopped early.
     */
    private PlaceholderApiRegistration placeholders = PlaceholderApiRegistration.inactive();

    @Override
    public void onEnable() {
        // Either failed check disables the plugin before stateStore is assigned, and that null is
        // what makes onDisable skip teardown.
        if (!WorldsCompatibility.verify(this) || !dataFoldersAllowStartup()) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // saveDefaultConfig writes the bundled config.yml only when the file is missing, so the
        // read that follows always finds a file.
        saveDefaultConfig();
        loadAddonConfig();
        stateStore = new PlayerStateStore(this);

        WorldAutoGroupListener worldAutoGroupListener = new WorldAutoGroupListener(this);
        // applyWorlds reports whether it changed the configuration; if it did, the file is saved
        // and parsed again so addonConfig includes the new world entries.
        if (worldAutoGroupListener.applyWorlds(getServer().getWorlds(), addonConfig)) {
            saveConfig();
            loadAddonConfig();
        }
        respawnCoordinator = new RespawnCoordinator();
        // The same resolver instance goes to both the world respawn point service and the respawn
        // listener.
        RespawnScopeResolver respawnScopeResolver = new RespawnScopeResolver(this);
        RespawnAnchorChargeTracker respawnAnchorChargeTracker = new RespawnAnchorChargeTracker(this);
        respawnPreloadTimeoutPolicy = new RespawnPreloadTimeoutPolicy(this);
        respawnChunkPreloader = new RespawnChunkPreloader(this, respawnPreloadTimeoutPolicy);
        worldRespawnPointService = new WorldRespawnPointService(this, respawnScopeResolver);
        // Worlds that are already loaded are refreshed here because their load events fired before
        // the listener was registered.
        worldRespawnPointService.refreshLoadedWorlds();
        respawnListener = new RespawnListener(this, respawnCoordinator, respawnScopeResolver,
                respawnAnchorChargeTracker, respawnChunkPreloader, worldRespawnPointService);
        RespawnBindingService respawnBindingService = new RespawnBindingService(this);
        playerGroupStateListener = new PlayerGroupStateListener(this);

        // The binding service is shared by RespawnPointListener and the command, so clears and
        // bindings go through one instance.
        for (Listener listener : new Listener[] {worldAutoGroupListener, respawnPreloadTimeoutPolicy,
                respawnChunkPreloader, worldRespawnPointService, respawnListener, playerGroupStateListener,
                new RespawnPointListener(this, respawnBindingService)}) {
            getServer().getPluginManager().registerEvents(listener, this);
        }
        getCommand("worldsinv").setExecutor(new WorldsInvCommand(this, respawnBindingService));
        placeholders = PlaceholderApiIntegration.registerIfAvailable(this);
        getLogger().info("worldsinv 已启用，共 " + addonConfig.groups().size() + " 个配置组。");
    }

    @Override
    public void onDisable() {
        // Null means onEnable bailed out or teardown already ran; the other fields may be unset in
        // that case, so nothing is touched.
        if (stateStore == null) {
            return;
        }
        placeholders.close();
        // Online players are saved while the store is still open; closeAndFlush then writes
        // whatever is still queued, and failed writes are only logged.
        playerGroupStateListener.saveOnlinePlayers();
        respawnListener.shutdown();
        worldRespawnPointService.close();
        respawnChunkPreloader.close();
        respawnPreloadTimeoutPolicy.clear();
        PlayerStateStore.FlushResult result = stateStore.closeAndFlush();
        if (result.failed() > 0) {
            getLogger().severe("关闭时有 " + result.failed() + " 项玩家数据写入失败。");
        }
        stateStore = null;
    }

    public AddonConfig addonConfig() {
        return addonConfig;
    }

    public PlayerStateStore stateStore() {
        return stateStore;
    }

    public WorldRespawnPointService worldRespawnPointService() {
        return worldRespawnPointService;
    }

    public void debugLog(String message) {
        if (debug) {
            getLogger().info("[debug] " + message);
        }
    }

    /**
     * Returns the new state so the command can report it.
     */
    public boolean toggleDebug() {
        debug = !debug;
        return debug;
    }

    /** Saves config.yml and applies it as a reload does. */
    public void saveAndReloadConfig() {
        saveConfig();
        reloadAddon();
    }

    /** Re-reads config.yml the way the start does and refreshes what depends on the groups. */
    public void reloadAddon() {
        loadAddonConfig();
        worldRespawnPointService.refreshLoadedWorlds();
        placeholders.refreshOnlinePlayers();
    }

    /**
     * reloadConfig throws away the in-memory YAML. If ensureAllGroups reports that it changed the
     * groups section, the file is saved before parsing, so config.yml matches what was loaded.
     */
    private void loadAddonConfig() {
        reloadConfig();
        if (GroupOptionsInitializer.ensureAllGroups(getConfig().getConfigurationSection("groups"),
                AddonConfig.Options.DEFAULTS, getServer().getDefaultGameMode())) {
            saveConfig();
        }
        addonConfig = AddonConfig.load(getConfig(), getLogger());
    }

    /**
     * Returns true only when the guard's result permits startup; a refusal or an IOException
     * during the check is logged and yields false, which makes onEnable disable the plugin.
     */
    private boolean dataFoldersAllowStartup() {
        Path target = getDataFolder().toPath();
        Path legacy = target.resolveSibling(LEGACY_DATA_FOLDER);
        try {
            LegacyPluginDataDirectoryGuard.Result result = LegacyPluginDataDirectoryGuard.validate(legacy, target);
            if (result.allowsStartup()) {
                return true;
            }
            getLogger().severe("数据目录检查未通过 (" + result + ")：旧目录 " + legacy + " 或目标目录 " + target
                    + " 需要先手动处理，worldsinv 不会启动。");
        } catch (IOException exception) {
            getLogger().severe("无法检查数据目录 " + target + ": " + exception.getMessage());
        }
        return false;
    }
}
