package com.tools.entityguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, run through the plug-in as the stand-in server loads and drives it. */
class JobsTest {

    /**
     * A fresh folder per test, so a config.yml that one test writes, or that the plug-in creates,
     * never reaches another test.
     */
    @TempDir
    Path dir;

    @Test
    void enableWritesConfigStartsHeartbeatAndDisables() throws Exception {
        // With a null config nothing is written beforehand, so the file checked next can only come
        // from the plug-in writing its default when enabled.
        try (Host h = new Host(dir, false, null)) {
            assertTrue(Files.isRegularFile(dir.resolve("plugins/EntityGuard/config.yml")));
            String enable = h.out();
            assertTrue(enable.contains("[EntityGuard] 已启用：调度模式=传统单线程"), enable);
            assertTrue(enable.contains("检测周期=250ms，实体总量上限=15000"), enable);
            assertTrue(enable.contains("提示：生物 / 下落方块当前只统计不清理"), enable);
            // On a non-regionized server the global scheduler is the main scheduler, and the main
            // thread is the one that built the server, so the probe names this test thread.
            h.beats(1);
            assertTrue(h.out().contains("线程探测：全局任务线程=\"" + Thread.currentThread().getName()), h.out());
            // stop clears the server's plug-in list, so the second stop from close() disables
            // nothing again.
            assertTrue(h.run("stop").contains("[EntityGuard] 已卸载。"));
        }
    }

    @Test
    void countsFollowSpawnRemoveAndChunkLoads() throws Exception {
        try (Host h = new Host(dir, false, null)) {
            // join fires no EntitySpawnEvent; the totals below count only the three items and the
            // zombie.
            h.server.join("steve");
            Entity item = h.server.spawn(EntityType.ITEM, 0, 0, false, false, false);
            h.run("summon ITEM 2 0 0");
            // Block 40 40 lies in chunk 2 2 (40 >> 4 = 2), so this zombie outlasts the unload of
            // chunk 0 0 below.
            h.run("summon ZOMBIE 1 40 40");
            assertEquals(3, h.count(EntityCategory.ITEM));
            assertEquals(1, h.count(EntityCategory.MOB));
            assertEquals(4, h.plugin.registry().total());
            item.remove();
            assertEquals(2, h.count(EntityCategory.ITEM));
            // Both remaining items sit in chunk 0 0: items go 2 to 0 and the total 3 to 1, leaving
            // only the zombie.
            h.run("unload 0 0");
            assertEquals(0, h.count(EntityCategory.ITEM));
            assertEquals(1, h.plugin.registry().total());
            // Reloading fires EntitiesLoadEvent for the chunk's live entities, which brings the
            // two items back; steve stands there too, yet the snapshot has no PLAYER entry.
            h.run("load 0 0");
            assertEquals(2, h.count(EntityCategory.ITEM));
            assertEquals(List.of(Map.entry(EntityType.ITEM, 2), Map.entry(EntityType.ZOMBIE, 1)),
                    h.plugin.registry().typeSnapshot());
        }
    }

    @Test
    void categoryOverLimitWarnsAndTrimsToWatermark() throws Exception {
        try (Host h = new Host(dir, false, """
                limits: {item: 10, mob: 2}
                clean: {gradual-per-tick: 1, bulk-per-tick: 100}
                protect: {grace-ticks: 0}
                """)) {
            h.server.join("steve");
            h.run("summon ITEM 15");
            h.run("summon ZOMBIE 3");
            h.beats(1);
            // grace-ticks 0 makes the just-summoned items removable at once; the first heartbeat
            // takes 15 to 14.
            assertEquals(14, h.count(EntityCategory.ITEM), "gradual mode removes one a heartbeat");
            h.beats(10);
            // Eleven heartbeats in all could take eleven items, but removal stops at the watermark
            // 9 = 10 × 90%, one below the limit rather than just under it.
            assertEquals(9, h.count(EntityCategory.ITEM), "trimmed to 10 x 90%, not just under the limit");
            assertEquals(3, h.count(EntityCategory.MOB), "mobs are only counted while clean.mob is off");
            String out = h.out();
            assertTrue(out.contains("[EntityGuard] [EntityGuard] 全服 掉落物 数量 15 超过上限 10，开始自动清理（清理水位 9）"), out);
            assertTrue(out.contains("[steve] [EntityGuard] 全服 掉落物 数量 15 超过上限 10"), out);
            assertTrue(out.contains("全服 生物 数量 3 超过上限 2"), out);
            // 9 + 11 = 20 items; the assertion shows this reaches the bulk threshold, so one
            // heartbeat at up to 100 a tick removes all 11 above the watermark.
            h.run("summon ITEM 11");
            h.beats(1);
            assertEquals(9, h.count(EntityCategory.ITEM), "from limit x bulk-factor, bulk mode trims in one go");
        }
    }

