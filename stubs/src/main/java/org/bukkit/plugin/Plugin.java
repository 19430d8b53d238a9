// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();

    boolean isEnabled();

    Logger getLogger();

    Server getServer();

    File getDataFolder();

    PluginMeta getPluginMeta();

    FileConfiguration getConfig();

    void onEnable();

    void onDisable();
}
