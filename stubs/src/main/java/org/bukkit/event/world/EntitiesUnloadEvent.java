// Stand-in for the Paper server API (not the real API): only the members EntityGuard and the stand-in server use.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.entity.Entity;

public class EntitiesUnloadEvent {

    private final List<Entity> entities;

    public EntitiesUnloadEvent(List<Entity> entities) {
        this.entities = entities;
    }

    public List<Entity> getEntities() {
        return entities;
    }
}
