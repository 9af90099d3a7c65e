// Stand-in for the Paper server API (not the real API): only the members EntityGuard and the stand-in server use.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the global region, the thread that owns no chunk. */
public interface GlobalRegionScheduler {
    void execute(Plugin plugin, Runnable task);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
}
