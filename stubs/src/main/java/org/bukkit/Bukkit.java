// Stand-in for the Paper server API (not the real API): only the members EntityGuard and the stand-in server use.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running server. */
public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
    }

    /**
     * This stub replaces any server already set, unlike Bukkit, which throws
     * UnsupportedOperationException when the server is set a second time.
     */
    public static void setServer(Server running) {
        server = running;
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Entity getEntity(UUID uuid) {
        return server.getEntity(uuid);
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static RegionScheduler getRegionScheduler() {
        return server.getRegionScheduler();
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server.getGlobalRegionScheduler();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }
}
