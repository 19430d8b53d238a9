// Stand-in for the Paper server: the console verbs standing in for vanilla commands and clients.
package standin;

import java.util.*;

import com.destroystokyo.paper.event.player.PlayerPostRespawnEvent;
import com.destroystokyo.paper.event.player.PlayerSetSpawnEvent.Cause;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import net.thenextlvl.worlds.WorldsPlugin;
import org.bukkit.*;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.*;
import org.bukkit.event.world.SpawnChangeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Handles one console line on the server thread; each verb prints one line of what it did. */
final class Console {
    private static final Set<String> PLAYER_VERBS = Set.of("quit", "tp", "give", "enderchest", "clear", "set", "effect",
            "gamemode", "perm", "bed", "anchor", "spawnpoint", "kill", "respawn", "show", "as");
    private final StandInServer server;

    Console(StandInServer server) {
        this.server = server;
    }

    void handle(String line) {
        String[] a = line.split("\\s+");
        Player p = a.length > 1 ? server.getPlayerExact(a[1]) : null;
        if (p == null && PLAYER_VERBS.contains(a[0])) throw new IllegalArgumentException(a[1] + " is not online");
        String out = switch (a[0]) {
            case "world" -> world(a);
            case "link" -> link(world(a[1]), world(a[2]));
            case "join" -> join(a[1]);
            case "quit" -> quit(p);
            case "tp" -> {
                World world = world(a[2]);
                Location to = a.length > 5 ? new Location(world, d(a[3]), d(a[4]), d(a[5])) : world.getSpawnLocation();
                yield (p.teleportAsync(to).join() ? "teleported " : "could not teleport ") + a[1] + " to " + where(to);
            }
            case "give", "enderchest" -> give(p, a);
            case "clear" -> {
                p.getInventory().clear();
                yield "cleared the inventory of " + a[1];
            }
            case "set" -> set(p, a[2], a[3]);
            case "effect" -> {
                PotionEffectType type = PotionEffectType.getByKey(NamespacedKey.fromString(a[2].toLowerCase(Locale.ROOT)));
                int seconds = a.length > 3 ? Integer.parseInt(a[3]) : 30;
                p.addPotionEffect(new PotionEffect(Objects.requireNonNull(type, "no effect " + a[2]), seconds * 20, 0));
                yield "gave " + a[1] + " " + a[2] + " for " + seconds + " s";
            }
            case "gamemode" -> {
                GameMode mode = GameMode.valueOf(a[2].toUpperCase(Locale.ROOT));
                boolean cancelled = call(new PlayerGameModeChangeEvent(p, mode)).isCancelled();
                if (!cancelled) p.setGameMode(mode);
                yield "game mode of " + a[1] + (cancelled ? " not changed (cancelled)" : " set to " + a[2]);
            }
            case "perm" -> {
                p.setPermission(a[2], a[3].equals("unset") ? null : Boolean.parseBoolean(a[3]));
                yield "permission " + a[2] + " of " + a[1] + " is " + a[3];
            }
            case "bed", "anchor" -> {
                Location at = new Location(p.getWorld(), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                boolean bed = a[0].equals("bed");
                at.getBlock().setBlockData(bed ? new BlockData(Material.RED_BED) : new RespawnAnchor(Integer.parseInt(a[5])));
                boolean set = p.setRespawnLocation(at, false, bed ? Cause.BED : Cause.RESPAWN_ANCHOR);
                yield "placed " + (bed ? "a bed" : "a respawn anchor (" + a[5] + " charges)") + " at " + where(at)
                        + "; respawn point of " + a[1] + (set ? " set" : " not set (cancelled)");
            }
            case "spawnpoint" -> {
                Location at = a.length > 5 ? new Location(world(a[2]), d(a[3]), d(a[4]), d(a[5])) : p.getLocation();
                yield "spawn point of " + a[1] + (p.setRespawnLocation(at, true, Cause.COMMAND)
                        ? " set to " + where(p.getRespawnLocation(false)) : " not set (cancelled)");
            }
            case "setworldspawn" -> {
                World world = world(a[1]);
                Location previous = world.getSpawnLocation();
                world.setSpawnLocation(new Location(world, d(a[2]), d(a[3]), d(a[4])));
                call(new SpawnChangeEvent(world, previous));
                yield "spawn of " + world.getKey() + " set to " + where(world.getSpawnLocation());
            }
            case "kill" -> kill(p);
            case "respawn" -> respawn(p);
            case "show" -> show(p);
            case "papi" -> papi(a[1], line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "");
            case "as" -> command(p, line.split("\\s+", 3)[2]);
            default -> command(server.getConsoleSender(), line);
        };
        if (out != null) server.print(out);
    }

    private <T extends Event> T call(T event) {
        server.pluginManager.callEvent(event);
        return event;
    }

    private static double d(String value) {
        return Double.parseDouble(value);
    }

    private World world(String id) {
        World world = server.getWorld(id);
        if (world == null && NamespacedKey.fromString(id) != null) world = server.getWorld(NamespacedKey.fromString(id));
        return Objects.requireNonNull(world, "no world " + id);
    }

    private static String where(Location at) {
        return at.getWorld().getKey() + " " + at.getX() + " " + at.getY() + " " + at.getZ();
    }

    private String world(String[] a) {
        NamespacedKey key = NamespacedKey.fromString(a[1]);
        if (server.getWorld(key) != null) return "world " + key + " is already loaded";
        String name = (key.getNamespace().equals("minecraft") ? "" : key.getNamespace() + "_") + key.getKey().replace('/', '_');
        World.Environment environment = World.Environment.valueOf(a.length > 2 ? a[2].toUpperCase(Locale.ROOT) : "NORMAL");
        server.loadWorld(key, name, environment, true);
        return "loaded world " + key + " (" + environment + ") in folder " + name;
    }

    private String link(World source, World target) {
        PortalType type = source.getEnvironment() == World.Environment.THE_END || target.getEnvironment() == World.Environment.THE_END
                ? PortalType.ENDER : PortalType.NETHER;
        ((WorldsPlugin) Objects.requireNonNull(server.pluginManager.getPlugin("Worlds"), "Worlds is not loaded")).link(source, type, target);
        return "linked " + type + " portals of " + source.getKey() + " to " + target.getKey();
    }

    private String join(String name) {
        if (server.getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        Player player = new Player(name, server.worlds.get(0).getSpawnLocation(), server.tasks::forPlayer);
        player.setGameMode(server.defaultGameMode);
        boolean known;
        try {
            known = player.loadData();
        } catch (Exception exception) {
            throw new IllegalStateException("cannot read the player data of " + name + ": " + exception, exception);
        }
        server.players.put(player.getUniqueId(), player);
        player.setOnline(true);
        call(new PlayerJoinEvent(player));
        return name + " joined" + (known ? "" : " for the first time") + " at " + where(player.getLocation());
    }

    String quit(Player player) {
        call(new PlayerQuitEvent(player));
        player.saveData();
        server.players.remove(player.getUniqueId());
        player.setOnline(false);
        server.tasks.retire(player);
        return player.getName() + " left";
    }

    /** Adds items; armour and shields go to their empty equipment slot first, as a client equips them. */
    private String give(Player player, String[] a) {
        Material material = Objects.requireNonNull(Material.matchMaterial(a[2]), "unknown item " + a[2] + "; items: "
                + Arrays.toString(Material.values()).toLowerCase(Locale.ROOT));
        int amount = a.length > 3 ? Integer.parseInt(a[3]) : 1;
        Inventory inventory = a[0].equals("give") ? player.getInventory() : player.getEnderChest();
        int slot = 36 + material.equipmentSlot();
        if (inventory == player.getInventory() && slot >= 36 && inventory.getItem(slot) == null) {
            inventory.setItem(slot, new ItemStack(material, 1));
            amount--;
        }
        if (amount > 0) inventory.addItem(new ItemStack(material, amount));
        return (a[0].equals("give") ? "gave " : "put into the ender chest of ") + a[1] + " " + (a.length > 3 ? a[3] : "1") + " " + a[2];
    }

    private String set(Player player, String what, String value) {
        switch (what) {
            case "health" -> player.setHealth(d(value));
            case "maxhealth" -> player.getAttribute(Attribute.MAX_HEALTH).setBaseValue(d(value));
            case "food" -> player.setFoodLevel(Integer.parseInt(value));
            case "level" -> player.setLevel(Integer.parseInt(value));
            case "exp" -> player.setExp(Float.parseFloat(value));
            default -> throw new IllegalArgumentException("set <player> health|maxhealth|food|level|exp <value>");
        }
        return "set " + what + " of " + player.getName() + " to " + value;
    }

    private String kill(Player player) {
        if (player.isDead()) throw new IllegalArgumentException(player.getName() + " is already dead");
        double health = player.getHealth();
        player.setHealth(0);
        if (call(new PlayerDeathEvent(player)).isCancelled()) {
            player.setHealth(health);
            return "death of " + player.getName() + " was cancelled";
        }
        // Inventory, level and experience stay with the dead player, as with the keepInventory
        // game rule on; vanilla's default drops them.
        player.setDead(true);
        return player.getName() + " died at " + where(player.getLocation());
    }

    /** Vanilla's respawn: at a bed, a charged anchor or a forced point, else the overworld spawn; the event may move it. */
    private String respawn(Player player) {
        if (!player.isDead()) throw new IllegalArgumentException(player.getName() + " is not dead");
        Location point = player.getRespawnLocation(false);
        Location target = player.getRespawnLocation(true);
        Block block = point == null ? null : point.getBlock();
        // Only a red bed counts as a bed here, whereas vanilla accepts a bed of any colour.
        boolean bed = target != null && block.getType() == Material.RED_BED;
        boolean anchor = target != null && block.getType() == Material.RESPAWN_ANCHOR;
        boolean missing = point != null && target == null;
        // The exact world spawn is used, while vanilla picks a spot within the spawnRadius game
        // rule around it.
        if (target == null) target = server.worlds.get(0).getSpawnLocation();
        Location end = call(new PlayerRespawnEvent(player, target.clone(), bed, anchor, missing)).getRespawnLocation();
        if (missing) player.setRespawnLocation(null, false, Cause.PLAYER_RESPAWN);
        if (anchor && end.equals(target) && block.getBlockData() instanceof RespawnAnchor data) {
            data.setCharges(data.getCharges() - 1);
            block.setBlockData(data);
        }
        World from = player.getWorld();
        player.setDead(false);
        player.setHealth(player.getAttribute(Attribute.MAX_HEALTH).getValue());
        player.setFoodLevel(20);
        player.setSaturation(5F);
        player.setExhaustion(0F);
        player.getActivePotionEffects().forEach(effect -> player.removePotionEffect(effect.getType()));
        player.setLocation(end);
        if (from != end.getWorld()) call(new PlayerChangedWorldEvent(player, from));
        call(new PlayerPostRespawnEvent(player));
        return player.getName() + " respawned at " + where(end) + (bed ? " (bed spawn)" : anchor ? " (anchor spawn)" : "")
                + (missing ? " (missing respawn block)" : "");
    }

    private String show(Player player) {
        Location respawn = player.getRespawnLocation(false);
        StringJoiner effects = new StringJoiner(", ", "[", "]");
        player.getActivePotionEffects().forEach(e -> effects.add(e.getType().getKey().getKey() + " " + e.getDuration() / 20 + "s"));
        return player.getName() + " " + where(player.getLocation()) + " " + player.getGameMode().name().toLowerCase(Locale.ROOT)
                + (player.isDead() ? " dead" : "") + " health " + player.getHealth() + "/" + player.getAttribute(Attribute.MAX_HEALTH).getValue()
                + " food " + player.getFoodLevel() + " level " + player.getLevel() + " exp " + player.getExp() + " effects " + effects
                + " inventory " + items(player.getInventory()) + " ender " + items(player.getEnderChest()) + " respawn " + (respawn == null
                ? "none" : respawn.getWorld().getKey() + " " + respawn.getBlockX() + " " + respawn.getBlockY() + " " + respawn.getBlockZ()
                + " forced=" + player.isRespawnForced());
    }

    private static String items(Inventory inventory) {
        StringJoiner items = new StringJoiner(", ", "[", "]");
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) items.add(slot + ":" + contents[slot].getType().name().toLowerCase(Locale.ROOT) + " x " + contents[slot].getAmount());
        }
        return items.toString();
    }

