/*
 * Checks rules the job tests would not expose. GuardConfig clamping and derived thresholds,
 * chunk-key packing, category mapping and protection are tested directly. Host is used for timing
 * rules: warning throttling, forced purges and grace ticks. config() writes the YAML to a new temp
 * file and loads it, so each call yields an independent GuardConfig.
 */
package com.tools.entityguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.tools.standin.StandInServer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, where a fault would not show in a job test. */
class RulesTest {

    @TempDir
    Path dir;

    private GuardConfig config(String yaml) throws IOException {
        Path file = Files.createTempFile(dir, "config", ".yml");
        Files.writeString(file, yaml);
        return GuardConfig.load(FileConfiguration.load(file.toFile()));
    }

    @Test
    void configClampsAndFallsBack() throws Exception {
        GuardConfig low = config("""
                limits: {trim-percent: 5, item: 0}
                clean: {bulk-factor: 1.05, gradual-per-tick: 0, gradual-chunks-per-tick: 0, bulk-per-tick: 0, bulk-chunks-per-tick: -1}
                protect: {grace-ticks: -3}
                notify: {interval-seconds: 0}
                perf: {refill-scan-budget: 1, reap-budget-per-tick: -5, reap-interval-seconds: 1}
                """);
        // Each value here is out of range. Trim-percent 5 is raised to 10 and the item limit 0 to
        // 1, the per-tick counts 0 and -1 become 1, and grace -3 becomes 0. The notify interval 0
        // becomes one second, the refill budget 1 becomes 64 and the reap interval 1 becomes five
        // seconds.
        assertEquals(10, low.trimPercent);
        assertEquals(1, low.limit(EntityCategory.ITEM));
        // 1.05 becomes 2.0 while 1.1 below is kept, so a factor under 1.1 is replaced by 2.0
        // rather than raised to the floor.
        assertEquals(2.0, low.bulkFactor);
        assertEquals(List.of(1, 1, 1, 1, 0), List.of(low.gradualPerTick, low.gradualChunksPerTick, low.bulkPerTick,
                low.bulkChunksPerTick, low.graceTicks));
        assertEquals(1_000_000_000L, low.notifyIntervalNanos);
        assertEquals(64, low.refillScanBudget);
        // The reap budget's floor is 0, unlike the per-tick counts above, whose floor is 1.
        assertEquals(0, low.reapBudgetPerTick);
        assertEquals(5_000_000_000L, low.reapIntervalNanos);
        GuardConfig high = config("limits: {trim-percent: 150}\nclean: {bulk-factor: 1.1}\n");
        assertEquals(99, high.trimPercent);
        assertEquals(1.1, high.bulkFactor);
    }

    @Test
    void watermarkTruncatesAndBulkThresholdRoundsUp() throws Exception {
        GuardConfig cfg = config("limits: {total: 15, item: 15}\nclean: {bulk-factor: 1.5}\n");
        // 15 × 90% = 13.5 is truncated to 13, and 15 × 1.5 = 22.5 rounds up to 23; the total limit
        // of 15 gives the same 23.
        assertEquals(13, cfg.trimTarget(EntityCategory.ITEM));
        assertEquals(23, cfg.bulkThreshold(EntityCategory.ITEM));
        assertEquals(23, cfg.totalBulkThreshold());
    }

    @Test
    void chunkKeysKeepNegativeCoordinates() throws Exception {
        // x goes in the high 32 bits and z in the low ones: 3 gives 0x00000003 and -1 gives
        // 0xFFFFFFFF, without z's sign bits spilling into x.
        assertEquals(0x00000003FFFFFFFFL, TrackedEntity.chunkKey(3, -1));
        long key = TrackedEntity.chunkKey(-5, -7);
        assertEquals(-5, TrackedEntity.chunkX(key));
        assertEquals(-7, TrackedEntity.chunkZ(key));
        try (Host h = new Host(dir, false, null)) {
            // Block -1 -17 is at x = -0.5, z = -16.5: chunk -1 -2, where a plain cast would give 0 -1.
            h.run("summon ITEM 1 -1 -17");
            TrackedEntity te = h.plugin.registry().entries().iterator().next().getValue();
            assertEquals(TrackedEntity.chunkKey(-1, -2), te.chunkKey);
        }
    }

    @Test
    void categoryChecksSpecificTypesBeforeLiving() {
        // In Bukkit ArmorStand extends LivingEntity, so MISC here shows the armor-stand check
        // comes before the living one; WITHER, a Boss, still lands in MOB.
        assertEquals(EntityCategory.MISC, EntityCategory.of(EntityType.ARMOR_STAND));
        assertEquals(EntityCategory.VEHICLE, EntityCategory.of(EntityType.MINECART));
        assertEquals(EntityCategory.FALLING_BLOCK, EntityCategory.of(EntityType.FALLING_BLOCK));
        assertEquals(EntityCategory.TNT, EntityCategory.of(EntityType.TNT));
        assertEquals(EntityCategory.PROJECTILE, EntityCategory.of(EntityType.ARROW));
        assertEquals(EntityCategory.XP_ORB, EntityCategory.of(EntityType.EXPERIENCE_ORB));
        assertEquals(EntityCategory.ITEM, EntityCategory.of(EntityType.ITEM));
        assertEquals(EntityCategory.MOB, EntityCategory.of(EntityType.WITHER));
    }

