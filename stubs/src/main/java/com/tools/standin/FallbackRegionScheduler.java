// Stand-in for the Paper server (not the real server): region tasks on a single-threaded server.
package com.tools.standin;

import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** A single-threaded server owns every chunk on its main thread, so region tasks go there. */
final class FallbackRegionScheduler implements RegionScheduler {

    private final TickScheduler main;

    FallbackRegionScheduler(TickScheduler main) {
        this.main = main;
    }

    @Override
    public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task) {
        main.runTask(plugin, task);
    }
}
