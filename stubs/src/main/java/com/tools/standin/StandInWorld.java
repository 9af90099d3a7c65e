// Stand-in for the Paper server (not the real server): the one world and its chunks.
package com.tools.standin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;

/** Every chunk is loaded until the console unloads it; a chunk holds the live entities inside it. */
final class StandInWorld implements World {

    record StandInChunk(StandInWorld world, int x, int z) implements Chunk {
        @Override
        public boolean isEntitiesLoaded() {
            return world.isChunkLoaded(x, z);
        }

        @Override
        public Entity[] getEntities() {
            return world.server.live.values().stream()
                    .filter(e -> e.chunkX() == x && e.chunkZ() == z)
                    .toArray(Entity[]::new);
        }
    }

    private final StandInServer server;
    private final String name;
    private final Set<StandInChunk> unloaded = ConcurrentHashMap.newKeySet();

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return !unloaded.contains(getChunkAt(x, z));
    }

    @Override
    public StandInChunk getChunkAt(int x, int z) {
        return new StandInChunk(this, x, z);
    }

    /** Returns false when the chunk already was in that state. */
    boolean setLoaded(StandInChunk chunk, boolean loaded) {
        return loaded ? unloaded.remove(chunk) : unloaded.add(chunk);
    }
}
