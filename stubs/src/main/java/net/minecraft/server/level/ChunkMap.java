// Stand-in for the Minecraft server (net.minecraft): the entity tracker of a level: for each entity, the players who see it.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.world.entity.Entity;

public class ChunkMap {
    private final ServerLevel level;
    public final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();

    ChunkMap(ServerLevel level) { this.level = level; }

    /** Starts tracking an entity; every player in the level sees everything in it (no view distance here). */
    void addEntity(Entity entity) {
        if (entityMap.containsKey(entity.getId())) return;
        TrackedEntity tracked = new TrackedEntity(entity);
        entityMap.put(entity.getId(), tracked);
        List<ServerPlayer> players = level.players();
        for (ServerPlayer p : players) tracked.updatePlayer(p);
        if (entity instanceof ServerPlayer joined)
            for (TrackedEntity other : entityMap.values()) other.updatePlayer(joined);
    }

    void removeEntity(Entity entity) {
        entityMap.remove(entity.getId());
        if (entity instanceof ServerPlayer gone)
            for (TrackedEntity other : entityMap.values()) other.removePlayer(gone);
    }

    public class TrackedEntity {
        private final Entity entity;
        private final Set<ServerPlayer> seenBy = new LinkedHashSet<>();

        TrackedEntity(Entity entity) { this.entity = entity; }

        Set<ServerPlayer> seenBy() { return seenBy; }

        public void removePlayer(ServerPlayer player) { seenBy.remove(player); }

        /** A player in the same level, other than the entity itself, sees it. */
        public void updatePlayer(ServerPlayer player) {
            if (player != entity && player.level() == entity.level() && !player.isRemoved()) seenBy.add(player);
            else seenBy.remove(player);
        }
    }
}
