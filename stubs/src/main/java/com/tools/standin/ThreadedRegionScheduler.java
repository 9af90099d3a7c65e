// Stand-in for the Paper server (not the real server): region threads of a regionized server.
package com.tools.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Chunks are grouped into regions of 8 x 8 chunks. On each tick every region with tasks runs them
 * on one of the region threads, regions in parallel; the tick ends when all are done.
 */
final class ThreadedRegionScheduler implements RegionScheduler {

    private record RegionTask(long region, Runnable task) {
    }

    private final Queue<RegionTask> queue = new ConcurrentLinkedQueue<>();
    private final ExecutorService regionThreads;

    ThreadedRegionScheduler(ExecutorService regionThreads) {
        this.regionThreads = regionThreads;
    }

    @Override
    public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task) {
        queue.add(new RegionTask(((long) (chunkX >> 3) << 32) | ((chunkZ >> 3) & 0xFFFFFFFFL), task));
    }

    void tickRegions() throws Exception {
        Map<Long, List<Runnable>> byRegion = new HashMap<>();
        for (RegionTask rt; (rt = queue.poll()) != null; ) {
            byRegion.computeIfAbsent(rt.region(), k -> new ArrayList<>()).add(rt.task());
        }
        List<Future<?>> running = new ArrayList<>();
        for (List<Runnable> tasks : byRegion.values()) {
            running.add(regionThreads.submit(() -> tasks.forEach(ThreadedRegionScheduler::runLogged)));
        }
        for (Future<?> f : running) {
            f.get();
        }
    }

    private static void runLogged(Runnable task) {
        try {
            task.run();
        } catch (Throwable ex) {
            Logger.getLogger("Server").log(Level.SEVERE, "A region task failed", ex);
        }
    }
}