    @Test
    void totalOverLimitTrimsEveryCategoryAboveItsWatermark() throws Exception {
        try (Host h = new Host(dir, false, """
                limits: {total: 12, item: 10, xp-orb: 10, mob: 10}
                protect: {grace-ticks: 0}
                clean: {mob: true}
                """)) {
            h.run("summon ITEM 10");
            h.run("summon EXPERIENCE_ORB 10");
            h.run("summon ZOMBIE 5");
            // Items and orbs fall from 10 to their watermark 9, and the 5 zombies are already
            // under the mob watermark of 9. The total therefore stays at 23, above 12, because
            // each category stops at its own watermark.
            h.beats(3);
            assertEquals(9, h.count(EntityCategory.ITEM));
            assertEquals(9, h.count(EntityCategory.XP_ORB));
            assertEquals(5, h.count(EntityCategory.MOB), "under its watermark");
            assertTrue(h.out().contains("全服实体总量 25 超过上限 12，开始自动清理"), h.out());
        }
    }

    @Test
    void protectedEntitiesSurviveAndAreCounted() throws Exception {
        try (Host h = new Host(dir, false, "clean: {mob: true}\n")) {
            Player steve = h.server.join("steve");
            h.run("summon ITEM 5 0 0 named");
            h.run("summon ITEM 40 0 0");
            h.run("summon ZOMBIE 1 0 0 named");
            h.run("summon WOLF 1 0 0 tamed");
            h.run("summon VILLAGER");
            h.run("summon WITHER");
            h.run("summon ZOMBIE 1 0 0 persistent");
            h.run("summon ZOMBIE 2");
            // The purge ignores limits, so only protection decides. The 40 plain items and 2 plain
            // zombies go, while the 5 named items, named zombie, tamed wolf, villager, wither and
            // persistent zombie stay.
            h.run("entityguard clean");
            h.beats(2);
            assertEquals(5, h.count(EntityCategory.ITEM));
            assertEquals(5, h.count(EntityCategory.MOB));
            assertTrue(h.run("entities").contains("PLAYER=1"));
            assertTrue(h.server.getEntity(steve.getUniqueId()) != null);
            // 10 protected = 5 named items + 5 guarded mobs; steve is not among them.
            assertTrue(h.run("entityguard info").contains("受保护：10"), h.out());
        }
    }

    @Test
    void infoReportsModeTotalsCategoriesAndTopTypes() throws Exception {
        try (Host h = new Host(dir, false, "limits: {item: 10, xp-orb: 10}\n")) {
            h.run("summon ITEM 12");
            h.run("summon EXPERIENCE_ORB 8");
            h.run("summon ZOMBIE");
            String info = h.run("entityguard");
            assertEquals(info, h.run("entityguard info"));
            assertTrue(info.contains("调度模式：传统单线程（区域任务转发到主线程）  |  检测周期：250ms"), info);
            assertTrue(info.contains("判定依据：RegionScheduler=com.tools.standin.FallbackRegionScheduler"), info);
            assertTrue(info.contains("清理开关：开  |  当前模式：mode=渐进 chunkQueue=0 forceTicks=0"), info);
            assertTrue(info.contains("实体总量：21 / 上限 15000  |  注册表条目：21  |  受保护：0  |  计数对账：正常"), info);
            assertTrue(info.contains("- 掉落物：12 / 10 (水位 9，清理=是) 超限"), info);
            assertTrue(info.contains("- 经验球：8 / 10 (水位 9，清理=是) 接近"), info);
            // Mob defaults: limit 1500 gives watermark 1500 × 90% = 1350, the same ratio as 10 to
            // 9 above.
            assertTrue(info.contains("- 生物：1 / 1500 (水位 1350，清理=否) 正常"), info);
            assertTrue(info.contains("数量最多的类型：ITEM=12  EXPERIENCE_ORB=8  ZOMBIE=1"), info);
        }
    }

