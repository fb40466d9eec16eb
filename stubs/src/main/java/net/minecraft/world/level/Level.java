// Stand-in for the Minecraft server (net.minecraft): a level: its blocks (ground up to y 63, air above, unless set), block entities, entities, time.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    /** The top of the ground every new chunk column is filled with. */
    public static final int GROUND_TOP = 63;
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    private final ResourceKey<Level> dimension;
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    public ResourceKey<Level> dimension() { return dimension; }

    public abstract MinecraftServer getServer();

    public abstract List<? extends Player> players();

    public RegistryAccess registryAccess() { return RegistryAccess.SERVER; }

    public long getGameTime() { return gameTime; }

    public boolean isDebug() { return false; }

    /** No weather in the stand-in. */
    public boolean isRainingAt(BlockPos pos) { return false; }

    // ---- height ----

    public int getMinY() { return MIN_Y; }

    /** The highest y a block can have. */
    public int getMaxY() { return MIN_Y + HEIGHT - 1; }

    public int getMinSectionY() { return MIN_Y >> 4; }

    public int getMaxSectionY() { return getMaxY() >> 4; }

    public int getSectionsCount() { return HEIGHT >> 4; }

    public int getSectionIndex(int y) { return (y >> 4) - getMinSectionY(); }

    public int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSectionY(); }

    public boolean isInValidBounds(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() <= getMaxY() && ChunkPos.isValid(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The first y above the highest block in the column that collides or holds a fluid. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored and every type gets the same top-down scan, unlike the
        // server, where types such as WORLD_SURFACE and MOTION_BLOCKING give different heights.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, 0, z);
        for (int y = getMaxY(); y >= MIN_Y; y--) {
            BlockState s = getBlockState(p.setY(y));
            if (!s.getCollisionShape(this, p).isEmpty() || !s.getFluidState().isEmpty()) return y + 1;
        }
        return MIN_Y;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    // ---- chunks and blocks ----

    /** Chunks are made on first use, so every chunk in bounds is there. */
    public boolean hasChunk(int cx, int cz) { return ChunkPos.isValid(cx, cz); }

    public synchronized LevelChunk getChunk(int cx, int cz) {
        return chunks.computeIfAbsent(ChunkPos.asLong(cx, cz), k -> new LevelChunk(this, new ChunkPos(cx, cz)));
    }

    public BlockGetter getChunkForCollisions(int cx, int cz) { return getChunk(cx, cz); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (!isInValidBounds(pos)) return Blocks.VOID_AIR.defaultBlockState();
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    /** Sets a block; the flags (which neighbours and clients to update) have no meaning here. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInValidBounds(pos)) return false;
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state) != null;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /** Breaks the block into air; the stand-in has no loot tables, so nothing drops. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        return !getBlockState(pos).isAir() && setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        if (!isInValidBounds(pos)) return null;
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockEntity(pos);
    }

    /** The first block shape the ray from the context's start to its end enters, or a miss at the end. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : 1 / Math.abs(dx), tdy = sy == 0 ? Double.MAX_VALUE : 1 / Math.abs(dy),
                tdz = sz == 0 ? Double.MAX_VALUE : 1 / Math.abs(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - from.x : from.x - x) * tdx;
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - from.y : from.y - y) * tdy;
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - from.z : from.z - z) * tdz;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        while (true) {
            p.set(x, y, z);
            BlockHitResult hit = clipCell(ctx, p, from, dx, dy, dz);
            if (hit != null) return hit;
            double t = Math.min(tx, Math.min(ty, tz));
            if (t > 1) break;
            if (t == tx) { x += sx; tx += tdx; }
            else if (t == ty) { y += sy; ty += tdy; }
            else { z += sz; tz += tdz; }
        }
        Direction back = Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : Math.abs(dy) >= Math.abs(dz) ? (dy > 0 ? Direction.DOWN : Direction.UP) : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
        return BlockHitResult.miss(to, back, BlockPos.containing(to));
    }

    /** The ray's entry into the shape of one cell within the segment, with the face it crosses; slab method per box. */
    private BlockHitResult clipCell(ClipContext ctx, BlockPos p, Vec3 from, double dx, double dy, double dz) {
        BlockState state = getBlockState(p);
        double best = 2;
        Direction face = null;
        double[] o = {from.x, from.y, from.z}, d = {dx, dy, dz};
        Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
        for (AABB b : ctx.getBlockShape(state, this, p).toAabbs()) {
            double[] lo = {b.minX + p.getX(), b.minY + p.getY(), b.minZ + p.getZ()}, hi = {b.maxX + p.getX(), b.maxY + p.getY(), b.maxZ + p.getZ()};
            double t0 = 0, t1 = 1;
            Direction f = null;
            boolean miss = false;
            for (int i = 0; i < 3 && !miss; i++) {
                if (d[i] == 0) {
                    miss = o[i] < lo[i] || o[i] > hi[i];
                    continue;
                }
                double a = (lo[i] - o[i]) / d[i], c = (hi[i] - o[i]) / d[i];
                double near = Math.min(a, c);
                if (near > t0) {
                    t0 = near;
                    f = faces[i][d[i] > 0 ? 0 : 1];
                }
                t1 = Math.min(t1, Math.max(a, c));
                miss = t0 > t1;
            }
            if (!miss && t0 < best) {
                best = t0;
                face = f;
            }
        }
        if (best > 1) return null;
        Vec3 at = new Vec3(from.x + dx * best, from.y + dy * best, from.z + dz * best);
        // A ray that starts inside a box gets face UP here, whereas the server's VoxelShape.clip
        // reports the face opposite the ray's main direction.
        if (face == null) return new BlockHitResult(at, Direction.UP, p.immutable(), true);
        return new BlockHitResult(at, face, p.immutable(), false);
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        if (entity.level() != this) entity.setLevel(this);
        // An entity already in the list is not added twice, yet the call still returns true; the
        // server returns false when an entity with the same UUID is already present.
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    /** The live entities, removed ones left out. */
    public Iterable<Entity> getAllEntities() {
        List<Entity> live = new ArrayList<>(entities.size());
        for (Entity e : entities) if (!e.isRemoved()) live.add(e);
        return live;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities())
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** The nearest other live, non-spectator player within the distance (any distance when negative), or null. */
    public Player getNearestPlayer(Entity from, double distance) {
        Player best = null;
        double bestSq = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player p : players()) {
            if (p == from || p.isRemoved() || !p.isAlive() || p.isSpectator()) continue;
            double d = p.distanceToSqr(from.position());
            if (d < bestSq) {
                bestSq = d;
                best = p;
            }
        }
        return best;
    }

    // ---- sounds and events: the stand-in plays no sounds and has no game-event listeners ----

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Entity except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSeededSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {}

    public void playSeededSound(Entity except, Entity at, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {}

    public void gameEvent(Entity cause, GameEvent event, BlockPos pos) {}
}
