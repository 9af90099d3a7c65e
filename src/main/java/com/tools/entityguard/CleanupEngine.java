package com.tools.entityguard;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Eviction engine. Decides which categories are over their limit, splits the
 * sweep work into small budgeted slices and distributes them across region threads
 * through {@link Sched#runAtChunk}.
 *
 * <p>{@link #tick} recomputes the over-limit category mask from the registry every
 * heartbeat, then consumes chunks from a FIFO queue. The per-tick chunk cap and the
 * removal budget bound the work of one heartbeat. A cursor-based refill walks the
 * registry to keep the queue filled; its scan budget caps that work even when most
 * entries are already queued or belong to categories that need no cleaning.
 */
final class CleanupEngine {

    /**
     * Slot just past the last category ordinal, used for the total-limit warning. With 8
     * categories, slots 0..7 belong to categories and slot 8 to the total.
     */
    private static final int TOTAL_SLOT = EntityCategory.ALL.length;
    /** Hard cap on the chunk FIFO so a huge backlog cannot exhaust memory. */
    private static final int MAX_CHUNK_QUEUE = 20_000;
    /** Refill only runs when the FIFO has at least this much room. */
    private static final int REFILL_MIN_CAPACITY = 64;

    private final EntityGuard plugin;
    private final EntityRegistry registry;
    private final Sched sched;

    /**
     * A key stays in queuedKeys exactly while its chunk waits here, so each chunk is queued at
     * most once.
     */
    private final Queue<ChunkRef> pendingChunks = new ConcurrentLinkedQueue<>();
    private final Set<Long> queuedKeys = ConcurrentHashMap.newKeySet();
    private final long[] lastNotifyNanos = new long[EntityCategory.ALL.length + 1];

    /**
     * Rebuilt by evaluate() every heartbeat from the counts and the previous mask. Volatile so
     * stats() on another thread sees recent values.
     */
    private volatile int overMask;
    private volatile boolean bulk;
    /** Remaining ticks during which the whole server is swept. */
    private int forceTicks;
    /** Resumable refill cursor over the registry; null when no refill lap is in progress. */
    private Iterator<Map.Entry<UUID, TrackedEntity>> refillCursor;
    /** The first sweep or scheduling failure is logged once, not spammed. */
    private final AtomicBoolean sweepFaultLogged = new AtomicBoolean();

    CleanupEngine(EntityGuard plugin, EntityRegistry registry, Sched sched) {
        this.plugin = plugin;
        this.registry = registry;
        this.sched = sched;
    }

    /**
     * Values of zero or below still give one forced heartbeat. For example, 0 becomes 1.
     */
    void requestForceClean(int ticks) {
        this.forceTicks = Math.max(1, ticks);
    }

    /** Full-pass mask: every cleanable category that currently has entities. */
    private int purgeMask(GuardConfig cfg) {
        int mask = 0;
        for (EntityCategory c : EntityCategory.ALL) {
            if (cfg.cleanable(c) && registry.count(c) > 0) {
                mask |= c.bit();
            }
        }
        return mask;
    }

    /** Heartbeat entry: evaluate limits, then consume bounded eviction work. */
    void tick(GuardConfig cfg) {
        if (!cfg.enabled) {
            return;
        }
        evaluate(cfg);

        // The counter is decremented before the mask is built, so forceTicks=3 yields exactly
        // three purge heartbeats.
        boolean purge = forceTicks > 0;
        if (purge) {
            forceTicks--;
        }
        int mask = purge ? purgeMask(cfg) : overMask;
        // With nothing to clean, queued chunks from an earlier mask are dropped so they are never
        // swept under stale limits. A forced purge also ends early once nothing cleanable remains.
        if (mask == 0) {
            if (!pendingChunks.isEmpty()) {
                resetQueue();
            }
            if (purge) {
                forceTicks = 0;
            }
            return;
        }

        boolean heavy = purge || bulk;
        int budget = heavy ? cfg.bulkPerTick : cfg.gradualPerTick;
        int chunkCap = heavy ? cfg.bulkChunksPerTick : cfg.gradualChunksPerTick;
        pass(cfg, mask, budget, chunkCap, purge);
    }

    private void evaluate(GuardConfig cfg) {
        // Categories over their limit are still warned about when not cleanable. They only enter
        // the mask when cleanable.
        int mask = 0;
        boolean heavy = false;
        for (EntityCategory cat : EntityCategory.ALL) {
            int limit = cfg.limit(cat);
            int count = registry.count(cat);
            if (count > limit) {
                emitCategoryLimit(cat, count, limit, cfg);
                if (cfg.cleanable(cat)) {
                    mask |= cat.bit();
                    if (count >= cfg.bulkThreshold(cat)) {
                        heavy = true;
                    }
                }
            } else if ((overMask & cat.bit()) != 0 && cfg.cleanable(cat) && count > cfg.trimTarget(cat)) {
                // Once over its limit, a category keeps being trimmed until it is down to its watermark.
                mask |= cat.bit();
            }
        }
        int total = registry.total();
        if (total > cfg.totalLimit) {
            // Total overflow: clean every category currently above its own watermark.
            for (EntityCategory cat : EntityCategory.ALL) {
                if (cfg.cleanable(cat) && registry.count(cat) > cfg.trimTarget(cat)) {
                    mask |= cat.bit();
                }
            }
            if (total >= cfg.totalBulkThreshold()) {
                heavy = true;
            }
            emitTotalLimit(total, cfg);
        }
        this.overMask = mask;
        this.bulk = heavy;
    }

    private void pass(GuardConfig cfg, int mask, int budget, int chunkCap, boolean purge) {
        // Shared with the region-thread sweeps. The loop condition only sees removals from sweeps
        // that have already run, so one pass may dispatch up to chunkCap tasks before the budget
        // shows any use.
        AtomicInteger used = new AtomicInteger();
        // Held in an array so every refill within this pass draws on one shared scan budget.
        int[] scanLeft = { cfg.refillScanBudget };
        int chunks = 0;
        int guard = 0;
        // Bounds loop iterations, including refills and skipped worlds. For example, chunkCap 10
        // allows 30 iterations.
        int guardMax = chunkCap * 3;

        while (chunks < chunkCap && guard < guardMax && used.get() < budget) {
            guard++;
            ChunkRef ref = pendingChunks.poll();
            if (ref == null) {
                if (!refill(cfg, mask, purge, scanLeft)) {
                    break;
                }
                continue;
            }
            // Released before dispatch so a later refill can queue this chunk again.
            queuedKeys.remove(ref.key);
            World world = Bukkit.getWorld(ref.world);
            // An unloaded world costs a guard step but not a chunk slot.
            if (world == null) {
                continue;
            }
            chunks++;
            try {
                sched.runAtChunk(plugin, world, ref.chunkX, ref.chunkZ,
                        () -> sweepChunk(world, ref.chunkX, ref.chunkZ, mask, cfg, budget, purge, used));
            } catch (Throwable ex) {
                fault("区块任务投递失败", ex);
            }
        }
    }

    private void sweepChunk(World world, int cx, int cz, int mask, GuardConfig cfg,
            int budget, boolean purge, AtomicInteger used) {
        try {
            if (!world.isChunkLoaded(cx, cz)) {
                return;
            }
            Chunk chunk = world.getChunkAt(cx, cz);
            if (!chunk.isEntitiesLoaded()) {
                return;
            }
            for (Entity entity : chunk.getEntities()) {
                if (used.get() >= budget) {
                    return;
                }
                EntityCategory cat = EntityCategory.of(entity.getType());
                if ((mask & cat.bit()) == 0) {
                    continue;
                }
                // Outside a purge, entities are kept once their category is down to its trim
                // target, and while they are younger than graceTicks. A purge ignores both rules
                // but still honours isProtected.
                if (!purge && (registry.count(cat) <= cfg.trimTarget(cat)
                        || entity.getTicksLived() < cfg.graceTicks)) {
                    continue;
                }
                if (!isProtected(entity, cfg)) {
                    // Runs on the chunk's own region thread.
                    entity.remove();
                    used.incrementAndGet();
                } else {
                    registry.markProtected(entity.getUniqueId());
                }
            }
        } catch (Throwable ex) {
            fault("区块清扫异常（区块 " + cx + "," + cz + "）", ex);
        }
    }

    /** Scans a bounded number of registry entries to find chunks with eviction work. */
    private boolean refill(GuardConfig cfg, int mask, boolean purge, int[] scanLeft) {
        // Refill is skipped when the FIFO is nearly full, when the scan budget is spent, or when
        // no masked category is above its watermark.
        int capacity = MAX_CHUNK_QUEUE - pendingChunks.size();
        if (capacity < REFILL_MIN_CAPACITY || scanLeft[0] <= 0) {
            return false;
        }
        if (!purge && !anyAboveWatermark(cfg, mask)) {
            return false;
        }
        // The cursor survives across heartbeats. A ConcurrentHashMap iterator does not fail on
        // concurrent changes, though it may or may not reflect them.
        if (refillCursor == null) {
            refillCursor = registry.entries().iterator();
        }
        int remaining = scanLeft[0];
        boolean added = false;
        while (remaining > 0 && capacity > 0 && refillCursor.hasNext()) {
            // Skipped entries still use up scan budget, which caps the work when most entries need
            // no cleaning.
            remaining--;
            Map.Entry<UUID, TrackedEntity> e = refillCursor.next();
            TrackedEntity te = e.getValue();
            if ((mask & te.category.bit()) == 0 || te.protectedEntity) {
                continue;
            }
            if (!purge && registry.count(te.category) <= cfg.trimTarget(te.category)) {
                continue;
            }
            if (queuedKeys.add(te.chunkKey)) {
                pendingChunks.add(new ChunkRef(te.world,
                        TrackedEntity.chunkX(te.chunkKey), TrackedEntity.chunkZ(te.chunkKey), te.chunkKey));
                capacity--;
                added = true;
            }
        }
        // Keep only the unused part of the scan budget for further refills in this pass.
        scanLeft[0] = remaining;
        // Returns true when entries remain even if nothing was added, so pass() keeps scanning
        // until the guard or the scan budget stops it.
        if (refillCursor != null && refillCursor.hasNext()) {
            // Entries left: resume from here on the next refill.
            return true;
        }
        // Full lap completed: restart fresh next time.
        refillCursor = null;
        return added;
    }

    /**
     * Players are always protected. Names protect any entity when protectNamed is set. Items are
     * also protected by a display name on their stack. Only living entities get the tamed,
     * villager, boss and persistent rules.
     */
    static boolean isProtected(Entity entity, GuardConfig cfg) {
        if (entity instanceof Player) {
            return true;
        }
        if (cfg.protectNamed && entity.customName() != null) {
            return true;
        }
        if (entity instanceof Item item) {
            if (!cfg.protectNamed) {
                return false;
            }
            ItemStack stack = item.getItemStack();
            ItemMeta meta = stack.hasItemMeta() ? stack.getItemMeta() : null;
            return meta != null && meta.displayName() != null;
        }
        if (entity instanceof LivingEntity le) {
            if (cfg.protectTamed && le instanceof Tameable t && t.isTamed()) {
                return true;
            }
            if (cfg.protectVillagers && le instanceof Villager) {
                return true;
            }
            if (cfg.protectBosses && le instanceof Boss) {
                return true;
            }
            return cfg.protectPersistent && le.isPersistent();
        }
        return false;
    }

    private boolean anyAboveWatermark(GuardConfig cfg, int mask) {
        for (EntityCategory cat : EntityCategory.ALL) {
            if ((mask & cat.bit()) != 0 && registry.count(cat) > cfg.trimTarget(cat)) {
                return true;
            }
        }
        return false;
    }

    private void resetQueue() {
        pendingChunks.clear();
        queuedKeys.clear();
    }

    private void fault(String what, Throwable ex) {
        // One flag covers both dispatch and sweep failures, and it is never reset, so only the
        // first failure of this engine is logged.
        if (sweepFaultLogged.compareAndSet(false, true)) {
            plugin.getLogger().warning(what + "：" + ex + "（后续同类异常不再重复提示）");
        }
    }

    /* -------------------------------------------------------------- notify */

    private void emitCategoryLimit(EntityCategory cat, int count, int limit, GuardConfig cfg) {
        warn(cat, "全服 " + cat.display + " 数量 " + count + " 超过上限 " + limit + "，开始自动清理"
                + "（清理水位 " + cfg.trimTarget(cat) + "）", cfg);
    }

    private void emitTotalLimit(int total, GuardConfig cfg) {
        warn(null, "全服实体总量 " + total + " 超过上限 " + cfg.totalLimit + "，开始自动清理", cfg);
    }

    private void warn(EntityCategory cat, String msg, GuardConfig cfg) {
        // Throttles per slot. A suppressed message does not move the timestamp, so the next one
        // appears once notifyIntervalNanos has passed since the last message that was shown.
        int slot = cat == null ? TOTAL_SLOT : cat.ordinal();
        long now = System.nanoTime();
        if (now - lastNotifyNanos[slot] < cfg.notifyIntervalNanos) {
            return;
        }
        lastNotifyNanos[slot] = now;
        plugin.getLogger().warning("[EntityGuard] " + msg);
        if (!cfg.broadcast) {
            return;
        }
        String text = "§c[EntityGuard] §f" + msg;
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(text);
        }
    }

    String stats() {
        return "mode=" + (bulk ? "批量" : "渐进") + " chunkQueue=" + pendingChunks.size()
                + " forceTicks=" + forceTicks;
    }

    private static final class ChunkRef {
        /**
         * Stores the world by name and resolves it at poll time, so an unloaded world is skipped
         * rather than held.
         */
        final String world;
        final int chunkX;
        final int chunkZ;
        final long key;
        ChunkRef(String world, int chunkX, int chunkZ, long key) {
            this.world = world;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.key = key;
        }
    }
}
