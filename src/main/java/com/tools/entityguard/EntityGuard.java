package com.tools.entityguard;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * EntityGuard — whole-server entity quota enforcement.
 *
 * <p>Scheduling goes through the {@link Sched} abstraction. There are two concerns:
 * <ul>
 *   <li>{@link EntityRegistry}: event-driven counting + a budgeted
 *       consistency audit;</li>
 *   <li>{@link CleanupEngine}: targeted per-category eviction, split into small
 *       budgeted slices run on each chunk's own region thread.</li>
 * </ul>
 */
public final class EntityGuard extends JavaPlugin {

    /** Heartbeat period in ticks. */
    static final long TICK_INTERVAL = 5L;

    /**
     * Replaced whole by reload(). Readers take one reference and use it.
     */
    private volatile GuardConfig config;
    private EntityRegistry registry;
    private CleanupEngine engine;
    private Sched sched;
    /** Emit the one-off scheduler probe exactly once, once a world exists. */
    private boolean probeDone;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        config = GuardConfig.load(getConfig());

        sched = new Sched();
        registry = new EntityRegistry();
        registry.onAuditDisabled(ex -> getLogger().warning("实体计数对账已停用"
                + "（当前服务端不允许在全局调度线程做跨世界实体查找）：" + ex
                + "。计数仍由事件实时维护，清理功能不受影响。"));
        engine = new CleanupEngine(this, registry, sched);

        getServer().getPluginManager().registerEvents(new RegistryListener(registry), this);

        PluginCommand cmd = getCommand("entityguard");
        if (cmd != null) {
            GuardCommand handler = new GuardCommand(this);
            cmd.setExecutor(handler);
            cmd.setTabCompleter(handler);
        }

        // Runs every 5 ticks. The log reports this as 5 × 50 = 250 ms.
        sched.runGlobalRepeating(this, this::heartbeat, TICK_INTERVAL);
        getLogger().info("已启用：调度模式=" + sched.modeDescription()
                + "（判定依据：" + sched.evidence() + "），检测周期=" + (TICK_INTERVAL * 50) + "ms，"
                + "实体总量上限=" + config.totalLimit);
        if (!config.cleanable(EntityCategory.MOB) || !config.cleanable(EntityCategory.FALLING_BLOCK)) {
            getLogger().info("提示：生物 / 下落方块当前只统计不清理，需要时可在 config.yml 的 clean 段打开。");
        }
    }

    /**
     * Global heartbeat: limit evaluation + one bounded slice of eviction
     * work, then one bounded slice of the registry audit.
     */
    private void heartbeat() {
        // Deferred until a world exists. Logs the thread names seen by a global task and by a
        // chunk task at chunk 0,0.
        if (!probeDone && !getServer().getWorlds().isEmpty()) {
            probeDone = true;
            World world = getServer().getWorlds().get(0);
            sched.runGlobal(this, () -> {
                String thread = Thread.currentThread().getName();
                boolean primary = Bukkit.isPrimaryThread();
                sched.runAtChunk(this, world, 0, 0, () ->
                        getLogger().info("线程探测：全局任务线程=\"" + thread + "\"(isPrimaryThread=" + primary + ")，"
                                + "区块任务线程=\"" + Thread.currentThread().getName() + "\"(isPrimaryThread="
                                + Bukkit.isPrimaryThread() + ")"));
            });
        }
        // Read once so tick and audit in one heartbeat use the same config, even if a reload
        // happens mid-beat.
        GuardConfig cfg = config;
        try {
            engine.tick(cfg);
        } catch (Throwable ex) {
            getLogger().warning("清理调度出现异常：" + ex);
        }
        // A separate try block, so a failing cleanup does not skip the audit.
        try {
            registry.reapSlice(cfg.reapIntervalNanos, cfg.reapBudgetPerTick);
        } catch (Throwable ex) {
            getLogger().warning("注册表对账出现异常：" + ex);
        }
    }

    void reload() {
        reloadConfig();
        // Volatile publish: the heartbeat picks it up.
        config = GuardConfig.load(getConfig());
    }

    GuardConfig config() {
        return config;
    }

    EntityRegistry registry() {
        return registry;
    }

    CleanupEngine engine() {
        return engine;
    }

    Sched sched() {
        return sched;
    }

    @Override
    public void onDisable() {
        getLogger().info("已卸载。");
    }
}
