/*
 * Builds a read-only snapshot of plugin settings from a FileConfiguration through load(). Each
 * value has a default and most are bounded as they are read. Per-category limits sit in an array
 * indexed by category ordinal. Trim and bulk thresholds are computed from those limits on each
 * call. Durations are converted from seconds to nanoseconds once, at construction.
 */
package com.tools.entityguard;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * 不可变配置快照，时长/间隔以纳秒缓存。
 */
final class GuardConfig {

    final boolean enabled;
    final int totalLimit;
    final int trimPercent;

    final boolean cleanMob;
    final boolean cleanFallingBlock;

    final int gradualPerTick;
    final int gradualChunksPerTick;
    final int bulkPerTick;
    final int bulkChunksPerTick;
    final double bulkFactor;

    final int graceTicks;

    final boolean protectNamed;
    final boolean protectTamed;
    final boolean protectVillagers;
    final boolean protectBosses;
    final boolean protectPersistent;

    final long notifyIntervalNanos;
    final boolean broadcast;
    final int refillScanBudget;
    final int reapBudgetPerTick;
    final long reapIntervalNanos;

    /**
     * Lookups use cat.ordinal() as the index, so they rely on every category's ordinal being below
     * EntityCategory.ALL.length.
     */
    private final int[] limits = new int[EntityCategory.ALL.length];

    private GuardConfig(FileConfiguration cfg) {
        this.enabled = cfg.getBoolean("enabled", true);
        this.totalLimit = cfg.getInt("limits.total", 15000);
        // The percentage is held to 10–99. A configured 5 becomes 10 and 150 becomes 99.
        this.trimPercent = clamp(cfg.getInt("limits.trim-percent", 90), 10, 99);
        for (EntityCategory cat : EntityCategory.ALL) {
            int value = cfg.getInt("limits." + cat.key, cat.defaultLimit);
            // Zero or negative configured limits become 1.
            limits[cat.ordinal()] = Math.max(1, value);
        }

        this.cleanMob = cfg.getBoolean("clean.mob", false);
        this.cleanFallingBlock = cfg.getBoolean("clean.falling-block", false);

        this.gradualPerTick = Math.max(1, cfg.getInt("clean.gradual-per-tick", 200));
        this.gradualChunksPerTick = Math.max(1, cfg.getInt("clean.gradual-chunks-per-tick", 48));
        this.bulkPerTick = Math.max(1, cfg.getInt("clean.bulk-per-tick", 1500));
        this.bulkChunksPerTick = Math.max(1, cfg.getInt("clean.bulk-chunks-per-tick", 24));
        double factor = cfg.getDouble("clean.bulk-factor", 2.0);
        // Values below 1.1 are replaced by the default of 2.0, not raised to 1.1. A configured
        // 1.05 becomes 2.0, while 1.5 is kept.
        this.bulkFactor = factor < 1.1 ? 2.0 : factor;

        this.graceTicks = Math.max(0, cfg.getInt("protect.grace-ticks", 60));
        this.protectNamed = cfg.getBoolean("protect.named", true);
        this.protectTamed = cfg.getBoolean("protect.tamed", true);
        this.protectVillagers = cfg.getBoolean("protect.villagers", true);
        this.protectBosses = cfg.getBoolean("protect.bosses", true);
        this.protectPersistent = cfg.getBoolean("protect.persistent", true);

        long intervalSeconds = Math.max(1L, cfg.getLong("notify.interval-seconds", 20L));
        // The interval is at least one second, then converted to nanoseconds: 20 becomes
        // 20_000_000_000.
        this.notifyIntervalNanos = intervalSeconds * 1_000_000_000L;
        this.broadcast = cfg.getBoolean("notify.broadcast", true);
        // The refill budget is at least 64. The reap budget on the next line may be 0, and the
        // reap interval is at least 5 seconds.
        this.refillScanBudget = Math.max(64, cfg.getInt("perf.refill-scan-budget", 5000));
        this.reapBudgetPerTick = Math.max(0, cfg.getInt("perf.reap-budget-per-tick", 5000));
        long reapSeconds = Math.max(5L, cfg.getLong("perf.reap-interval-seconds", 60L));
        this.reapIntervalNanos = reapSeconds * 1_000_000_000L;
    }

    static GuardConfig load(FileConfiguration cfg) {
        return new GuardConfig(cfg);
    }

    int limit(EntityCategory cat) {
        return limits[cat.ordinal()];
    }

    /** 清理目标水位：上限 × trimPercent%。 */
    int trimTarget(EntityCategory cat) {
        // The multiplication is done in long so large limits cannot overflow int. Division
        // truncates: limit 2000 at 90% gives 1800, and limit 15 gives 13.
        return (int) ((long) limits[cat.ordinal()] * trimPercent / 100L);
    }

    /** 批量清理阈值：上限 × bulkFactor。 */
    int bulkThreshold(EntityCategory cat) {
        // Rounds up: limit 1000 × 2.0 gives 2000, and limit 3 × 1.5 = 4.5 gives 5.
        return (int) Math.ceil(limits[cat.ordinal()] * bulkFactor);
    }

    int totalBulkThreshold() {
        return (int) Math.ceil(totalLimit * bulkFactor);
    }

    /**
     * Only MOB and FALLING_BLOCK can be switched off in config; every other category is always
     * cleanable.
     */
    boolean cleanable(EntityCategory cat) {
        return switch (cat) {
            case MOB -> cleanMob;
            case FALLING_BLOCK -> cleanFallingBlock;
            default -> true;
        };
    }

    /**
     * ORs together the bit of each cleanable category, so one int test can tell whether a category
     * may be cleaned.
     */
    int cleanableMask() {
        int mask = 0;
        for (EntityCategory cat : EntityCategory.ALL) {
            if (cleanable(cat)) {
                mask |= cat.bit();
            }
        }
        return mask;
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }
}
