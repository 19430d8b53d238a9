/*
 * Checks at startup that the Worlds plugin is present and enabled and that its access class can be
 * loaded. On either failure it logs a severe message and returns false, so the caller can decline
 * to start.
 */
package local.ndxf.plugin.worldsinv.compat;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class WorldsCompatibility {
    private static final String WORLDS_ACCESS_CLASS = "net.thenextlvl.worlds.WorldsAccess";

    private WorldsCompatibility() {
    }

    public static boolean verify(JavaPlugin plugin) {
        Plugin worlds = plugin.getServer().getPluginManager().getPlugin("Worlds");
        if (worlds == null || !worlds.isEnabled()) {
            plugin.getLogger().severe("Worlds 插件未启用，worldsinv 无法安全启动。");
            return false;
        }
        try {
            // Passing false loads the class without initializing it, through this plugin's class
            // loader. LinkageError is caught as well, so a class that is present but fails to link
            // also counts as incompatible.
            Class.forName(WORLDS_ACCESS_CLASS, false, plugin.getClass().getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError exception) {
            plugin.getLogger().severe("当前 Worlds 缺少所需的公开 API " + WORLDS_ACCESS_CLASS
                    + "；请使用兼容的 Worlds 4.x 版本。原因: " + exception.getMessage());
            return false;
        }
    }
}
