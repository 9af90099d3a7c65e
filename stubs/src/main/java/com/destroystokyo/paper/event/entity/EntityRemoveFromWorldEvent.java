// Stand-in for the Paper server API (not the real API): only the members EntityGuard and the stand-in server use.
package com.destroystokyo.paper.event.entity;

import org.bukkit.entity.Entity;

public class EntityRemoveFromWorldEvent {

    private final Entity entity;

    public EntityRemoveFromWorldEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
