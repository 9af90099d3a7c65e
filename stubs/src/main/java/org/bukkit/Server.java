// Stand-in for the Paper server API (not the real API): only the members EntityGuard and the stand-in server use.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    List<World> getWorlds();

    World getWorld(String name);

    Collection<? extends Player> getOnlinePlayers();

    Entity getEntity(UUID uuid);

    BukkitScheduler getScheduler();

    RegionScheduler getRegionScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    boolean isPrimaryThread();
}
