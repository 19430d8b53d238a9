// Stand-in for the Paper server: worlds, players, plug-ins, the tick loop, and the console and test API over them.
package standin;

import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.*;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import net.thenextlvl.worlds.WorldsPlugin;
import org.bukkit.*;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * {@code java -jar worldsinv-standin.jar <server folder> <plug-in jar>...} reads console lines from standard input;
 * tests use {@link #start}, {@link #run}, {@link #output} and {@link #stop} in-process.
 */
public final class StandInServer implements Server {
    final File folder;
    final PluginManager pluginManager = new PluginManager();
    final Tasks tasks = new Tasks();
    final List<World> worlds = new CopyOnWriteArrayList<>();
    final Map<UUID, Player> players = new ConcurrentHashMap<>();
    final GameMode defaultGameMode;
    private final boolean echo;
    private final List<String> output = new ArrayList<>();
    private final BlockingQueue<Job> queue = new LinkedBlockingQueue<>();
    private final Logger logger = logger("Server");
    private final Console console = new Console(this);
    private final ConsoleCommandSender consoleSender = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { print(message); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isPermissionSet(String name) { return false; }
        @Override public boolean hasPermission(String name) { return true; }
    };
    private Thread thread;
    private volatile boolean running = true;

    private record Job(String line, CompletableFuture<List<String>> done, int from) {
    }

    /** The default game mode comes from server.properties ({@code gamemode=}), as in vanilla. */
    private StandInServer(File folder, boolean echo) throws IOException {
        this.folder = folder;
        this.echo = echo;
        Properties properties = new Properties();
        File file = new File(folder, "server.properties");
        if (file.isFile()) try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        // Only mode names are accepted here, and an unknown one throws, unlike vanilla, which also
        // takes a numeric id and falls back to survival.
        defaultGameMode = GameMode.valueOf(properties.getProperty("gamemode", "survival").trim().toUpperCase(Locale.ROOT));
    }

    public static void main(String[] args) throws Exception {
        Set<String> without = new HashSet<>(Arrays.asList(System.getProperty("standin.without", "").split("\\s*,\\s*")));
        List<Path> jars = Arrays.stream(args).skip(1).map(Path::of).toList();
        StandInServer server = start(Path.of(args[0]), without, jars, true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.running && (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            server.print("> " + line.trim());
            if (line.trim().equals("stop")) break;
            server.run(line);
        }
        server.stop();
    }

    /** Starts a server in the folder with the built-in plug-ins but those named in {@code without}, and every plug-in whose plugin.yml is on the class path. */
    public static StandInServer start(Path serverFolder, Set<String> without) {
        return start(serverFolder, without, null, false);
    }

    private static StandInServer start(Path serverFolder, Set<String> without, List<Path> jars, boolean echo) {
        ClassLoader classPath = Thread.currentThread().getContextClassLoader();
        CompletableFuture<StandInServer> started = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            StandInServer server;
            try {
                server = new StandInServer(serverFolder.toFile().getAbsoluteFile(), echo);
                server.thread = Thread.currentThread();
                Bukkit.setServer(server);
                // The three default worlds are added with announce off, so no WorldLoadEvent fires
                // for them, unlike Paper, which calls one for each world it loads at start-up.
                server.loadWorld(NamespacedKey.minecraft("overworld"), "world", World.Environment.NORMAL, false);
                server.loadWorld(NamespacedKey.minecraft("the_nether"), "world_nether", World.Environment.NETHER, false);
                server.loadWorld(NamespacedKey.minecraft("the_end"), "world_the_end", World.Environment.THE_END, false);
                server.loadPlugins(without, jars, classPath);
            } catch (Throwable throwable) {
                started.completeExceptionally(throwable);
                return;
            }
            started.complete(server);
            server.loop();
        }, "Server thread");
        thread.setDaemon(true);
        thread.start();
        return started.join();
    }

    /** Hands one console line to the server thread, waits until it is handled and returns every line printed meanwhile. */
    public List<String> run(String line) {
        if (!running) throw new IllegalStateException("The server has stopped");
        CompletableFuture<List<String>> done = new CompletableFuture<>();
        synchronized (output) {
            queue.add(new Job(line.trim(), done, output.size()));
        }
        return done.join();
    }

    /** Every line printed since the start. */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    /** Disables the plug-ins, saves the online players, stops the server thread and resets {@link Bukkit}. */
    public void stop() {
        if (running) run("stop");
        try {
            thread.join(10_000);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    /** 20 ticks a second; console lines are handled between ticks, {@code wait <ticks>} answers after that many ticks. */
    private void loop() {
        long next = System.nanoTime();
        Job waiting = null;
        long waitUntil = 0;
        while (running) {
            long delay = next - System.nanoTime();
            Job job = null;
            if (delay > 0 && waiting == null) {
                try {
                    job = queue.poll(delay, TimeUnit.NANOSECONDS);
                } catch (InterruptedException exception) {
                    return;
                }
            } else if (delay > 0) {
                LockSupport.parkNanos(delay);
                continue;
            }
            if (job != null) {
                String[] words = job.line.split("\\s+");
                if (words[0].equals("wait") && words.length == 2) {
                    waiting = job;
                    waitUntil = tasks.tick() + Long.parseLong(words[1]);
                    continue;
                }
                try {
                    if (job.line.equals("stop")) shutdown();
                    else console.handle(job.line);
                } catch (RuntimeException exception) {
                    print("error: " + exception);
                }
                finish(job);
                continue;
            }
            next += 50_000_000L;
            tasks.runTick();
            players.values().forEach(Player::tickEffects);
            if (waiting != null && tasks.tick() >= waitUntil) {
                print("waited until tick " + tasks.tick());
                finish(waiting);
                waiting = null;
            }
        }
    }

    private void finish(Job job) {
        synchronized (output) {
            job.done.complete(List.copyOf(output.subList(job.from, output.size())));
        }
    }

    private void shutdown() {
        print("Stopping the server");
        List<Plugin> plugins = Arrays.asList(pluginManager.getPlugins());
        Collections.reverse(plugins);
        plugins.forEach(pluginManager::disablePlugin);
        for (Player player : players.values()) {
            player.saveData();
            player.setOnline(false);
            tasks.retire(player);
        }
        players.clear();
        running = false;
    }

    void print(String line) {
        synchronized (output) {
            output.add(line);
            if (echo) System.out.println(line);
        }
    }

    /** A logger printing {@code [INFO] [name] message} (WARN, SEVERE likewise). */
    Logger logger(String name) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.WARNING ? "WARN" : record.getLevel().getName();
                String text = new SimpleFormatter().formatMessage(record);
                print("[" + level + "] [" + name + "] " + text + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return log;
    }

    void loadWorld(NamespacedKey key, String name, World.Environment environment, boolean announce) {
        World world = new World(key, name, environment, new File(folder, name));
        worlds.add(world);
        if (announce) pluginManager.callEvent(new WorldLoadEvent(world));
    }

    /** Built-ins, then plugin.yml from each jar (its own class loader) or from the class path; enabled after their (soft) dependencies. */
    private void loadPlugins(Set<String> without, List<Path> jars, ClassLoader classPath) throws IOException {
        Map<String, JavaPlugin> loaded = new LinkedHashMap<>();
        if (!without.contains("Worlds")) add(loaded, new WorldsPlugin(), Map.of("name", "Worlds", "version", "stand-in"));
        if (!without.contains("PlaceholderAPI")) add(loaded, new PlaceholderAPIPlugin(), Map.of("name", "PlaceholderAPI", "version", "stand-in"));
        Map<URL, ClassLoader> descriptions = new LinkedHashMap<>();
        if (jars == null) {
            Collections.list(classPath.getResources("plugin.yml")).forEach(url -> descriptions.put(url, classPath));
        } else for (Path jar : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, StandInServer.class.getClassLoader());
            descriptions.put(Objects.requireNonNull(loader.findResource("plugin.yml"), "no plugin.yml in " + jar), loader);
        }
        for (Map.Entry<URL, ClassLoader> description : descriptions.entrySet()) {
            Map<String, Object> yml;
            try (InputStream in = description.getKey().openStream()) {
                yml = new Yaml().load(in);
            }
            try {
                Class<?> main = Class.forName(String.valueOf(yml.get("main")), true, description.getValue());
                add(loaded, (JavaPlugin) main.getDeclaredConstructor().newInstance(), yml);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
                logger.log(Level.SEVERE, "Could not load plugin " + yml.get("name") + " from " + description.getKey(), exception);
            }
        }
        List<JavaPlugin> order = new ArrayList<>();
        Set<JavaPlugin> seen = new HashSet<>();
        loaded.values().removeIf(plugin -> {
            List<String> missing = plugin.getPluginMeta().getPluginDependencies().stream().filter(n -> !loaded.containsKey(n)).toList();
            if (!missing.isEmpty()) logger.severe("Could not load plugin '" + plugin.getName() + "': Unknown/missing dependency plugins: " + missing);
            return !missing.isEmpty();
        });
        for (JavaPlugin plugin : loaded.values()) visit(plugin, loaded, order, seen);
        order.forEach(pluginManager::addPlugin);
        order.forEach(pluginManager::enablePlugin);
    }

    private void add(Map<String, JavaPlugin> loaded, JavaPlugin plugin, Map<String, Object> yml) {
        PluginMeta meta = new PluginMeta(yml);
        plugin.init(this, meta, new File(new File(folder, "plugins"), meta.getName()), logger(meta.getName()));
        loaded.put(meta.getName(), plugin);
    }

    private static void visit(JavaPlugin plugin, Map<String, JavaPlugin> loaded, List<JavaPlugin> order, Set<JavaPlugin> seen) {
        if (!seen.add(plugin)) return;
        List<String> before = new ArrayList<>(plugin.getPluginMeta().getPluginDependencies());
        before.addAll(plugin.getPluginMeta().getPluginSoftDependencies());
        for (String name : before) if (loaded.containsKey(name)) visit(loaded.get(name), loaded, order, seen);
        order.add(plugin);
    }

    @Override public PluginManager getPluginManager() { return pluginManager; }
    /**
     * A snapshot copied at call time, unlike Paper, whose online-player collection is a live
     * unmodifiable view.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public Player getPlayer(UUID id) { return players.get(id); }
    /**
     * An immutable copy, unlike Paper, which hands back a new modifiable list.
     */
    @Override public List<World> getWorlds() { return List.copyOf(worlds); }
    @Override public GameMode getDefaultGameMode() { return defaultGameMode; }
    @Override public File getWorldContainer() { return folder; }
    @Override public ConsoleCommandSender getConsoleSender() { return consoleSender; }
    @Override public RegionScheduler getRegionScheduler() { return tasks; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return tasks; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == thread; }

    @Override
    public Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public World getWorld(String name) {
        // Names match case-sensitively here, unlike Paper, which looks worlds up by their
        // lower-cased name.
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public World getWorld(UUID uid) {
        return worlds.stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    @Override
    public World getWorld(NamespacedKey key) {
        return worlds.stream().filter(world -> world.getKey().equals(key)).findFirst().orElse(null);
    }
}
