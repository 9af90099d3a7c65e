/*
 * Keeps the entity registry in step with the server's entity lifecycle. Spawns and chunk entity
 * loads add entries, and world removals and chunk unloads drop them. Every handler runs at MONITOR
 * priority and only reads events, never changing their outcome.
 */
package com.tools.entityguard;

import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;

/**
 * 实体生命周期事件 → 注册表。MONITOR 优先级仅观察，不干预游戏逻辑。
 */
public final class RegistryListener implements Listener {

    private final EntityRegistry registry;

    public RegistryListener(EntityRegistry registry) {
        this.registry = registry;
    }

    /**
     * With ignoreCancelled, spawns that another plugin cancelled never reach the registry.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        registry.add(event.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityRemove(EntityRemoveFromWorldEvent event) {
        // Removal is keyed by UUID, so a null entity is skipped before getUniqueId() is called.
        if (event.getEntity() != null) {
            registry.remove(event.getEntity().getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        registry.addAll(event.getEntities());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesUnload(EntitiesUnloadEvent event) {
        registry.removeAll(event.getEntities());
    }
}
