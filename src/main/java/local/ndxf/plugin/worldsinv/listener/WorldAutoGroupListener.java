/*
 * Applies the automatic grouping rules to each newly loaded world and saves and reloads the
 * configuration only when the rules changed it.
 */
package local.ndxf.plugin.worldsinv.listener;

import java.util.Collection;
import java.util.List;

import local.ndxf.plugin.worldsinv.WorldsInventories;
import local.ndxf.plugin.worldsinv.config.AddonConfig;
import local.ndxf.plugin.worldsinv.config.WorldAutoGroupManager;

import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;

/**
 * 世界加载时按自动分组规则更新配置，配置有变更时保存并重新加载。
 */
public final class WorldAutoGroupListener implements Listener {
    private final WorldsInventories plugin;

    public WorldAutoGroupListener(WorldsInventories plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        // Locking the plugin instance makes the check and the save-and-reload one step for any
        // code that synchronizes on the same object.
        synchronized (plugin) {
            if (applyWorlds(List.of(event.getWorld()), plugin.addonConfig())) {
                plugin.saveAndReloadConfig();
            }
        }
    }

    /**
     * Returns whether the configuration changed, passing the plugin logger's warning method as the
     * sink for messages.
     */
    public boolean applyWorlds(Collection<World> worlds, AddonConfig addonConfig) {
        return WorldAutoGroupManager.apply(
                plugin.getConfig(),
                addonConfig,
                worlds.stream().map(WorldAutoGroupManager.WorldIdentity::from).toList(),
                plugin.getLogger()::warning);
    }
}
