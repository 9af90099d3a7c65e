// Stand-in for the Paper server (not the real server): tasks counted in ticks of one thread.
package com.tools.standin;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Runs its due tasks each time the owning thread calls {@link #runDue()}: the main thread for the
 * Bukkit scheduler, the global region thread for the global region scheduler.
 */
final class TickScheduler implements BukkitScheduler, GlobalRegionScheduler {

    private static final class Task implements ScheduledTask {
        final Consumer<ScheduledTask> body;
        final long period;
        volatile long due;

        Task(Consumer<ScheduledTask> body, long due, long period) {
            this.body = body;
            this.due = due;
            this.period = period;
        }
    }

    private final Queue<Task> tasks = new ConcurrentLinkedQueue<>();
    private volatile long tick;

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        schedule(st -> task.run(), 1, 0);
    }

    @Override
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        schedule(st -> task.run(), delay, period);
    }

    @Override
    public void execute(Plugin plugin, Runnable task) {
        schedule(st -> task.run(), 1, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
            long periodTicks) {
        return schedule(task, initialDelayTicks, periodTicks);
    }

    private Task schedule(Consumer<ScheduledTask> body, long delay, long period) {
        Task task = new Task(body, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Advances one tick and runs every task due by then; tasks added meanwhile wait a tick. */
    void runDue() {
        long now = ++tick;
        for (Task task : tasks) {
            if (task.due > now) {
                continue;
            }
            if (task.period > 0) {
                task.due = now + task.period;
            } else {
                tasks.remove(task);
            }
            try {
                task.body.accept(task);
            } catch (Throwable ex) {
                Logger.getLogger("Server").log(Level.SEVERE, "A scheduled task failed", ex);
            }
        }
    }
}
