// Stand-in for the Minecraft server (net.minecraft): a level of the server: its players, chunk source, map ids and tick.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private int nextMapId;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /** One tick: time moves on, each entity ticks (a player only its server part, see ServerPlayer.tick) and removed entities leave. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        for (Entity e : new ArrayList<>(entities)) if (!e.isRemoved()) e.tick();
        for (Entity e : new ArrayList<>(entities)) if (e.isRemoved()) chunkSource.chunkMap.removeEntity(e);
        entities.removeIf(Entity::isRemoved);
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        super.addFreshEntity(entity);
        chunkSource.chunkMap.addEntity(entity);
        return true;
    }

    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    public void removePlayerImmediately(ServerPlayer player) {
        entities.remove(player);
        chunkSource.chunkMap.removeEntity(player);
    }

    public MapId getFreeMapId() { return new MapId(nextMapId++); }

    /** Sends the sound to each player within its range (its fixed range, else 16 blocks) of {@code at}, except {@code except}. */
    @Override
    public void playSeededSound(Entity except, Entity at, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {
        double range = sound.value().fixedRange().orElse(16f);
        for (ServerPlayer p : players())
            if (p != except && p.distanceToSqr(at) <= range * range)
                p.connection.send(new ClientboundSoundEntityPacket(sound, source, at.getId(), volume, pitch, seed));
    }

    /** Particles are only seen by clients; the stand-in has none to show them, so none are sent. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer viewer, T particle, boolean force, boolean always,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return false;
    }
}