    private String papi(String name, String text) {
        Player online = server.getPlayerExact(name);
        OfflinePlayer player = online != null ? online : new OfflinePlayer() {
            @Override public UUID getUniqueId() { return Player.offlineUuid(name); }
            @Override public String getName() { return name; }
            @Override public boolean isOnline() { return false; }
        };
        Plugin api = Objects.requireNonNull(server.pluginManager.getPlugin("PlaceholderAPI"), "PlaceholderAPI is not loaded");
        return ((PlaceholderAPIPlugin) api).setPlaceholders(player, text);
    }

    /** A plug-in command by name or alias, as the sender; its output is what the command sends. */
    private String command(CommandSender sender, String line) {
        // Only plug-in commands are looked up, by bare name or alias; a vanilla command or a label
        // prefixed with the plug-in name, as a real server accepts, ends in "Unknown command".
        String[] words = line.split("\\s+");
        for (Plugin plugin : server.pluginManager.getPlugins()) {
            for (String name : plugin.getPluginMeta().commands().keySet()) {
                PluginCommand command = ((JavaPlugin) plugin).getCommand(name);
                if (name.equalsIgnoreCase(words[0]) || command.getAliases().stream().anyMatch(words[0]::equalsIgnoreCase)) {
                    command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                    return null;
                }
            }
        }
        return "Unknown command: " + words[0];
    }
}
