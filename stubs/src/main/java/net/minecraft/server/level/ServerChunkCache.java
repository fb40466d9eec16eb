// Stand-in for the Minecraft server (net.minecraft): a server level's chunks and its entity tracker.
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    public final ChunkMap chunkMap;

    ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    /** Every chunk in bounds is loaded (made on first use). */
    public LevelChunk getChunkNow(int cx, int cz) { return level.hasChunk(cx, cz) ? level.getChunk(cx, cz) : null; }

    /** Chunks don't load around players here, so there is nothing to move. */
    public void move(ServerPlayer player) {}

    public void sendToTrackingPlayers(Entity entity, Packet<?> packet) {
        ChunkMap.TrackedEntity tracked = chunkMap.entityMap.get(entity.getId());
        if (tracked == null) return;
        for (ServerPlayer viewer : tracked.seenBy())
            if (viewer.connection != null) viewer.connection.send(packet);
    }
}
