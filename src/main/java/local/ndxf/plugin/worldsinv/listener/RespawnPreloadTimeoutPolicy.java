/*
 * Keeps a per-world cache of the chunk-unload delay in ticks, read from each world's
 * paper-world.yml, falling back to the server's config/paper-world-defaults.yml and then to 200
 * ticks. The server-wide default is read once at construction; the public constructor then caches
 * every loaded world, and the load and unload handlers keep the map in step. Lookups through
 * timeoutTicks(World) use the cache and return the default for null or uncached worlds. Missing
 * files or keys fall back quietly, while unreadable files and invalid values log a warning first.
 */
package local.ndxf.plugin.worldsinv.listener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.World;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.Plugin;

/**
 * 按世界缓存 Paper {@code chunks.delay-chunk-unloads-by} 时间。Bukkit 不提供
 * 公开读取器，因此在世界加载时读取配置文件，并把秒、分钟、小时和天统一换算为 tick。
 */
public final class RespawnPreloadTimeoutPolicy implements Listener {
    static final String DELAY_PATH = "chunks.delay-chunk-unloads-by";
    static final long MINIMUM_TIMEOUT_SECONDS = 10L;
    static final long TICKS_PER_SECOND = 20L;
    /**
     * Equals the ten-second minimum at 20 ticks per second.
     */
    static final long BUILTIN_DEFAULT_TICKS = 200L;

    private static final Pattern WHITESPACE = Pattern.compile("\\s");

    private final Logger logger;
    private final long defaultTimeoutTicks;
    private final Map<UUID, Long> worldTimeoutTicks = new ConcurrentHashMap<>();

    public RespawnPreloadTimeoutPolicy(Plugin plugin) {
        // The server root is taken as the process working directory.
        this(plugin.getLogger(), Path.of("").toAbsolutePath().normalize());
        for (World world : plugin.getServer().getWorlds()) {
            cache(world);
        }
    }

    /**
     * Unlike the public constructor, this one caches no worlds; they are added through cache.
     */
    RespawnPreloadTimeoutPolicy(Logger logger, Path serverRoot) {
        this.logger = logger;
        this.defaultTimeoutTicks = readTimeout(
                serverRoot.resolve("config").resolve("paper-world-defaults.yml"),
                BUILTIN_DEFAULT_TICKS,
                "Paper 世界默认配置");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldLoad(WorldLoadEvent event) {
        cache(event.getWorld());
    }

    /**
     * With ignoreCancelled set, a cancelled unload keeps the world's cached value.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldUnload(WorldUnloadEvent event) {
        forget(event.getWorld().getUID());
    }

    public void clear() {
        worldTimeoutTicks.clear();
    }

    long timeoutTicks(World world) {
        if (world == null) {
            return defaultTimeoutTicks;
        }
        return worldTimeoutTicks.getOrDefault(world.getUID(), defaultTimeoutTicks);
    }

    private void cache(World world) {
        cache(world.getUID(), world.getWorldFolder().toPath(), world.getKey().asString());
    }

    /**
     * Reads the file on every call and overwrites any earlier value for the same world id.
     */
    void cache(UUID worldId, Path worldFolder, String worldDescription) {
        worldTimeoutTicks.put(worldId, timeoutTicks(worldFolder, worldDescription));
    }

    void forget(UUID worldId) {
        worldTimeoutTicks.remove(worldId);
    }

    int cachedWorldCount() {
        return worldTimeoutTicks.size();
    }

    /**
     * Reads the file directly and leaves the cache untouched.
     */
    long timeoutTicks(Path worldFolder) {
        return timeoutTicks(worldFolder, worldFolder.toString());
    }

    private long timeoutTicks(Path worldFolder, String worldDescription) {
        return readTimeout(
                worldFolder.resolve("paper-world.yml"),
                defaultTimeoutTicks,
                "世界 " + worldDescription + " 的 Paper 配置");
    }

    private long readTimeout(Path configFile, long fallbackTicks, String sourceDescription) {
        // An absent file is not treated as an error: the fallback is returned without logging.
        if (!Files.isRegularFile(configFile)) {
            return fallbackTicks;
        }
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(configFile.toFile());
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            logger.warning("无法读取" + sourceDescription + "中的 " + DELAY_PATH + "，使用回退值: "
                    + exception.getMessage());
            return fallbackTicks;
        }
        Object configuredValue = configuration.get(DELAY_PATH);
        if (configuredValue == null) {
            return fallbackTicks;
        }
        OptionalLong parsed = parsePaperDurationTicks(configuredValue);
        if (parsed.isEmpty()) {
            logger.warning(sourceDescription + "中的 " + DELAY_PATH + " 无效，使用回退值: "
                    + configuredValue);
            return fallbackTicks;
        }
        return parsed.getAsLong();
    }

    /**
     * 解析 Paper 时长配置值。无单位数字按秒处理；天、小时、分钟和秒按
     * 86,400、3,600、60 和 1 的系数换算。有限值截断为整数秒，再应用十秒下限
     * 并转换为 tick。
     */
    static OptionalLong parsePaperDurationTicks(Object configuredValue) {
        if (configuredValue == null) {
            return OptionalLong.empty();
        }
        // All whitespace is stripped first, so "1 m" and " 90 " parse like "1m" and "90".
        String value = WHITESPACE.matcher(configuredValue.toString()).replaceAll("");
        if (value.isEmpty()) {
            return OptionalLong.empty();
        }
        // Without a unit the last character is a digit, which reaches the default branch below and
        // is read as seconds.
        char unit = value.charAt(value.length() - 1);
        boolean hasUnit = Character.isLetter(unit);
        // Only lower-case s, m, h and d are accepted; any other trailing letter, upper case
        // included, is rejected.
        if (hasUnit && unit != 's' && unit != 'm' && unit != 'h' && unit != 'd') {
            return OptionalLong.empty();
        }
        String numeric = hasUnit ? value.substring(0, value.length() - 1) : value;
        double amount;
        try {
            amount = Double.parseDouble(numeric);
        } catch (NumberFormatException exception) {
            return OptionalLong.empty();
        }
        // Example: "1.5m" gives 90 seconds and 1800 ticks, while "5" gives 5 seconds, which the
        // floor raises to 10 and so 200 ticks.
        double seconds = switch (unit) {
            case 'd' -> amount * 86_400D;
            case 'h' -> amount * 3_600D;
            case 'm' -> amount * 60D;
            default -> amount;
        };
        // Rejects overflowing input such as "1e400", which parses to infinity.
        if (!Double.isFinite(seconds)) {
            return OptionalLong.empty();
        }
        // The cast truncates toward zero and saturates at the int range, so "9.9s" becomes 9
        // before the floor lifts it to 10, and negative amounts also end at the floor.
        int paperSeconds = (int) seconds;
        long boundedSeconds = Math.max(MINIMUM_TIMEOUT_SECONDS, paperSeconds);
        return OptionalLong.of(boundedSeconds * TICKS_PER_SECOND);
    }
}
