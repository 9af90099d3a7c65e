// Stand-in for the Paper server API (not the real API): only the members EntityGuard and the stand-in server use.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Main-thread tasks, counted in server ticks. */
public interface BukkitScheduler {
    void runTask(Plugin plugin, Runnable task);

    void runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
