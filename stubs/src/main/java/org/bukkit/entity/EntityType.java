// Stand-in for the Paper server API (not the real API): only the members EntityGuard and the stand-in server use.
package org.bukkit.entity;

/** One type for each EntityGuard category and protection rule. */
public enum EntityType {
    ITEM(Item.class),
    EXPERIENCE_ORB(ExperienceOrb.class),
    ARROW(Projectile.class),
    MINECART(Minecart.class),
    TNT(TNTPrimed.class),
    FALLING_BLOCK(FallingBlock.class),
    ZOMBIE(LivingEntity.class),
    WOLF(Tameable.class),
    VILLAGER(Villager.class),
    WITHER(Boss.class),
    ARMOR_STAND(ArmorStand.class),
    PLAYER(Player.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }
}
