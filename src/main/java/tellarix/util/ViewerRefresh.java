package tellarix.util;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import tellarix.platform.Internals;

/**
 * Forces every other player to re-track a player via a vanilla untrack+track,
 * so viewers receive a fresh spawn with the full entity data.
 */
public final class ViewerRefresh {
    private ViewerRefresh() {}

    public static void respawnForViewers(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel level)) return;
        ChunkMap.TrackedEntity tracked =
                Internals.get().trackedEntity(level.getChunkSource().chunkMap, p.getId());
        // An entity the chunk map does not track has no viewers to refresh.
        if (tracked == null) return;
        for (ServerPlayer viewer : level.getServer().getPlayerList().getPlayers()) {
            if (viewer == p) continue;
            // Removing first makes updatePlayer treat the viewer as new, so a viewer in range gets
            // a fresh spawn.
            tracked.removePlayer(viewer);
            tracked.updatePlayer(viewer);
        }
    }
}
