// Stand-in for the Paper server API (not the real API): only the members EntityGuard and the stand-in server use.
package org.bukkit;

public interface World {
    String getName();

    boolean isChunkLoaded(int x, int z);

    Chunk getChunkAt(int x, int z);
}
