// Stand-in for the Minecraft server (net.minecraft): a level of the server: its players, chunk source, map ids, tick and explosions.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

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

    /**
     * An explosion at x y z. EntityExplodeEvent (the source's direct entity exploded) or BlockExplodeEvent (none did)
     * goes first. Living entities within twice the power are hurt by the source, from 4 × power at the centre down to
     * nothing at the edge. Unless the event was cancelled, blocks within half the power break, except unbreakable ones
     * and those as hard as obsidian or harder; TNT among them is lit on a short fuse.
     */
    public void explode(DamageSource source, double x, double y, double z, float power) {
        CraftWorld world = new CraftWorld(this);
        Event event = source.getDirectEntity() != null
                ? new EntityExplodeEvent(CraftEntity.of(source.getDirectEntity()), new Location(world, x, y, z))
                : new BlockExplodeEvent(world.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)));
        Bukkit.getPluginManager().callEvent(event);
        Vec3 at = new Vec3(x, y, z);
        double reach = 2.0 * power;
        for (LivingEntity e : getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(reach))) {
            double d = e.position().distanceTo(at);
            if (d < reach) e.hurtServer(this, source, (float) (4.0 * power * (1.0 - d / reach)));
        }
        if (((Cancellable) event).isCancelled()) return;
        int r = (int) Math.ceil(power / 2.0);
        BlockPos c = BlockPos.containing(x, y, z);
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-r, -r, -r), c.offset(r, r, r))) {
            BlockState s = getBlockState(p);
            float hardness = s.getDestroySpeed(this, p);
            if (s.isAir() || hardness < 0 || hardness >= Blocks.OBSIDIAN.properties().hardness
                    || Vec3.atCenterOf(p).distanceTo(at) > power / 2.0) continue;
            setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            if (!s.is(Blocks.TNT)) continue;
            PrimedTnt lit = new PrimedTnt(this, p.getX() + 0.5, p.getY(), p.getZ() + 0.5,
                    source.getEntity() instanceof LivingEntity owner ? owner : null);
            lit.setFuse(10 + ThreadLocalRandom.current().nextInt(20));
            addFreshEntity(lit);
        }
    }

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
