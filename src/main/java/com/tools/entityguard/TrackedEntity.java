/*
 * A registry record of an entity's type, category, world name and packed chunk, with a volatile
 * protection flag. Static helpers pack chunk coordinates into one long and unpack them.
 */
package com.tools.entityguard;

import org.bukkit.entity.EntityType;

/**
 * 注册表记录：类型、分类、所属世界与区块。
 */
final class TrackedEntity {

    final EntityType type;
    final EntityCategory category;
    final String world;
    /** 区块坐标打包值（高 32 位 X，低 32 位 Z）。 */
    final long chunkKey;
    /** 受保护标记。 */
    volatile boolean protectedEntity;

    TrackedEntity(EntityType type, EntityCategory category, String world, long chunkKey) {
        this.type = type;
        this.category = category;
        this.world = world;
        this.chunkKey = chunkKey;
    }

    static long chunkKey(int chunkX, int chunkZ) {
        // Masking Z stops a negative value from sign-extending over X. For example, (1, -1) packs
        // to 0x1FFFFFFFF, and chunkZ casts it back to -1.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    static int chunkX(long key) {
        return (int) (key >> 32);
    }

    static int chunkZ(long key) {
        return (int) key;
    }
}