    @Test
    void cleanPurgesCleanableCategoriesBelowTheirLimits() throws Exception {
        try (Host h = new Host(dir, false, null)) {
            h.run("summon ITEM 50");
            h.run("summon ARROW 5 100 100");
            h.run("summon ZOMBIE 3");
            assertTrue(h.run("entityguard clean").contains("已触发彻底清理"));
            h.beats(2);
            // 50 items are far under the default limit yet all go; the zombies stay because
            // clean.mob is off without a config.
            assertEquals(0, h.count(EntityCategory.ITEM), "no watermark and no grace in a purge");
            assertEquals(0, h.count(EntityCategory.PROJECTILE));
            assertEquals(3, h.count(EntityCategory.MOB));
        }
    }

    @Test
    void reloadAppliesNewLimitsOnTheNextHeartbeat() throws Exception {
        try (Host h = new Host(dir, false, null)) {
            h.run("summon ITEM 25");
            h.beats(1);
            Files.writeString(dir.resolve("plugins/EntityGuard/config.yml"), "limits: {total: 20}\n");
            assertTrue(h.run("entityguard reload").contains("配置已重新加载，上限=20"), h.out());
            // The reload alone prints no warning; the new total limit of 20 is checked only when
            // the next heartbeat runs, and 25 items exceed it.
            h.beats(1);
            assertTrue(h.out().contains("全服实体总量 25 超过上限 20"), h.out());
        }
    }

    @Test
    void commandRefusesWithoutPermissionAndShowsUsage() throws Exception {
        try (Host h = new Host(dir, false, null)) {
            Player steve = h.server.join("steve");
            h.run("summon ITEM 5");
            h.server.dispatch(steve, "entityguard clean");
            assertTrue(h.out().contains("[steve] 没有权限使用该命令。"), h.out());
            h.beats(2);
            assertEquals(5, h.count(EntityCategory.ITEM));
            // words() strips the leading slash, and an unknown subcommand gets the usage line;
            // INFO below shows subcommands match in any case.
            assertTrue(h.run("/entityguard foo").contains("用法：/entityguard <info|clean|reload>"));
            assertTrue(h.run("entityguard INFO").contains("===== EntityGuard ====="));
        }
    }

    @Test
    void tabCompletesFirstArgumentForAdminsOnly() throws Exception {
        try (Host h = new Host(dir, false, null)) {
            assertTrue(h.run("tab entityguard c").contains("Tab completions: clean"));
            assertEquals(List.of(), h.server.tabComplete(h.server.join("steve"), "entityguard "));
            // The trailing space starts an empty second argument, which completes to nothing. The
            // empty list joins to an empty string, so the line ends right after "Tab completions:
            // " with println's newline.
            assertTrue(h.run("tab entityguard info ").endsWith("Tab completions: \n"));
        }
    }

    @Test
    void auditDropsGoneEntriesInBudgetedSlices() throws Exception {
        try (Host h = new Host(dir, false, "perf: {reap-budget-per-tick: 1}\n")) {
            h.run("summon ITEM");
            for (int i = 0; i < 2; i++) {
                // Removing before adding means the removal event has already gone by, so these two
                // stale entries can only be dropped by the audit.
                Entity gone = h.server.spawn(EntityType.ITEM, 0, 0, false, false, false);
                gone.remove();
                h.plugin.registry().add(gone);
            }
            assertEquals(3, h.count(EntityCategory.ITEM));
            h.beats(1);
            assertTrue(h.count(EntityCategory.ITEM) >= 2, "one entry checked a heartbeat");
            h.beats(2);
            // Three heartbeats at one check each cover all three entries, leaving only the live
            // item.
            assertEquals(1, h.count(EntityCategory.ITEM));
            assertTrue(h.run("entityguard info").contains("计数对账：正常"));
        }
    }

    @Test
    void regionizedServerSweepsOnRegionThreadsAndSwitchesAuditOff() throws Exception {
        try (Host h = new Host(dir, true, "limits: {item: 10}\nprotect: {grace-ticks: 0}\n")) {
            assertTrue(h.out().contains("已启用：调度模式=区域化线程"), h.out());
            // Blocks 0 0 and 500 500 fall in chunks 0 0 and 31 31 (500 >> 4 = 31). The 30 items in
            // all still end at the watermark 9.
            h.run("summon ITEM 15 0 0");
            h.run("summon ITEM 15 500 500");
            h.beats(4);
            String out = h.out();
            assertTrue(out.contains("全局任务线程=\"Global Region Thread"), out);
            assertTrue(out.contains("区块任务线程=\"Region Thread"), out);
            assertEquals(1, Host.occurrences(out, "实体计数对账已停用"), out);
            assertEquals(9, h.count(EntityCategory.ITEM));
            assertTrue(h.run("entities").contains("ITEM=9"));
            assertTrue(h.run("entityguard info").contains("计数对账：已停用"));
        }
    }
}
