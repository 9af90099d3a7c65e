/*
 * Decides once, in the constructor, whether the server uses region-based threading, going by the
 * class name of the loaded region scheduler. Every scheduling method then follows that decision.
 * In region mode, global tasks go to the global region scheduler and chunk tasks to the region
 * owning the chunk. Otherwise all tasks go to the main-thread BukkitScheduler.
 */
package com.tools.entityguard;

import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * 调度适配层：只用 Paper API，按加载到的调度器实现类判断线程模型。
 *
 *  - 区域化端：全局任务走 GlobalRegionScheduler，区块操作回到所属区域线程；
 *  - 单线程端：全部转发到主线程执行。
 *
 * {@link #evidence()} 给出判定所依据的实现类名。
 */
final class Sched {

    /** true = 区域化线程模型；false = 主线程单线程模型。 */
    private final boolean regionized;

    private final String regionSchedulerImpl;
    private final String globalSchedulerImpl;

    Sched() {
        // If either lookup throws or returns null, the stored name is null. A null region
        // scheduler name makes regionized false, so scheduling falls back to the main thread.
        this.regionSchedulerImpl = implName(() -> Bukkit.getRegionScheduler());
        this.globalSchedulerImpl = implName(() -> Bukkit.getGlobalRegionScheduler());
        // 单线程端的区域调度器实现为 FallbackRegionScheduler，据类名区分区域化端。
        this.regionized = regionSchedulerImpl != null
                && !regionSchedulerImpl.endsWith("FallbackRegionScheduler");
    }

    private static String implName(Supplier<Object> supplier) {
        try {
            Object impl = supplier.get();
            return impl == null ? null : impl.getClass().getName();
        } catch (Throwable ignored) {
            return null;
        }
    }

    boolean regionized() {
        return regionized;
    }

    String modeDescription() {
        return regionized ? "区域化线程（任务回到所属区域线程）" : "传统单线程（区域任务转发到主线程）";
    }

    /** 判定依据：加载到的两个调度器实现类名。 */
    String evidence() {
        return "RegionScheduler=" + regionSchedulerImpl + ", GlobalRegionScheduler=" + globalSchedulerImpl;
    }

    /** 在全局线程上按固定速率反复执行。 */
    void runGlobalRepeating(Plugin plugin, Runnable task, long periodTicks) {
        if (regionized) {
            // Both branches first run after one tick and then every periodTicks. The lambda adapts
            // the scheduled-task callback to the plain Runnable.
            Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, st -> task.run(), 1L, periodTicks);
        } else {
            Bukkit.getScheduler().runTaskTimer(plugin, task, 1L, periodTicks);
        }
    }

    /** 在全局线程上执行一次。 */
    void runGlobal(Plugin plugin, Runnable task) {
        if (regionized) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, task);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /** 在指定区块所属线程执行任务。 */
    void runAtChunk(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task) {
        if (regionized) {
            Bukkit.getRegionScheduler().execute(plugin, world, chunkX, chunkZ, task);
        } else {
            // In single-thread mode the world and chunk coordinates are ignored, and the task just
            // runs on the main thread.
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }
}
