/*
 * Gives a flyer a waypoint around terrain towards a target it cannot see. On the server thread,
 * steer looks up a cached distance field whose goal lies near the target, and asks for a rebuild
 * when there is none, when it is stale or when the target has moved. request snapshots the blocks
 * on the calling thread and hands the build to one background worker, which adds the finished
 * field to a shared list and prunes that list. steer then follows the field's next chain from the
 * bot's cell and aims at the farthest cell it can see.
 */
package tellarix.nav;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;
import tellarix.util.VexLog;

/**
 * Airborne navigation. A straight line at the enemy can run into terrain, so when the target is out of
 * sight the flight follows a route, and that is what this class finds.
 *
 * <p>The route comes from a distance field on a coarse three-dimensional grid of two-block cells. A flood
 * fill from the target writes a distance into every open air cell, and each cell remembers the neighbour
 * it was reached from, so a flyer steers by following that chain towards the target. Cells next to a
 * solid cell cost extra, which keeps the route away from walls.
 */
public final class VexAirNav {
    /**
     * The grid is 64×32×64 cells of two blocks each, so it covers 128×64×128 blocks, and SIZE is
     * 131072 cells.
     */
    private static final int CELL = 2, W = 64, H = 32;
    private static final int SIZE = W * H * W;
    /**
     * The grid origin sits 24 blocks below the goal, so the grid reaches 40 blocks above it.
     */
    private static final int DOWN_BLOCKS = 24;
    public static final double MIN_DIST = 8.0;
    /**
     * Step costs are about ten times the step length: √2 ≈ 1.41 gives 14 and √3 ≈ 1.73 gives 17.
     * C_NEAR_WALL is added to any step that ends in a cell touching a closed cell.
     */
    private static final int C_STRAIGHT = 10, C_DIAG2 = 14, C_DIAG3 = 17, C_NEAR_WALL = 8;
    private static final int INF = Integer.MAX_VALUE;
    private static final int MAX_AGE_TICKS = 40;
    private static final int MIN_REBUILD_TICKS = 10;
    private static final double GOAL_MOVE = 4.0;
    private static final int LOOKAHEAD = 16;
    private static final int MAX_FIELDS = 16;

    /**
     * With a single thread, builds run one at a time in the order they were submitted. As a daemon
     * thread it does not keep the JVM alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VexNav-Air");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    /**
     * A copy-on-write list lets steer iterate on the server thread while the worker publishes.
     */
    private static final List<Field> FIELDS = new CopyOnWriteArrayList<>();
    /**
     * Both maps use the key built in request. The PENDING flag blocks a second build for that key
     * while one is queued or running.
     */
    private static final Map<String, AtomicBoolean> PENDING = new ConcurrentHashMap<>();
    private static final Map<String, Long> LAST_REQUEST = new ConcurrentHashMap<>();

    private VexAirNav() {}

    /** A point to fly towards on the way to {@code target}, or {@code null} when the way is open or unknown. */
    public static Vec3 steer(ServerPlayer bot, LivingEntity target) {
        if (!(bot.level() instanceof ServerLevel level) || target == null) return null;
        if (bot.distanceTo(target) < MIN_DIST) return null;
        Vec3 eye = bot.getEyePosition();
        if (sees(level, bot, eye, target.getEyePosition())) return null;
        long now = level.getServer().getTickCount();
        // The goal is the block one above the target's feet.
        BlockPos goal = BlockPos.containing(target.getX(), target.getY() + 1.0, target.getZ());
        Field f = best(level, goal);
        // A stale or displaced field is still used this tick while a rebuild is requested, and
        // request applies its own throttling.
        if (f == null || now - f.builtTick > MAX_AGE_TICKS || f.goal.distSqr(goal) > GOAL_MOVE * GOAL_MOVE) {
            request(level, goal, now);
        }
        if (f == null) return null;
        f.lastUsedTick = now;
        int cur = nearestRouted(f, bot.getX(), bot.getY() + 0.3, bot.getZ());
        if (cur < 0) return null;
        Vec3 aim = null;
        int c = cur;
        // Each next step moves one cell closer to the goal. The loop keeps the latest visible cell
        // and stops at the first hidden cell after a visible run. For example, if cells 1–3 are
        // visible and cell 4 is hidden, aim is cell 3.
        for (int i = 0; i < LOOKAHEAD; i++) {
            int n = f.next[c];
            if (n < 0) break;
            c = n;
            Vec3 p = f.centre(c);
            if (sees(level, bot, eye, p)) aim = p;
            else if (aim != null) break;
        }
        // When nothing is visible, aim at the next cell. If cur is the start cell, its next is -1,
        // so aim at its own centre.
        return aim != null ? aim : f.centre(f.next[cur] >= 0 ? f.next[cur] : cur);
    }

