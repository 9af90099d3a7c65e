package com.tools.entityguard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * Per-entity tracking + per-category / per-type counters.
 *
 * <p>Counting is <b>event-driven</b>: {@link #add}/{@link #remove} keep the
 * counters current without whole-server entity scans, and the heartbeat only
 * reads the O(1) counters.
 *
 * <p>{@link #reapSlice} is a budgeted consistency audit: it drops UUIDs whose
 * entities no longer exist, spreading the scan across many heartbeats. If the
 * server rejects the global entity lookup, the audit disables itself and notifies
 * the registered callback; counting keeps working without it.
 */
final class EntityRegistry {

    /** UUID -> tracked metadata. The source of truth for the audit cursor. */
    private final ConcurrentHashMap<UUID, TrackedEntity> tracked = new ConcurrentHashMap<>();
    /** Per-EntityType counters: feed the snapshot report. */
    private final ConcurrentHashMap<EntityType, AtomicInteger> byType = new ConcurrentHashMap<>();
    /** Per-category counters indexed by ordinal. */
    private final AtomicInteger[] byCategory = new AtomicInteger[EntityCategory.ALL.length];
    private final AtomicInteger total = new AtomicInteger();
    private final AtomicInteger protectedTotal = new AtomicInteger();

    /** Resumable audit cursor; null when no audit round is in progress. */
    private Iterator<Map.Entry<UUID, TrackedEntity>> reapCursor;
    /**
     * Zero means no round has finished yet, so the first round starts at once.
     */
    private long lastReapRoundNanos;
    /** Set once the server rejected the audit's entity lookup. */
    private volatile boolean auditBroken;
    private volatile Consumer<Throwable> onAuditDisabled;

    EntityRegistry() {
        for (int i = 0; i < byCategory.length; i++) {
            byCategory[i] = new AtomicInteger();
        }
    }

    /** Registers the callback invoked when the audit has to be disabled. */
    void onAuditDisabled(Consumer<Throwable> callback) {
        this.onAuditDisabled = callback;
    }

    /** True while the audit has not been disabled. */
    boolean auditAvailable() {
        return !auditBroken;
    }

    void add(Entity entity) {
        // Players are never counted, never swept.
        if (entity instanceof Player) {
            return;
        }
        EntityType type = entity.getType();
        if (type == EntityType.PLAYER) {
            return;
        }
        // Floor before the shift keeps negative coordinates in the right chunk. For example, x =
        // -0.5 floors to -1, and -1 >> 4 is -1, while a plain cast would give chunk 0.
        int cx = (int) Math.floor(entity.getX()) >> 4;
        int cz = (int) Math.floor(entity.getZ()) >> 4;
        TrackedEntity te = new TrackedEntity(type, EntityCategory.of(type),
                entity.getWorld().getName(), TrackedEntity.chunkKey(cx, cz));
        // putIfAbsent makes add idempotent: repeated deliveries must not double count.
        if (tracked.putIfAbsent(entity.getUniqueId(), te) != null) {
            return;
        }
        // Counters change only after a successful insert, so a duplicate add has no effect.
        byCategory[te.category.ordinal()].incrementAndGet();
        // byType entries are never removed; their count is bounded by the number of entity types.
        byType.computeIfAbsent(type, t -> new AtomicInteger()).incrementAndGet();
        total.incrementAndGet();
    }

    void addAll(Iterable<Entity> entities) {
        for (Entity e : entities) {
            add(e);
        }
    }

    /** Stops tracking the entity and updates the counters; unknown ids are ignored. */
    void remove(UUID uuid) {
        // The map removal decides who decrements, so a double remove, or a race with the audit,
        // counts only once.
        TrackedEntity te = tracked.remove(uuid);
        if (te != null) {
            decrement(te);
        }
    }

    void removeAll(Iterable<Entity> entities) {
        for (Entity e : entities) {
            remove(e.getUniqueId());
        }
    }

    private void decrement(TrackedEntity te) {
        byCategory[te.category.ordinal()].decrementAndGet();
        AtomicInteger tc = byType.get(te.type);
        if (tc != null) {
            tc.decrementAndGet();
        }
        total.decrementAndGet();
        // protectedTotal is decremented only for entries that markProtected had counted.
        if (te.protectedEntity) {
            protectedTotal.decrementAndGet();
        }
    }

    void markProtected(UUID uuid) {
        TrackedEntity te = tracked.get(uuid);
        // Idempotent: a second mark does not count twice.
        if (te != null && !te.protectedEntity) {
            te.protectedEntity = true;
            protectedTotal.incrementAndGet();
        }
    }

    int count(EntityCategory category) {
        return byCategory[category.ordinal()].get();
    }

    int total() {
        return total.get();
    }

    int trackedSize() {
        return tracked.size();
    }

    int protectedTotal() {
        return protectedTotal.get();
    }

    /** Live view for heartbeat refill scanning. */
    Set<Map.Entry<UUID, TrackedEntity>> entries() {
        return tracked.entrySet();
    }

    /**
     * Counts of each EntityType, descending.
     *
     * <p>Walks {@code byType}, whose size is bounded by the number of entity types.
     */
    List<Map.Entry<EntityType, Integer>> typeSnapshot() {
        List<Map.Entry<EntityType, Integer>> list = new ArrayList<>();
        for (Map.Entry<EntityType, AtomicInteger> e : byType.entrySet()) {
            int v = e.getValue().get();
            if (v > 0) {
                list.add(Map.entry(e.getKey(), v));
            }
        }
        list.sort(Comparator.comparingInt(Map.Entry<EntityType, Integer>::getValue).reversed());
        return list;
    }

    /**
     * Runs one budgeted consistency-audit slice. Returns false when skipped,
     * waiting for the next round, or when the audit got disabled.
     *
     * <p>This is the only code here that calls {@code Bukkit.getEntity}.
     */
    boolean reapSlice(long intervalNanos, int budget) {
        // A budget of zero or below turns the audit off for that call, as does an earlier failure.
        if (budget <= 0 || auditBroken) {
            return false;
        }
        if (reapCursor == null) {
            long now = System.nanoTime();
            // The interval runs from the end of one round to the start of the next.
            if (lastReapRoundNanos != 0L && now - lastReapRoundNanos < intervalNanos) {
                return false;
            }
            reapCursor = tracked.entrySet().iterator();
        }
        int checked = 0;
        try {
            while (checked < budget && reapCursor.hasNext()) {
                Map.Entry<UUID, TrackedEntity> e = reapCursor.next();
                checked++;
                if (Bukkit.getEntity(e.getKey()) == null) {
                    // Removal by key rather than through the entry lets a concurrent event-driven
                    // remove win without a double decrement.
                    TrackedEntity te = tracked.remove(e.getKey());
                    if (te != null) {
                        decrement(te);
                    }
                }
            }
        } catch (Throwable ex) {
            // Any failure disables the audit for good and drops the cursor. Counters keep being
            // maintained by add and remove.
            auditBroken = true;
            reapCursor = null;
            if (onAuditDisabled != null) {
                onAuditDisabled.accept(ex);
            }
            return false;
        }
        if (!reapCursor.hasNext()) {
            // A finished round is stamped here, which starts the wait before the next round.
            reapCursor = null;
            lastReapRoundNanos = System.nanoTime();
        }
        return true;
    }
}
