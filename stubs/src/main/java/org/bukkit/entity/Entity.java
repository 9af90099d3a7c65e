// Stand-in for the Paper server API (not the real API): only the members EntityGuard and the stand-in server use.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.World;

public interface Entity {
    EntityType getType();

    UUID getUniqueId();

    World getWorld();

    double getX();

    double getZ();

    int getTicksLived();

    void remove();

    Component customName();

    boolean isPersistent();
}
