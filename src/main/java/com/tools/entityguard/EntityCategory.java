package com.tools.entityguard;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;

/**
 * Eviction categories. Every tracked entity maps to exactly one category; limits,
 * watermarks and statistics all work at this granularity.
 */
enum EntityCategory {

    /**
     * Constant order fixes the ordinals, which drive bit(), the registry counter index and the
     * notify slots. Int masks can hold at most 32 categories.
     */
    ITEM      ("item",          "掉落物",       3000),
    XP_ORB    ("xp-orb",        "经验球",       1000),
    PROJECTILE("projectile",    "弹射物",       2000),
    VEHICLE   ("vehicle",       "载具",         256),
    TNT       ("tnt",           "已点燃TNT",    4096),
    FALLING_BLOCK("falling-block", "下落方块",  32768),
    MOB       ("mob",           "生物",         1500),
    MISC      ("misc",          "杂项",         1024);

    static final EntityCategory[] ALL = values();

    /** Stable key of the category. */
    final String key;
    /** Chinese display name for chat messages and admin reports. */
    final String display;
    /** Default limit of the category. */
    final int defaultLimit;

    EntityCategory(String key, String display, int defaultLimit) {
        this.key = key;
        this.display = display;
        this.defaultLimit = defaultLimit;
    }

    /** Bitmask position used by the over-limit mask. */
    int bit() {
        // For example, MOB has ordinal 6, so its bit is 64.
        return 1 << ordinal();
    }

    /**
     * Check order matters. Specific types must be tested before LivingEntity, because ArmorStand
     * is itself a LivingEntity. A null entity class falls back to MISC.
     */
    static EntityCategory of(EntityType type) {
        Class<? extends Entity> cls = type.getEntityClass();
        if (cls == null) {
            return MISC; // unresolvable type
        }
        // Exact class match, unlike the assignability checks below.
        if (cls == Item.class) {
            return ITEM;
        }
        if (cls == ExperienceOrb.class) {
            return XP_ORB;
        }
        if (FallingBlock.class.isAssignableFrom(cls)) {
            return FALLING_BLOCK;
        }
        if (TNTPrimed.class.isAssignableFrom(cls)) {
            return TNT;
        }
        if (Boat.class.isAssignableFrom(cls) || Minecart.class.isAssignableFrom(cls)) {
            return VEHICLE;
        }
        if (Projectile.class.isAssignableFrom(cls)) {
            return PROJECTILE;
        }
        if (ArmorStand.class.isAssignableFrom(cls)) {
            return MISC; // never counted toward the mob quota
        }
        if (LivingEntity.class.isAssignableFrom(cls)) {
            return MOB; // after every more specific living type
        }
        return MISC;
    }
}
