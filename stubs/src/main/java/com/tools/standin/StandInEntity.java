// Stand-in for the Paper server (not the real server): the entities of the stand-in world.
package com.tools.standin;

import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;

/**
 * One live entity. The subclasses only add the API interface of their type, so instanceof
 * answers as on the real server; the state of every kind lives here.
 */
class StandInEntity implements Entity {

    private static final Map<Class<? extends Entity>, Supplier<StandInEntity>> KINDS = Map.ofEntries(
            Map.entry(Item.class, ItemEntity::new),
            Map.entry(ExperienceOrb.class, OrbEntity::new),
            Map.entry(Projectile.class, ProjectileEntity::new),
            Map.entry(Minecart.class, MinecartEntity::new),
            Map.entry(TNTPrimed.class, TntEntity::new),
            Map.entry(FallingBlock.class, FallingBlockEntity::new),
            Map.entry(LivingEntity.class, MobEntity::new),
            Map.entry(Tameable.class, TameableEntity::new),
            Map.entry(Villager.class, VillagerEntity::new),
            Map.entry(Boss.class, BossEntity::new),
            Map.entry(ArmorStand.class, ArmorStandEntity::new));

    private final UUID id = UUID.randomUUID();
    StandInServer server;
    EntityType type;
    double x;
    double z;
    long spawnTick;
    volatile Component customName;
    volatile boolean persistent;
    volatile boolean tamed;
    final ItemStack itemStack = new ItemStack();

    static StandInEntity create(EntityType type) {
        Supplier<StandInEntity> kind = KINDS.get(type.getEntityClass());
        if (kind == null) {
            throw new IllegalArgumentException(type + " cannot be summoned");
        }
        StandInEntity entity = kind.get();
        entity.type = type;
        return entity;
    }

    int chunkX() {
        return (int) Math.floor(x) >> 4;
    }

    int chunkZ() {
        return (int) Math.floor(z) >> 4;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public World getWorld() {
        return server.world;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getZ() {
        return z;
    }

    @Override
    public int getTicksLived() {
        // Derived from the server's tick count, so an entity keeps ageing while its chunk is
        // unloaded; a real server counts ticks lived only as the entity is ticked.
        return (int) (server.currentTick - spawnTick);
    }

    @Override
    public void remove() {
        server.despawn(this);
    }

    @Override
    public Component customName() {
        return customName;
    }

    @Override
    public boolean isPersistent() {
        return persistent;
    }

    /** Answers for {@link Item} in the subclass that implements it. */
    public ItemStack getItemStack() {
        return itemStack;
    }

    /** Answers for {@link Tameable} in the subclass that implements it. */
    public boolean isTamed() {
        return tamed;
    }

    static final class ItemEntity extends StandInEntity implements Item {
    }

    static final class OrbEntity extends StandInEntity implements ExperienceOrb {
    }

    static final class ProjectileEntity extends StandInEntity implements Projectile {
    }

    static final class MinecartEntity extends StandInEntity implements Minecart {
    }

    static final class TntEntity extends StandInEntity implements TNTPrimed {
    }

    static final class FallingBlockEntity extends StandInEntity implements FallingBlock {
    }

    static final class MobEntity extends StandInEntity implements LivingEntity {
    }

    static final class TameableEntity extends StandInEntity implements Tameable {
    }

    static final class VillagerEntity extends StandInEntity implements Villager {
    }

    static final class BossEntity extends StandInEntity implements Boss {
    }

    static final class ArmorStandEntity extends StandInEntity implements ArmorStand {
    }

    /** An online player: not an operator, and what it is sent is printed with its name. */
    static final class PlayerEntity extends StandInEntity implements Player {
        final String name;

        PlayerEntity(String name) {
            this.name = name;
            this.type = EntityType.PLAYER;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Always false, so no player passes a permission check; a real server answers from the
            // player's permissions and operator status.
            return false;
        }

        @Override
        public void sendMessage(String message) {
            // Printed to the console with the name prefix rather than sent to a client.
            server.print("[" + name + "] " + message);
        }
    }
}
