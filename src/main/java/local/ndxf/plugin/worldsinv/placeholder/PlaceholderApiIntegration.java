/*
 * Hooks into PlaceholderAPI only when that plugin is present and enabled. It builds a snapshot
 * store, the listener that feeds it and an expansion that reads it. The expansion is registered
 * first, then the event listener, and then snapshots are seeded for players already online. A
 * handle whose close undoes all three is returned. On rejection or any failure, whatever was set
 * up is torn down and a no-op handle is returned instead.
 */
package local.ndxf.plugin.worldsinv.placeholder;

import java.util.concurrent.atomic.AtomicBoolean;

import local.ndxf.plugin.worldsinv.WorldsInventories;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;

public final class PlaceholderApiIntegration {
    private static final String PLACEHOLDER_API_PLUGIN = "PlaceholderAPI";
    private static final String IDENTIFIER = "worldsinv";
    private static final String AUTHOR = "ExampleAuthor";
    private PlaceholderApiIntegration() {
    }

    public static PlaceholderApiRegistration registerIfAvailable(WorldsInventories plugin) {
        Plugin placeholderApi = plugin.getServer().getPluginManager().getPlugin(PLACEHOLDER_API_PLUGIN);
        if (placeholderApi == null || !placeholderApi.isEnabled()) {
            return PlaceholderApiRegistration.inactive();
        }

        // These are declared outside the try so the catch block can tear down whichever objects
        // were built before the failure.
        PlaceholderSnapshotStore snapshots = null;
        PlaceholderSnapshotListener listener = null;
        WorldsInvExpansion expansion = null;
        boolean expansionRegistered = false;
        try {
            snapshots = new PlaceholderSnapshotStore(plugin);
            listener = new PlaceholderSnapshotListener(snapshots);
            expansion = new WorldsInvExpansion(plugin, snapshots);
            if (!expansion.register()) {
                cleanup(plugin, listener, snapshots, expansion, true);
                plugin.getLogger().warning("PlaceholderAPI rejected the worldsinv expansion registration.");
                return PlaceholderApiRegistration.inactive();
            }
            // Set only after the expansion is accepted, so the catch block knows whether an
            // unregister is needed.
            expansionRegistered = true;
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
            snapshots.refreshOnlinePlayers();
            plugin.getLogger().info("Registered PlaceholderAPI placeholders with identifier %worldsinv_%.");
            return new ActiveRegistration(plugin, listener, snapshots, expansion);
        } catch (LinkageError | RuntimeException exception) {
            cleanup(plugin, listener, snapshots, expansion, expansionRegistered);
            plugin.getLogger().warning("Unable to register PlaceholderAPI placeholders: " + exception.getMessage());
            return PlaceholderApiRegistration.inactive();
        }
    }

    /**
     * Tears down in the order listener, snapshot tasks, expansion. Each step has its own try, so
     * one failure is logged without skipping the later steps.
     */
    private static void cleanup(
            WorldsInventories plugin,
            PlaceholderSnapshotListener listener,
            PlaceholderSnapshotStore snapshots,
            WorldsInvExpansion expansion,
            boolean expansionRegistered
    ) {
        try {
            if (listener != null) {
                HandlerList.unregisterAll(listener);
            }
        } catch (LinkageError | RuntimeException exception) {
            plugin.getLogger().warning("Unable to unregister PlaceholderAPI listeners: " + exception.getMessage());
        }
        try {
            if (snapshots != null) {
                snapshots.close();
            }
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Unable to stop PlaceholderAPI snapshot tasks: " + exception.getMessage());
        }
        try {
            if (expansionRegistered && expansion != null) {
                expansion.unregister();
            }
        } catch (LinkageError | RuntimeException exception) {
            plugin.getLogger().warning("Unable to unregister the PlaceholderAPI expansion: " + exception.getMessage());
        }
    }

    private static final class ActiveRegistration implements PlaceholderApiRegistration {
        private final WorldsInventories plugin;
        private final PlaceholderSnapshotListener listener;
        private final PlaceholderSnapshotStore snapshots;
        private final WorldsInvExpansion expansion;
        private final AtomicBoolean closed = new AtomicBoolean();

        private ActiveRegistration(
                WorldsInventories plugin,
                PlaceholderSnapshotListener listener,
                PlaceholderSnapshotStore snapshots,
                WorldsInvExpansion expansion
        ) {
            this.plugin = plugin;
            this.listener = listener;
            this.snapshots = snapshots;
            this.expansion = expansion;
        }

        @Override
        public void close() {
            // compareAndSet lets only the first close run cleanup, even if close is called
            // repeatedly or from several threads.
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            cleanup(plugin, listener, snapshots, expansion, true);
        }

        @Override
        public void refreshOnlinePlayers() {
            // After close, refresh requests are ignored, so no new scheduler tasks are started for
            // the cleared store.
            if (!closed.get()) {
                snapshots.refreshOnlinePlayers();
            }
        }
    }

    private static final class WorldsInvExpansion extends PlaceholderExpansion {
        private final WorldsInventories plugin;
        private final PlaceholderSnapshotStore snapshots;

        private WorldsInvExpansion(WorldsInventories plugin, PlaceholderSnapshotStore snapshots) {
            this.plugin = plugin;
            this.snapshots = snapshots;
        }

        @Override
        public String getIdentifier() {
            return IDENTIFIER;
        }

        @Override
        public String getAuthor() {
            return AUTHOR;
        }

        @Override
        public String getVersion() {
            return plugin.getPluginMeta().getVersion();
        }

        @Override
        public boolean persist() {
            return true;
        }

        @Override
        public String onRequest(OfflinePlayer offlinePlayer, String params) {
            // Values come only from the cached snapshot. A player without one gets null from the
            // resolver rather than a live lookup.
            if (offlinePlayer == null) {
                return null;
            }
            return PlaceholderValueResolver.resolve(params, snapshots.snapshot(offlinePlayer.getUniqueId()));
        }
    }
}
