// Stand-in for the Paper server API (not the real API): only the members EntityGuard and the stand-in server use.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** Runs a task on the thread that owns the given chunk. */
public interface RegionScheduler {
    void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task);
}