    @Test
    void protectionRulesFollowTheirSwitches() throws Exception {
        StandInServer server = new StandInServer(dir.toFile(), false, new PrintStream(OutputStream.nullOutputStream()));
        GuardConfig on = config("");
        GuardConfig off = config("protect: {named: false, tamed: false, villagers: false, bosses: false, persistent: false}");
        Entity player = server.join("steve");
        // spawn takes named, tamed and persistent in that order. This gives a named zombie, a
        // named item, a tamed wolf, a plain villager, a plain wither and a persistent zombie.
        List<Entity> guarded = List.of(
                server.spawn(EntityType.ZOMBIE, 0, 0, true, false, false),
                server.spawn(EntityType.ITEM, 0, 0, true, false, false),
                server.spawn(EntityType.WOLF, 0, 0, false, true, false),
                server.spawn(EntityType.VILLAGER, 0, 0, false, false, false),
                server.spawn(EntityType.WITHER, 0, 0, false, false, false),
                server.spawn(EntityType.ZOMBIE, 0, 0, false, false, true));
        // An untamed wolf, a persistent item and a plain zombie: being persistent protects the
        // zombie above but not an item.
        List<Entity> plain = List.of(
                server.spawn(EntityType.WOLF, 0, 0, false, false, false),
                server.spawn(EntityType.ITEM, 0, 0, false, false, true),
                server.spawn(EntityType.ZOMBIE, 0, 0, false, false, false));
        assertTrue(CleanupEngine.isProtected(player, off));
        for (Entity e : guarded) {
            assertTrue(CleanupEngine.isProtected(e, on), e.getType().name());
            assertFalse(CleanupEngine.isProtected(e, off), e.getType().name());
        }
        for (Entity e : plain) {
            assertFalse(CleanupEngine.isProtected(e, on), e.getType().name());
        }
    }

    @Test
    void warningsAreThrottledPerSlotAndBroadcastCanBeOff() throws Exception {
        try (Host h = new Host(dir, false, "limits: {mob: 1, total: 2}\nnotify: {interval-seconds: 1, broadcast: false}\n")) {
            h.server.join("steve");
            h.run("summon ZOMBIE 3");
            // The ten heartbeats run with no waiting, well inside the one-second interval, so each
            // warning appears once; broadcast off keeps it from steve.
            h.beats(10);
            assertEquals(1, Host.occurrences(h.out(), "全服 生物 数量 3 超过上限 1"), h.out());
            assertEquals(1, Host.occurrences(h.out(), "全服实体总量 3 超过上限 2"), h.out());
            assertFalse(h.out().contains("[steve]"), h.out());
            // The throttle counts wall-clock time, so after sleeping past one second the next
            // heartbeat warns again, giving 2 occurrences.
            Thread.sleep(1100);
            h.beats(1);
            assertEquals(2, Host.occurrences(h.out(), "全服 生物 数量 3 超过上限 1"), h.out());
        }
    }

    @Test
    void forcedPurgeLastsItsCountOrEndsWhenNothingCleanableIsLeft() throws Exception {
        try (Host h = new Host(dir, false, null)) {
            h.run("summon ZOMBIE");
            h.plugin.engine().requestForceClean(200);
            h.beats(1);
            // With clean.mob off a zombie is not cleanable, so the purge requested for 200 ends
            // after one heartbeat with forceTicks=0.
            assertTrue(h.plugin.engine().stats().endsWith("forceTicks=0"), "mobs are not cleanable");
            // A named item keeps the purge going; plain items spawned for its third heartbeat go.
            h.run("summon ITEM 1 0 0 named");
            h.plugin.engine().requestForceClean(3);
            h.beats(2);
            h.run("summon ITEM 5");
            // The third heartbeat is still in the purge: the 5 plain items go and the named one
            // stays, leaving 1.
            h.beats(1);
            assertEquals(1, h.count(EntityCategory.ITEM));
            h.run("summon ITEM 5");
            h.beats(2);
            assertEquals(6, h.count(EntityCategory.ITEM), "the fourth heartbeat no longer purges");
        }
    }

    @Test
    void graceTicksSpareNewEntities() throws Exception {
        try (Host h = new Host(dir, false, "limits: {item: 1}\nprotect: {grace-ticks: 30}\n")) {
            h.run("summon ITEM 3");
            // Six heartbeats of five ticks make the items at most 30 ticks old, still within 30
            // grace ticks.
            h.beats(6);
            assertEquals(3, h.count(EntityCategory.ITEM));
            h.beats(2);
            // Limit 1 gives watermark 1 × 90% = 0.9, truncated to 0, so all three go once grace
            // has passed.
            assertEquals(0, h.count(EntityCategory.ITEM));
        }
    }
}
