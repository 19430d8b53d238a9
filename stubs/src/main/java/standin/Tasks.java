// Stand-in for the Paper server: the one task queue behind the global, region and player schedulers.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Every task runs on the server thread at its tick; a player's tasks run their retired callback once the player has left. */
final class Tasks implements GlobalRegionScheduler, RegionScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private long sequence;

    final class Task implements ScheduledTask {
        private final Plugin plugin;
        private final Player owner;
        private final Consumer<ScheduledTask> action;
        private final Runnable retired;
        private final long period;
        private final long order = sequence++;
        private long due;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Player owner, Consumer<ScheduledTask> action, Runnable retired, long delay, long period) {
            this.plugin = plugin;
            this.owner = owner;
            this.action = action;
            this.retired = retired;
            this.period = period;
            this.due = tick + delay;
        }

        @Override
        public void cancel() {
            synchronized (Tasks.this) {
                cancelled = true;
                tasks.remove(this);
            }
        }
    }

    synchronized long tick() {
        return tick;
    }

    private synchronized Task schedule(Plugin plugin, Player owner, Consumer<ScheduledTask> action, Runnable retired,
                                       long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        if (delay < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        if (owner != null && !owner.isOnline()) return null;
        Task task = new Task(plugin, owner, action, retired, delay, period);
        tasks.add(task);
        return task;
    }

    /** Advances one tick and runs what is due, in scheduling order. */
    void runTick() {
        List<Task> due;
        synchronized (this) {
            tick++;
            due = tasks.stream().filter(task -> task.due <= tick).sorted(Comparator.comparingLong(task -> task.order)).toList();
        }
        for (Task task : due) {
            synchronized (this) {
                if (task.cancelled || !tasks.contains(task)) continue;
                if (task.period > 0) task.due = tick + task.period;
                else tasks.remove(task);
            }
            if (task.owner != null && !task.owner.isOnline()) {
                retire(task);
                continue;
            }
            try {
                task.action.accept(task);
            } catch (Throwable throwable) {
                task.plugin.getLogger().log(Level.WARNING, "Task of " + task.plugin.getName() + " generated an exception", throwable);
            }
        }
    }

    /** A player left: each of their pending tasks is dropped and its retired callback runs. */
    void retire(Player player) {
        List<Task> retiring;
        synchronized (this) {
            retiring = tasks.stream().filter(task -> task.owner == player).toList();
            tasks.removeAll(retiring);
        }
        retiring.forEach(this::retire);
    }

    private void retire(Task task) {
        task.cancelled = true;
        if (task.retired == null) return;
        try {
            task.retired.run();
        } catch (Throwable throwable) {
            task.plugin.getLogger().log(Level.WARNING, "Retired callback of " + task.plugin.getName() + " generated an exception", throwable);
        }
    }

    EntityScheduler forPlayer(Player player) {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return schedule(plugin, player, task, retired, 1, 0);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                return schedule(plugin, player, task, retired, delayTicks, 0);
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                                long initialDelayTicks, long periodTicks) {
                if (periodTicks < 1) throw new IllegalArgumentException("Period ticks may not be <= 0");
                return schedule(plugin, player, task, retired, initialDelayTicks, periodTicks);
            }
        };
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, null, task, null, delayTicks, 0);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> {
            if (task.plugin == plugin) task.cancelled = true;
            return task.plugin == plugin;
        });
    }

    @Override
    public void execute(Plugin plugin, Location location, Runnable run) {
        // The location is ignored here: the action joins the one shared queue one tick later,
        // where Paper would run it on the thread of the region that owns that location.
        schedule(plugin, null, task -> run.run(), null, 1, 0);
    }

    @Override
    public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        // World and chunk coordinates are ignored in this stub, so the task runs next tick in the
        // shared queue rather than on the region owning that chunk, as it would in Paper.
        return schedule(plugin, null, task, null, 1, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task, long delayTicks) {
        // World and chunk are dropped here too, so the call becomes a plain global delayed task
        // instead of one bound to that chunk's region.
        return runDelayed(plugin, task, delayTicks);
    }
}