    /**
     * Only collision shapes block the ray and fluids are ignored, with the bot passed as the
     * context entity.
     */
    private static boolean sees(ServerLevel level, ServerPlayer bot, Vec3 from, Vec3 to) {
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, bot)).getType() == HitResult.Type.MISS;
    }

    /**
     * When the bot's own cell is outside the grid or unreached, the 3×3×3 block of cells around it
     * is scanned for the lowest finite distance. The result is -1 if none of those cells was
     * reached.
     */
    private static int nearestRouted(Field f, double x, double y, double z) {
        int at = f.cellOf(x, y, z);
        if (at >= 0 && f.dist[at] != INF) return at;
        int best = -1, bestD = INF;
        for (int dy = -1; dy <= 1; dy++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dx = -1; dx <= 1; dx++) {
                    int i = f.cellOf(x + dx * CELL, y + dy * CELL, z + dz * CELL);
                    if (i >= 0 && f.dist[i] < bestD) { bestD = f.dist[i]; best = i; }
                }
        return best;
    }

    /**
     * x varies fastest, then z, then y. For example, index(1,2,3) = (2·64+3)·64+1 = 8385, and cx,
     * cz and cy recover 1, 3 and 2.
     */
    private static int cx(int i) { return i % W; }
    private static int cz(int i) { return (i / W) % W; }
    private static int cy(int i) { return i / (W * W); }
    private static int index(int x, int y, int z) { return (y * W + z) * W + x; }

    /**
     * A Field holds the result of one build. Its arrays are not written after construction, and
     * lastUsedTick is volatile because the server thread writes it while the worker reads it in
     * publish.
     */
    static final class Field {
        final ServerLevel level;
        final int ox, oy, oz;
        final BlockPos goal;
        final int[] dist;
        final int[] next;
        final long builtTick;
        volatile long lastUsedTick;

        Field(ServerLevel level, int ox, int oy, int oz, BlockPos goal, int[] dist, int[] next, long tick) {
            this.level = level; this.ox = ox; this.oy = oy; this.oz = oz;
            this.goal = goal; this.dist = dist; this.next = next; this.builtTick = tick; this.lastUsedTick = tick;
        }

        int cellOf(double x, double y, double z) {
            // floorDiv rounds negative offsets down. A block one below the origin gives
            // floorDiv(-1, 2) = -1, which falls outside the grid.
            int cx = Math.floorDiv((int) Math.floor(x) - ox, CELL);
            int cy = Math.floorDiv((int) Math.floor(y) - oy, CELL);
            int cz = Math.floorDiv((int) Math.floor(z) - oz, CELL);
            if (cx < 0 || cy < 0 || cz < 0 || cx >= W || cy >= H || cz >= W) return -1;
            return index(cx, cy, cz);
        }

        Vec3 centre(int i) {
            return new Vec3(ox + cx(i) * CELL + CELL / 2.0, oy + cy(i) * CELL + CELL / 2.0,
                    oz + cz(i) * CELL + CELL / 2.0);
        }
    }

    /**
     * Only fields in the same level whose goal lies within 6 blocks (36 squared) are considered. A
     * candidate replaces the current pick when it is closer, or when it is no farther and was
     * built later.
     */
    private static Field best(ServerLevel level, BlockPos goal) {
        Field best = null;
        double bestD = 36.0;
        for (Field f : FIELDS) {
            if (f.level != level) continue;
            double d = f.goal.distSqr(goal);
            if (d > bestD) continue;
            if (best == null || d < bestD || f.builtTick > best.builtTick) { best = f; bestD = d; }
        }
        return best;
    }

    private static void request(ServerLevel level, BlockPos goal, long now) {
        // Shifting by 2 groups goals into 4-block cubes, so x values 8 to 11 all map to 2, and
        // nearby goals share one throttle and one busy flag.
        String key = level.dimension().identifier() + "@" + (goal.getX() >> 2) + "," + (goal.getY() >> 2) + "," + (goal.getZ() >> 2);
        Long last = LAST_REQUEST.get(key);
        // A key is rebuilt at most once every MIN_REBUILD_TICKS ticks.
        if (last != null && now - last < MIN_REBUILD_TICKS) return;
        AtomicBoolean busy = PENDING.computeIfAbsent(key, k -> new AtomicBoolean());
        // compareAndSet claims the key, and the method returns when a build for it is already in
        // flight.
        if (!busy.compareAndSet(false, true)) return;
        LAST_REQUEST.put(key, now);
        // An offset of 64 blocks, half the 128-block width, centres the goal horizontally.
        final int half = W;
        final int ox = goal.getX() - half, oy = goal.getY() - DOWN_BLOCKS, oz = goal.getZ() - half;
        // The snapshot covers the whole grid and is taken on the calling thread, so the worker
        // reads block classes from it rather than from the level.
        final VexNav.Snapshot snap = VexNav.Snapshot.take(level, ox, oy, oz, W * CELL, H * CELL);
        WORKER.execute(() -> {
            try {
                long t0 = System.nanoTime();
                Field f = build(level, snap, ox, oy, oz, goal, now);
                // build returns null when no open start cell exists, and then nothing is
                // published.
                if (f != null) publish(f, now);
                VexLog.detail(TellaRix.LOGGER, "[VexNav] air field for {} built in {} ms off-thread",
                        goal.toShortString(), (System.nanoTime() - t0) / 1_000_000L);
            } catch (Throwable t) {
                TellaRix.LOGGER.warn("[VexNav] air field build failed: {}", t.toString());
            } finally {
                // The flag is cleared even after a failure, so the key can be requested again once
                // the throttle allows.
                busy.set(false);
            }
        });
    }

    /**
     * The new field is added first. Older fields in the same level with a goal within 2 blocks,
     * and any field unused for more than 200 ticks, are then dropped. Finally, entries are removed
     * from the front of the list until at most MAX_FIELDS remain.
     */
    private static void publish(Field f, long now) {
        FIELDS.add(f);
        List<Field> drop = new ArrayList<>();
        for (Field o : FIELDS) {
            if (o == f) continue;
            boolean superseded = o.level == f.level && o.goal.distSqr(f.goal) <= 4.0
                    && o.builtTick <= f.builtTick;
            if (superseded || now - o.lastUsedTick > 200L) drop.add(o);
        }
        FIELDS.removeAll(drop);
        while (FIELDS.size() > MAX_FIELDS) FIELDS.remove(0);
    }

    /** Block classes a flyer can pass through. */
    private static boolean flyable(byte c) { return c == 0 || c == 4; }

    private static Field build(ServerLevel level, VexNav.Snapshot s, int ox, int oy, int oz,
                               BlockPos goal, long tick) {
        boolean[] open = new boolean[SIZE];
        boolean[] scratch = new boolean[1];
        for (int y = 0; y < H; y++) {
            for (int z = 0; z < W; z++) {
                for (int x = 0; x < W; x++) {
                    boolean free = true;
                    // A cell is open only when all eight of its blocks are flyable. The three bits
                    // of b choose the x, y and z offsets, so b = 5 (binary 101) means +1 x, +0 y
                    // and +1 z. The loop stops at the first solid block.
                    for (int b = 0; b < CELL * CELL * CELL && free; b++) {
                        int bx = ox + x * CELL + (b & 1);
                        int by = oy + y * CELL + ((b >> 1) & 1);
                        int bz = oz + z * CELL + ((b >> 2) & 1);
                        free = flyable(s.classAt(bx, by, bz, scratch));
                    }
                    open[index(x, y, z)] = free;
                }
            }
        }
        int start = -1;
        // Because the origin is offset from the goal, gx and gz are always 32 and gy is 12.
        int gx = Math.floorDiv(goal.getX() - ox, CELL);
        int gy = Math.floorDiv(goal.getY() - oy, CELL);
        int gz = Math.floorDiv(goal.getZ() - oz, CELL);
        // The search takes the first open cell from the goal cell up to three cells above it, so a
        // goal cell filled by solid blocks can still yield a start.
        for (int up = 0; up < 4 && start < 0; up++) {
            int y = gy + up;
            if (y >= 0 && y < H && open[index(gx, y, gz)]) start = index(gx, y, gz);
        }
        if (start < 0) return null;

        int[] dist = new int[SIZE];
        int[] next = new int[SIZE];
        Arrays.fill(dist, INF);
        Arrays.fill(next, -1);

        // Dial's bucket queue: the largest step costs 17 + 8 = 25, so every pending distance lies
        // between cur and cur + 25, and 26 ring buckets never mix distances. For example, cur = 30
        // plus 25 gives bucket 55 % 26 = 3.
        final int buckets = C_DIAG3 + C_NEAR_WALL + 1;
        VexNav.IntQueue[] q = new VexNav.IntQueue[buckets];
        for (int i = 0; i < buckets; i++) q[i] = new VexNav.IntQueue();
        dist[start] = 0;
        q[0].add(start);
        int cur = 0, pending = 1;
        while (pending > 0) {
            VexNav.IntQueue b = q[cur % buckets];
            if (b.isEmpty()) { cur++; continue; }
            int u = b.poll();
            pending--;
            // A cell lowered after it was queued leaves an outdated entry, and that entry is
            // skipped here.
            if (dist[u] != cur) continue;
            int ux = cx(u), uy = cy(u), uz = cz(u);
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++)
                    for (int dx = -1; dx <= 1; dx++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        int x = ux + dx, y = uy + dy, z = uz + dz;
                        if (x < 0 || y < 0 || z < 0 || x >= W || y >= H || z >= W) continue;
                        int v = index(x, y, z);
                        if (!open[v]) continue;
                        int axes = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                        if (axes > 1) {
                            // A diagonal step needs every single-axis neighbour along its moved
                            // axes to be open, so the route does not cut past a solid corner.
                            if ((!open[index(ux + dx, uy, uz)] && dx != 0)
                                    || (!open[index(ux, uy + dy, uz)] && dy != 0)
                                    || (!open[index(ux, uy, uz + dz)] && dz != 0)) continue;
                        }
                        int step = axes == 1 ? C_STRAIGHT : axes == 2 ? C_DIAG2 : C_DIAG3;
                        if (nearWall(open, x, y, z)) step += C_NEAR_WALL;
                        int nd = cur + step;
                        if (nd >= dist[v]) continue;
                        dist[v] = nd;
                        // next points back towards the start cell, so following next from any
                        // reached cell leads to the goal.
                        next[v] = u;
                        q[nd % buckets].add(v);
                        pending++;
                    }
        }
        return new Field(level, ox, oy, oz, goal, dist, next, tick);
    }

    private static boolean nearWall(boolean[] open, int x, int y, int z) {
        // Cells on the grid edge do not count the outside as wall.
        return (x > 0 && !open[index(x - 1, y, z)]) || (x < W - 1 && !open[index(x + 1, y, z)])
                || (y > 0 && !open[index(x, y - 1, z)]) || (y < H - 1 && !open[index(x, y + 1, z)])
                || (z > 0 && !open[index(x, y, z - 1)]) || (z < W - 1 && !open[index(x, y, z + 1)]);
    }
}
