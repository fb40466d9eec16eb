/*
 * Computes walking directions toward a goal block by building, off the server thread, a grid of
 * shortest-path costs from the goal over a copied block neighbourhood, then answering per-tick
 * queries from the cached grids. A query finds the best cached Field containing the bot, calls
 * request when that field is missing, old or aimed at a moved goal, and follows the field's next
 * links from the bot's cell. request copies chunk sections into a Snapshot on the calling thread;
 * the single worker classifies every cell, runs a bucketed Dijkstra outward from the goal and
 * publishes into the shared FIELDS list, evicting superseded and idle fields. Published fields
 * change only in lastUsedTick.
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
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import tellarix.TellaRix;
import tellarix.platform.Internals;
import tellarix.util.VexLog;

/**
 * Smart navigation — a reverse Dijkstra flow field over a cached voxel
 * snapshot of the neighbourhood of a goal, queried for the next waypoint
 * by the brain.
 *
 * Cost model:
 *  - diagonals need both side cells clear and standable (clip-free);
 *  - drops cost more the deeper they are;
 *  - drops deeper than {@link #SAFE_DROP} pay an extra surcharge;
 *  - jumps over gaps pay a flat surcharge, more for wide gaps and
 *    much more over hazards.
 *
 * Threading: field builds run on a single daemon thread; the tick loop
 * only reads finished fields.
 */
public final class VexNav {
    /** Field half-extent in blocks; the box is {@code 2*RADIUS+1} cells wide. */
    public static final int RADIUS = 40;
    /** Reach of the field in blocks. */
    public static final int REACH = 74;
    /** Half-height of the box when bot and goal are close in height. */
    private static final int LOW_HALF = 16;
    /** Half-height of the box when bot and goal are far apart in height. */
    private static final int TALL_HALF = 48;
    /** Box side length. */
    private static final int W = 2 * RADIUS + 1;
    /**
     * Cells per horizontal layer: 81 × 81 = 6561 with RADIUS 40; a cell index is (y * W + z) * W +
     * x, so dividing an index by WW yields its layer.
     */
    private static final int WW = W * W;

    /** Movement costs, cardinal-10 scale. */
    private static final int C_WALK = 10, C_DIAG = 14, C_STEP_UP = 16;
    /** Walking-off-ledge cost, plus per-block drop premium. */
    private static final int C_DROP_BASE = 10, C_DROP_PER = 3;
    /** Vertical move into water. */
    private static final int C_WATER = C_WALK + 12;
    /** Upward move on ladder / vine — comparable to a stair. */
    private static final int C_CLIMB = C_STEP_UP;
    /** Downward step on ladder / vine. */
    private static final int C_CLIMB_DOWN = 6;
    /** Slow-walk surface (cobweb) cost per block. */
    private static final int C_SLOW = C_WALK * 7;
    /** Flat surcharge for a planned jump. */
    private static final int C_JUMP = C_WALK * 3;
    /** Widest gap a jump edge may cross; a gap this wide pays {@link #C_JUMP_LONG}. */
    private static final int MAX_GAP = 3;
    /** Extra cost per gap cell when a hazard lies under the jump. */
    private static final int C_JUMP_DEADLY = C_WALK * 40;
    /** Long-jump surcharge for spanning {@code MAX_GAP} — momentum cost. */
    private static final int C_JUMP_LONG = C_WALK * 6;
    /** Extra cost when the head is under water too. */
    private static final int C_SUBMERGED = 14;
    /** Extra cost for a cell with a door or gate. */
    private static final int C_DOOR = 8;
    /** Deepest drop a single edge may take. */
    private static final int MAX_DROP = 5;
    /** Drops at or below this depth pay no hurt surcharge. */
    private static final int SAFE_DROP = 3;
    /** Per-block surcharge for drops deeper than {@link #SAFE_DROP}. */
    private static final int C_DROP_HURT = C_WALK * 3 / 2;
    /** Unreachable distance sentinel. */
    private static final int INF = Integer.MAX_VALUE;

    /** A field older than this many ticks is rebuilt on the next query. */
    private static final int MAX_AGE_TICKS = 40;
    /** Minimum ticks between rebuilds even if the goal moved. */
    private static final int MIN_REBUILD_TICKS = 6;
    /** Goal-cell distance above which we rebuild the field. */
    private static final double GOAL_MOVE = 1.5;

    /** Walkable lookahead in cells along a same-direction, same-height run. */
    private static final int LOOKAHEAD = 4;
    /** How far off the cell centre line the bot may be before a narrow passage redirects it. */
    private static final double CENTRE_SLACK = 0.18;

    /**
     * Cell classes for the entire box:
     *  - {@link #AIR} or {@link #WATER}: passable;
     *  - {@link #SOLID}: collision up to the block top;
     *  - {@link #TALL}: collision sticks above the block top (fence/wall posts);
     *  - {@link #CLIMB}: climbable — passable, vertical-traversable;
     *  - {@link #SLOW}: cobweb — passable but expensive;
     *  - {@link #HAZARD}: lava, fire, cactus, etc. — not passable; flags a
     *    deadly fall under a jump.
     */
    static final byte AIR = 0, SOLID = 1, TALL = 2, WATER = 3, CLIMB = 4, SLOW = 5, HAZARD = 6,
            /** Door or fence gate the bot can open — passable. */
            DOOR = 7;
    /** Iron door cell — becomes DOOR when a button/lever/plate
     *  is nearby in the snapshot, SOLID otherwise. */
    private static final byte IRON = 8;

    /**
     * One worker thread means builds run one at a time in submission order; the daemon flag keeps
     * it from holding the JVM open, and the lowered priority favours other threads.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VexNav");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    /** Per-block-state cache — collision flags don't change at runtime. */
    private static final Map<BlockState, Byte> CLASS = new ConcurrentHashMap<>();

    /** Single flow field for one (level, goal-cell). */
    static final class Field {
        /**
         * Compared by reference in best and publish, so a field only serves the level object it
         * was built from.
         */
        final ServerLevel level;
        /** Box origin in world coordinates (min corner). */
        final int ox, oy, oz;
        /** Goal block coordinates. */
        final BlockPos goal;
        /** Per-cell distance-to-goal, {@code INF} when unreachable. */
        final int[] dist;
        /** Per-cell next cell index on the shortest path; {@code -1} = goal or unreachable. */
        final int[] next;
        /** Per-cell class. */
        final byte[] cls;
        /** Server tick the field was requested on, used for age gating. */
        final long builtTick;
        /** Vertical extent of the box — equal to {@code cls.length / WW}. */
        final int h;
        /** Server tick of the last query — drives eviction of unused fields. */
        volatile long lastUsedTick;

        Field(ServerLevel level, int ox, int oy, int oz, BlockPos goal,
              int[] dist, int[] next, byte[] cls, long builtTick) {
            this.level = level;
            this.ox = ox; this.oy = oy; this.oz = oz;
            this.goal = goal;
            this.dist = dist; this.next = next; this.cls = cls;
            this.builtTick = builtTick;
            // Starting lastUsedTick at builtTick keeps a new field from looking idle to the
            // 200-tick eviction in publish.
            this.lastUsedTick = builtTick;
            // Height comes from the array length: 33 or 97 layers, depending on the box chosen by
            // boxOrigin.
            this.h = cls.length / WW;
        }

        /** Box index for a world cell, or {@code -1} if out of box. */
        int index(int x, int y, int z) {
            // Converts world coordinates to box-local ones; y is bounded by this field's own h,
            // while x and z always span W.
            int lx = x - ox, ly = y - oy, lz = z - oz;
            if (lx < 0 || ly < 0 || lz < 0 || lx >= W || ly >= h || lz >= W) return -1;
            return (ly * W + lz) * W + lx;
        }
    }

    /** Built fields, at most {@link #MAX_FIELDS}. */
    private static final List<Field> FIELDS = new CopyOnWriteArrayList<>();
    /** Build in progress per request key. */
    private static final Map<String, AtomicBoolean> PENDING = new ConcurrentHashMap<>();
    /** Tick of the last request per key — gates rebuild rate. */
    private static final Map<String, Long> LAST_REQUEST = new ConcurrentHashMap<>();

    /** Most fields kept at once. */
    private static final int MAX_FIELDS = 48;

    private VexNav() {}

    /**
     * Returns a corner-cut-free waypoint to walk toward, or {@code null}
     * if no field covers the bot yet or no path reaches the goal from
     * the bot's cell.
     *
     * <p>Side effect: starts an off-thread build when the cached
     * field is missing, too old, or far enough from the new goal.
     *
     * <p>The waypoint is the centre of the furthest cell along the
     * path to which the straight line from the bot is walkable at the
     * bot's current standing y.
     */
    public static Vec3 waypoint(ServerPlayer bot, Vec3 goal) {
        // Only server-side levels get fields; any other level yields no waypoint and no build
        // request.
        if (!(bot.level() instanceof ServerLevel level)) return null;
        // The server tick counter drives field age, request rate limiting and idle eviction.
        long now = level.getServer().getTickCount();
        BlockPos goalCell = BlockPos.containing(goal);
        BlockPos botCell = bot.blockPosition();
        Field f = best(level, goalCell, botCell);
        // Rebuild when no field covers the bot, when it was requested over 40 ticks ago, or when
        // the goal moved more than 1.5 blocks (squared distance above 2.25). Because best accepts
        // goals up to four blocks off, a goal that moved two blocks still steers by the old field
        // while its replacement builds.
        boolean rebuild = f == null || now - f.builtTick > MAX_AGE_TICKS
                || f.goal.distSqr(goalCell) > GOAL_MOVE * GOAL_MOVE;
        // request deduplicates by key and spaces requests at least MIN_REBUILD_TICKS apart, so
        // calling it every tick during a build starts no duplicate work.
        if (rebuild) request(level, goalCell, botCell, now);
        if (f == null) return null;
        // Marks the field as in use so publish does not evict it as idle.
        f.lastUsedTick = now;
        int cur = standIndex(f, bot);
        // No reachable cell was found at or near the bot, so the goal cannot be reached from here
        // within this field.
        if (cur < 0 || f.dist[cur] == INF) return null;
        int first = f.next[cur];
        // next is -1 only at the goal seed, so the bot already stands on the goal cell.
        if (first < 0) return null;
        // The next cell is straight above: aim at the top of an adjacent
        // solid block one level up.
        int sdx = cx(first) - cx(cur), sdz = cz(first) - cz(cur);
        // A purely upward edge comes from a climbable or water column; the loop checks the four
        // orthogonal neighbours in DX/DZ order for a SOLID block at the bot's feet level.
        if (sdx == 0 && sdz == 0 && cy(first) > cy(cur)) {
            int x = cx(cur), y = cy(cur), z = cz(cur);
            for (int d = 0; d < 4; d++) {
                int nx = x + DX[d], nz = z + DZ[d];
                // Example: a solid block toward +x gives x + 0.5 + 0.9, a point 0.4 into that
                // block's top face at y + 1, so the bot steers onto the ledge as it climbs.
                if (nx >= 0 && nz >= 0 && nx < W && nz < W
                        && f.cls[index(nx, y, nz)] == SOLID)
                    return new Vec3(f.ox + x + 0.5 + DX[d] * 0.9, f.oy + y + 1,
                            f.oz + z + 0.5 + DZ[d] * 0.9);
            }
        }
        // Narrow passage ahead: if the bot is off the centre line, aim at
        // the edge of its cell toward the next one first.
        if ((sdx == 0 || sdz == 0) && narrow(f, first, sdx, sdz)) {
            // The offset is measured across the direction of travel: moving along z compares the
            // bot's x with the cell centre, moving along x compares z. Example: centre 10.5 and
            // bot at 10.8 gives 0.3, above the 0.18 slack.
            double off = sdx == 0 ? (bot.getX() - (f.ox + cx(cur) + 0.5))
                                  : (bot.getZ() - (f.oz + cz(cur) + 0.5));
            // The target is the midpoint of the face shared by cur and the next cell, so the bot
            // lines up before entering the narrow cell.
            if (Math.abs(off) > CENTRE_SLACK)
                return new Vec3(f.ox + cx(cur) + 0.5 + Integer.signum(sdx) * 0.5, f.oy + cy(cur),
                        f.oz + cz(cur) + 0.5 + Integer.signum(sdz) * 0.5);
        }
        // Lookahead in a straight line at the same height — clamp to
        // the consecutive run, then pull the string further while the
        // raw line to the target stays walkable for the whole body.
        int c = first, run = 1;
        // Extends c along next links while each keeps the first step's direction and height, at
        // most LOOKAHEAD - 1 extra hops, so run ends between 1 and 4.
        for (int i = 1; i < LOOKAHEAD; i++) {
            int n = f.next[c];
            if (n < 0) break;
            if (cx(n) - cx(c) != sdx || cz(n) - cz(c) != sdz) break;
            if (cy(n) != cy(c)) break;
            c = n;
            run++;
        }
        // pullString keeps the run's end c unless a further cell is reachable along a straight
        // walkable line.
        c = pullString(f, bot, cur, c, run);
        // Targets the chosen cell's horizontal centre at its feet level, in world coordinates.
        return new Vec3(f.ox + cx(c) + 0.5, f.oy + cy(c), f.oz + cz(c) + 0.5);
    }

    // ---------------------------------------------------------------------
    //  Corner funnelling — short-hop waypoints for narrow joints
    // ---------------------------------------------------------------------

    /** String-pull window past the flow chain. */
    private static final int SMOOTH_CELLS = 12;
    /** Clearance sweep step (blocks). */
    private static final double SMOOTH_STEP = 0.25;
    /** Half-width of the bot's body for the clearance sweep. */
    private static final double BODY = 0.35;

    /**
     * Follows the path from {@code cur} at the same height and, past the
     * first {@code run} cells, keeps advancing while the raw line from
     * the bot to the candidate cell is clear at {@code y}. Returns the
     * furthest such cell; {@code fallback} when none past the run is clear.
     */
    private static int pullString(Field f, ServerPlayer bot, int cur, int fallback, int run) {
        // best starts at the caller's run end and c at the bot's cell; y stays fixed at the bot's
        // level, so the chain stops at the first height change.
        int best = fallback, c = cur, y = cy(cur);
        // Bot position in field-relative coordinates, matching the cell centres cx + 0.5 and cz +
        // 0.5 used below.
        double bx = bot.getX() - f.ox, bz = bot.getZ() - f.oz;
        for (int i = 1; i <= SMOOTH_CELLS; i++) {
            int n = f.next[c];
            // Stops at the goal seed, at any height change and at jump edges, which skip more than
            // one cell.
            if (n < 0 || cy(n) != y || Math.abs(cx(n) - cx(c)) > 1
                    || Math.abs(cz(n) - cz(c)) > 1) break;
            // Every cell on the chain must be plain floor; cells past the
            // run also need a clear line from the bot.
            if (!plainFloor(f.cls, cx(n), y, cz(n))) break;
            c = n;
            // The first run cells were already vetted by the caller's lookahead, so only later
            // cells need the line test and can replace fallback.
            if (i > run) {
                if (!walkLine(f.cls, bx, bz, cx(c) + 0.5, cz(c) + 0.5, y)) break;
                best = c;
            }
        }
        // The loop breaks on the first failure, so the result never lies past a blocked cell even
        // when a later line would be clear.
        return best;
    }

    /** Cell a footprint could stand on and occupy at {@code y}. */
    private static boolean plainFloor(byte[] cls, int x, int y, int z) {
        int H = cls.length / WW;
        // Cells outside the box, in the bottom layer (no floor below) or in the top layer (no head
        // cell above) never count as plain floor.
        if (x < 0 || z < 0 || x >= W || z >= W || y < 1 || y + 1 >= H) return false;
        // Stricter than standable: only AIR at feet and head over a SOLID block, so water,
        // ladders, doors, cobwebs and TALL posts all end string pulling.
        return cls[index(x, y, z)] == AIR && cls[index(x, y + 1, z)] == AIR
                && cls[index(x, y - 1, z)] == SOLID;
    }

    /** Stepped raw line walk: every cell touched by the body (padded by
     *  {@link #BODY}) at each sample must pass {@link #plainFloor} at {@code y}. */
    private static boolean walkLine(byte[] cls, double x0, double z0, double x1, double z1, int y) {
        double dx = x1 - x0, dz = z1 - z0;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Samples every quarter block: a 3-block line takes ceil(3 / 0.25) = 12 samples, the last
        // exactly on the target. A zero-length line takes none and passes.
        int steps = (int) Math.ceil(len / SMOOTH_STEP);
        for (int i = 1; i <= steps; i++) {
            // Each sample tests the square of half-width BODY around it: at px = 5.5 the cell
            // range is 5..5, at px = 5.8 it is 5..6, so straddling two cells checks both.
            double px = x0 + dx * i / steps, pz = z0 + dz * i / steps;
            // The body's full footprint must be clear, not just the cell
            // it centres on.
            for (int ix = (int) Math.floor(px - BODY); ix <= (int) Math.floor(px + BODY); ix++)
                for (int iz = (int) Math.floor(pz - BODY); iz <= (int) Math.floor(pz + BODY); iz++)
                    if (!plainFloor(cls, ix, y, iz)) return false;
        }
        return true;
    }

    /** Whether {@code cell} is narrow for a move along {@code (sdx,sdz)}:
     *  not plain floor on at least one side. */
    private static boolean narrow(Field f, int cell, int sdx, int sdz) {
        // The axis perpendicular to the move: travelling along x tests the cells at z ± 1,
        // travelling along z tests x ± 1.
        int px = sdz != 0 ? 1 : 0, pz = sdx != 0 ? 1 : 0;
        int x = cx(cell), y = cy(cell), z = cz(cell);
        // Any side that is not plain floor, whether wall, gap, water or box edge, makes the cell
        // narrow.
        return !plainFloor(f.cls, x + px, y, z + pz)
                || !plainFloor(f.cls, x - px, y, z - pz);
    }

    // ---------------------------------------------------------------------
    //  Route checks
    // ---------------------------------------------------------------------

    /**
     * True when a cached field near {@code goal} contains the bot and
     * has a reachable cell at or near the bot's position.
     */
    public static boolean onRoute(ServerPlayer bot, Vec3 goal) {
        if (!(bot.level() instanceof ServerLevel level)) return false;
        // Unlike waypoint, any field age is accepted and no build is requested; this only asks
        // whether the bot maps onto a reachable cell.
        Field f = best(level, BlockPos.containing(goal), bot.blockPosition());
        return f != null && standIndex(f, bot) >= 0;
    }

    /**
     * Distinct from {@link #onRoute}: the field exists and is fresh,
     * the bot's cell is inside the box, and no reachable cell is found
     * at or near the bot. A missing or stale field gives {@code false}.
     */
    public static boolean noRoute(ServerPlayer bot, Vec3 goal) {
        if (!(bot.level() instanceof ServerLevel level)) return false;
        BlockPos goalCell = BlockPos.containing(goal);
        Field f = best(level, goalCell, bot.blockPosition());
        // Allows twice the waypoint age limit, 80 ticks; an older field answers false rather than
        // reporting no route.
        if (f == null || level.getServer().getTickCount() - f.builtTick > MAX_AGE_TICKS * 2)
            return false;
        BlockPos p = bot.blockPosition();
        int i = f.index(p.getX(), p.getY(), p.getZ());
        if (i < 0) return false;
        // True when the bot's position maps to no cell with a finite distance in this field.
        return standIndex(f, bot) < 0;
    }

    // ---------------------------------------------------------------------
    //  Jump-span helpers — the brain reads the field's chosen jump edge
    // ---------------------------------------------------------------------

    /**
     * Looks up to six hops ahead along the field for a straight jump
     * edge. Returns {@code gap * 16 + hops before it} (see
     * {@link #jumpGap} and {@link #jumpSteps}), or 0 when there is none.
     */
    public static int nextJump(ServerPlayer bot, Vec3 goal) {
        if (!(bot.level() instanceof ServerLevel level)) return 0;
        Field f = best(level, BlockPos.containing(goal), bot.blockPosition());
        if (f == null) return 0;
        int c = standIndex(f, bot);
        // At most six links are inspected, so the hop count i stays within 0..5 and fits the low
        // four bits of the result.
        for (int i = 0; i < 6 && c >= 0; i++) {
            int n = f.next[c];
            if (n < 0) return 0;
            // Only orthogonal edges spanning two or more cells are jumps.
            int jump = Math.abs(cx(n) - cx(c)) + Math.abs(cz(n) - cz(c));
            // An orthogonal jump edge spans g + 1 cells, so jump - 1 is the gap width. Example: a
            // two-cell gap after one hop returns 2 * 16 + 1 = 33; diagonal steps also sum to 2 but
            // fail the same-row test.
            if (jump > 1 && (cx(n) == cx(c) || cz(n) == cz(c))) return (jump - 1) * 16 + i;
            c = n;
        }
        return 0;
    }

    /**
     * Decodes nextJump's result: 33 >> 4 = 2 gap cells.
     */
    public static int jumpGap(int j) { return j >> 4; }
    /**
     * Low four bits hold the hops before the jump: 33 & 0xF = 1.
     */
    public static int jumpSteps(int j) { return j & 0xF; }

    /** Field-relative cell coordinates from a cell index. */
    private static int cx(int i) { return i % W; }
    /**
     * Inverse of the index layout; example: 2 * 6561 + 3 * 81 + 4 = 13369 gives cx 4, cz 3, cy 2.
     */
    private static int cz(int i) { return (i / W) % W; }
    private static int cy(int i) { return i / WW; }

    /**
     * Reachable cell the bot stands in: probes down from half a block
     * above its feet at its centre, then at its four footprint corners,
     * then any reachable cell in the 3×3 around it at that height.
     */
    private static int standIndex(Field f, ServerPlayer bot) {
        // Probing from half a block above the feet maps feet resting just below a block boundary
        // to the cell above; each probe then walks down up to four cells.
        double fy = bot.getY() + 0.5;
        int i = standIndex(f, BlockPos.containing(bot.getX(), fy, bot.getZ()));
        if (i >= 0) return i;
        for (int c = 0; c < 4; c++) {
            // Corners at ±0.29 from the centre catch a bot whose centre overhangs an edge while
            // its footprint still rests on a neighbouring cell; bit 0 of c picks the x sign, bit 1
            // the z sign.
            BlockPos p = BlockPos.containing(
                    bot.getX() + ((c & 1) == 0 ? -0.29 : 0.29), fy,
                    bot.getZ() + ((c & 2) == 0 ? -0.29 : 0.29));
            i = standIndex(f, p);
            if (i >= 0) return i;
        }
        // Last resort: any reachable cell at exactly the probe height in the surrounding 3×3,
        // scanned from the -x, -z corner, so the first hit in scan order wins rather than the
        // nearest.
        BlockPos b = BlockPos.containing(bot.getX(), fy, bot.getZ());
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                int j = f.index(b.getX() + dx, b.getY(), b.getZ() + dz);
                if (j >= 0 && f.dist[j] != INF) return j;
            }
        return -1;
    }

    private static int standIndex(Field f, BlockPos p) {
        // Returns the first cell with a finite distance from the given one down to four below,
        // which covers a bot falling or standing above its path cell.
        for (int d = 0; d <= 4; d++) {
            int i = f.index(p.getX(), p.getY() - d, p.getZ());
            if (i >= 0 && f.dist[i] != INF) return i;
        }
        return -1;
    }

    /**
     * Picks the field containing the bot whose goal cell is closest to
     * {@code goal}, within four blocks, preferring the most recent one
     * when several tie. Returns {@code null} when there is none.
     */
    private static Field best(ServerLevel level, BlockPos goal, BlockPos bot) {
        // bestD is a squared distance, so 16 admits only goals within four blocks of the requested
        // one.
        Field best = null; double bestD = 16.0;
        for (Field f : FIELDS) {
            if (f.level != level) continue;
            // The bot's cell must lie inside the box; fields covering other areas are skipped even
            // for the same goal.
            if (f.index(bot.getX(), bot.getY(), bot.getZ()) < 0) continue;
            double d = f.goal.distSqr(goal);
            if (d > bestD) continue;
            // A strictly closer goal always wins; at equal distance a later builtTick replaces the
            // current choice.
            if (best == null || d < bestD || f.builtTick > best.builtTick) { best = f; bestD = d; }
        }
        return best;
    }

    /**
     * Field box origin and height for a (goal, bot) pair: centred on the
     * goal on each horizontal axis when the bot is close enough, on the
     * midpoint otherwise; a taller box when the height difference is
     * large, centred on the midpoint when the goal-centred one would not
     * fit both.
     */
    private static int[] boxOrigin(BlockPos goal, BlockPos from) {
        // Within 36 blocks the box is goal-centred and the bot sits at least four cells inside the
        // 40-cell radius; farther out it centres on the midpoint. Example: goal x 100, bot x 150
        // gives ox 125 - 40 = 85, covering 85..165.
        int ox = Math.abs(from.getX() - goal.getX()) <= 36
            ? goal.getX() - RADIUS
            : (goal.getX() + from.getX()) / 2 - RADIUS;
        int oz = Math.abs(from.getZ() - goal.getZ()) <= 36
            ? goal.getZ() - RADIUS
            : (goal.getZ() + from.getZ()) / 2 - RADIUS;
        int dy = Math.abs(from.getY() - goal.getY());
        // Height differences up to 12 get a 33-cell box, larger ones a 97-cell box.
        int half = dy <= 12 ? LOW_HALF : TALL_HALF;
        // Vertically goal-centred while dy leaves four cells of margin, dy at most 12 or 44 for
        // the two heights, midpoint-centred beyond; example: dy 60 centres the tall box between
        // bot and goal.
        int oy = dy <= half - 4
            ? goal.getY() - half
            : (goal.getY() + from.getY()) / 2 - half;
        // Origin x, y, z and box height, used by request for the key, the snapshot bounds and the
        // build.
        return new int[]{ox, oy, oz, 2 * half + 1};
    }

    /** Build a field asynchronously for a (level, goal, bot) triple, deduped. */
    private static void request(ServerLevel level, BlockPos goal, BlockPos from, long now) {
        int[] o = boxOrigin(goal, from);
        // The key coarsens the goal to 2-block steps and the origin to 8-block steps, plus box
        // height, so nearby goals in the same box share one rate limit and one in-flight build.
        String key = level.dimension().identifier() + "@"
                + (goal.getX() >> 1) + "," + (goal.getY() >> 1) + "," + (goal.getZ() >> 1)
                + "/" + (o[0] >> 3) + "," + (o[1] >> 3) + "," + (o[2] >> 3) + "h" + o[3];
        Long last = LAST_REQUEST.get(key);
        if (last != null && now - last < MIN_REBUILD_TICKS) return;
        AtomicBoolean busy = PENDING.computeIfAbsent(key, k -> new AtomicBoolean());
        // compareAndSet claims the key; if a build for it is already running, this request is
        // dropped, not queued.
        if (!busy.compareAndSet(false, true)) return;
        // Recorded only after the claim, so a request rejected as busy does not push back the next
        // allowed time.
        LAST_REQUEST.put(key, now);
        // The snapshot is copied on the calling thread before handoff, so the worker reads copied
        // section data instead of the live level.
        Snapshot snap = Snapshot.take(level, o[0], o[1], o[2], W, o[3]);
        final int boxH = o[3];
        // busy is captured so the finally block releases exactly this key's flag.
        WORKER.execute(() -> {
            try {
                long t0 = System.nanoTime();
                // now, the request tick, becomes builtTick, so field age counts from the request
                // rather than from completion.
                Field f = build(level, snap, goal, now, boxH);
                if (f != null) publish(f, now);
                VexLog.detail(TellaRix.LOGGER, "[VexNav] field for {} built in {} ms off-thread",
                        goal.toShortString(), (System.nanoTime() - t0) / 1_000_000);
            } catch (Throwable t) {
                // Throwable also catches Errors, so a failed build is logged and the worker keeps
                // serving later requests.
                TellaRix.LOGGER.warn("[VexNav] field build failed: {}", t.toString());
            } finally {
                // Releases the key on success, failure or a null build, so a later request can
                // retry.
                busy.set(false);
            }
        });
    }

    /** Install a freshly-built field, evicting superseded and unused ones. */
    private static void publish(Field f, long now) {
        // Added before pruning so the scan below can compare against the new field and skip it by
        // identity.
        FIELDS.add(f);
        // Drop older fields for the same goal cell in the same level, and
        // any field not queried for 200 ticks.
        List<Field> drop = new ArrayList<>();
        // Superseded means same level, goal within one block (squared distance at most 1) and
        // builtTick no later than f's; idle means unqueried for over 200 ticks, in any level.
        for (Field o : FIELDS) if (o != f
                && ((o.level == f.level && o.goal.distSqr(f.goal) <= 1 && o.builtTick <= f.builtTick)
                || now - o.lastUsedTick > 200)) drop.add(o);
        // The size cap then drops the earliest-added fields first.
        FIELDS.removeAll(drop);
        while (FIELDS.size() > MAX_FIELDS) FIELDS.remove(0);
    }

    /** Drop every cached field. */
    public static void clear() { FIELDS.clear(); PENDING.clear(); LAST_REQUEST.clear(); }

    // ---------------------------------------------------------------------
    //  Snapshot — capture the local cuboid as a section grid.
    // ---------------------------------------------------------------------

    /**
     * A {@code w × h × w} cuboid copied out of the level's
     * {@link PalettedContainer}s on the calling thread, so the worker
     * reads its own copies. Whole section containers are copied per
     * touched section and queries are answered by section index.
     */
    static final class Snapshot {
        final int ox, oy, oz;
        /**
         * minSecY is the lowest captured section Y; secsX, secsY, secsZ are the grid dimensions in
         * sections.
         */
        final int minSecY, secsX, secsY, secsZ;
        /** Section X of the cuboid's first block. */
        final int scx;
        /** Section Z of the cuboid's first block. */
        final int scz;
        /** {@code [sx][sy][sz]} section containers or null for unloaded/empty. */
        final PalettedContainer<BlockState>[][][] secs;
        @SuppressWarnings("unchecked")
        private Snapshot(int ox, int oy, int oz, int scx, int minSecY, int scz, int sx, int sy, int sz) {
            this.ox = ox; this.oy = oy; this.oz = oz;
            this.scx = scx; this.minSecY = minSecY; this.scz = scz;
            this.secsX = sx; this.secsY = sy; this.secsZ = sz;
            // Java cannot create generic arrays directly, so a raw array is cast; unfilled slots
            // stay null and read as air.
            this.secs = (PalettedContainer<BlockState>[][][]) new PalettedContainer[sx][sy][sz];
        }

        static Snapshot take(ServerLevel level, int ox, int oy, int oz, int w, int h) {
            // Chunk column range covering the w-wide box; arithmetic shifts floor negatives
            // correctly, e.g. -1 >> 4 = -1.
            int cx0 = ox >> 4, cx1 = (ox + w - 1) >> 4;
            int cz0 = oz >> 4, cz1 = (oz + w - 1) >> 4;
            // One extra block below and above the box is covered so the floor under the bottom
            // layer is captured; both ends are clamped to the level's section range.
            int sy0 = Math.max(level.getMinSectionY(), (oy - 1) >> 4);
            int sy1 = Math.min(level.getMaxSectionY(), (oy + h + 1) >> 4);
            // secsY is clamped at zero when the box lies wholly outside the level height, leaving
            // an empty vertical grid.
            Snapshot s = new Snapshot(ox, oy, oz, cx0, sy0, cz0,
                    cx1 - cx0 + 1, Math.max(0, sy1 - sy0 + 1), cz1 - cz0 + 1);
            Internals in = Internals.get();
            for (int cx = cx0; cx <= cx1; cx++)
                for (int cz = cz0; cz <= cz1; cz++) {
                    // Only chunks that are fully loaded right now are
                    // captured; the rest read as air.
                    LevelChunk chunk = in.fullChunkNow(level, cx, cz);
                    // Chunks not fully loaded leave their slots null.
                    if (chunk == null) continue;
                    LevelChunkSection[] arr = chunk.getSections();
                    for (int sy = sy0; sy <= sy1; sy++) {
                        // Converts an absolute section Y into the chunk's array index;
                        // out-of-range indices are skipped.
                        int idx = level.getSectionIndexFromSectionY(sy);
                        if (idx < 0 || idx >= arr.length) continue;
                        LevelChunkSection sec = arr[idx];
                        // All-air sections stay null and read as air, saving the copy.
                        if (sec == null || sec.hasOnlyAir()) continue;
                        // Copies the 16×16×16 palette container so later level changes do not
                        // reach the build.
                        s.secs[cx - cx0][sy - sy0][cz - cz0] = sec.getStates().copy();
                    }
                }
            return s;
        }

        /** Block state at a world cell, or {@code null} outside the captured
         *  bounds. Missing sections read as air. */
        BlockState stateAt(int x, int y, int z) {
            // Section coordinates relative to the grid; x & 15 below gives the in-section offset,
            // negatives included.
            int sx = (x >> 4) - scx, sy = (y >> 4) - minSecY, sz = (z >> 4) - scz;
            if (sx < 0 || sz < 0 || sx >= secsX || sz >= secsZ || sy < 0 || sy >= secsY)
                return null;
            PalettedContainer<BlockState> c = secs[sx][sy][sz];
            return c == null ? Blocks.AIR.defaultBlockState() : c.get(x & 15, y & 15, z & 15);
        }

        /** Cell class at a world cell: SOLID outside the captured columns,
         *  AIR above or below the captured sections or in a missing one. */
        byte classAt(int x, int y, int z, boolean[] loaded) {
            int sx = (x >> 4) - scx, sy = (y >> 4) - minSecY, sz = (z >> 4) - scz;
            // Columns outside the captured chunk range read as SOLID, walling off the edges.
            if (sx < 0 || sz < 0 || sx >= secsX || sz >= secsZ) return SOLID;
            // Outside the captured vertical range, and in null sections, cells read as AIR.
            if (sy < 0 || sy >= secsY) return AIR;
            PalettedContainer<BlockState> c = secs[sx][sy][sz];
            if (c == null) return AIR;
            return classify(c.get(x & 15, y & 15, z & 15));
        }
    }

    /** Cell class of a block state, cached per state. */
    static byte classify(BlockState s) {
        // A race between threads at most classifies a state twice, with the same result.
        Byte cached = CLASS.get(s);
        if (cached != null) return cached;
        byte c;
        // Hazards are tested first, so lava never reaches the water test below; cobweb precedes
        // the collision-shape test as well.
        if (s.isAir()) c = AIR;
        else if (s.is(Blocks.LAVA) || s.is(Blocks.FIRE) || s.is(Blocks.SOUL_FIRE)
                || s.is(Blocks.MAGMA_BLOCK) || s.is(Blocks.CACTUS) || s.is(Blocks.WITHER_ROSE)
                || s.is(Blocks.CAMPFIRE) || s.is(Blocks.SOUL_CAMPFIRE)
                || s.is(Blocks.SWEET_BERRY_BUSH) || s.is(Blocks.POWDER_SNOW)
                || s.is(BlockTags.RAILS)) c = HAZARD;
        else if (s.is(Blocks.COBWEB)) c = SLOW;
        // Doors and gates are checked before climbables.
        else if (s.getBlock() instanceof DoorBlock d && d.type().canOpenByHand()
                || s.getBlock() instanceof FenceGateBlock) c = DOOR;
        else if (s.getBlock() instanceof DoorBlock) c = IRON;
        else if (s.is(BlockTags.CLIMBABLE)) c = CLIMB;
        else if (!s.getFluidState().isEmpty()
                && s.getFluidState().is(FluidTags.WATER)
                && s.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty()) c = WATER;
        else {
            // Water counts only without collision, so a waterlogged block with a shape is judged
            // here by that shape; an empty getter at the origin makes the class depend on the
            // state alone, which is what makes per-state caching valid.
            VoxelShape shape = s.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            // Shapes topping out above 1.0, such as a 1.5-high fence post, become TALL, which is
            // neither passable nor accepted as floor.
            if (shape.isEmpty()) c = AIR;
            else c = shape.max(Direction.Axis.Y) > 1.0 ? TALL : SOLID;
        }
        CLASS.put(s, c);
        return c;
    }

    /** True when a button or lever sits within two blocks of an iron door
     *  in the snapshot, or a pressure plate directly beside it at its
     *  level or one below. */
    private static boolean ironOpens(Snapshot s, int x, int y, int z) {
        // Scans a 5×5×5 cube centred on the door; cells outside the snapshot return null and are
        // skipped.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = -2; dy <= 2; dy++) {
            BlockState st = s.stateAt(x + dx, y + dy, z + dz);
            if (st == null) continue;
            Block b = st.getBlock();
            if (b instanceof ButtonBlock
                    || b instanceof LeverBlock) return true;
            // Plates count only when horizontally adjacent on one axis, at the door's level or one
            // below: dx 1, dz 0, dy -1 qualifies; dx 1, dz 1 does not.
            if (b instanceof BasePressurePlateBlock
                    && Math.abs(dx) + Math.abs(dz) == 1 && dy <= 0 && dy >= -1) return true;
        }
        return false;
    }

    /** Cell can hold a body. */
    static boolean passable(byte c) {
        // SOLID, TALL, HAZARD and IRON block a body; build resolves every IRON cell before any
        // search reads this.
        return c == AIR || c == WATER || c == CLIMB || c == SLOW || c == DOOR;
    }

    // ---------------------------------------------------------------------
    //  Build — Dijkstra from the goal outward.
    // ---------------------------------------------------------------------

    private static Field build(ServerLevel level, Snapshot s, BlockPos goal, long tick, int H) {
        final int SIZE = WW * H;
        byte[] cls = new byte[SIZE];
        boolean[] dummy = new boolean[1];
        // Classify every cell from the raw snapshot.
        for (int ly = 0; ly < H; ly++)
            for (int lz = 0; lz < W; lz++)
                for (int lx = 0; lx < W; lx++)
                    cls[(ly * W + lz) * W + lx] = s.classAt(s.ox + lx, s.oy + ly, s.oz + lz, dummy);

        // Resolve iron doors by trigger presence — open (passable) if a
        // button/lever/plate sits nearby in the snapshot, a wall (SOLID)
        // otherwise.
        for (int i = 0; i < SIZE; i++) {
            if (cls[i] != IRON) continue;
            // Runs after the full classification pass, so ironOpens sees the complete snapshot and
            // no IRON remains when the search starts.
            cls[i] = ironOpens(s, s.ox + cx(i), s.oy + cy(i), s.oz + cz(i)) ? DOOR : SOLID;
        }

        final int[] dist = new int[SIZE];
        final int[] next = new int[SIZE];
        // INF and -1 stay on every cell the search never reaches, which is how queries detect
        // unreachable cells.
        Arrays.fill(dist, INF); Arrays.fill(next, -1);

        // Goal-cell seed: the first standable cell in the goal's column,
        // up to four blocks below the goal.
        final int gx = goal.getX() - s.ox, gz = goal.getZ() - s.oz;
        // A goal column outside the box yields no field, so nothing is published and cached fields
        // keep serving.
        if (gx < 0 || gz < 0 || gx >= W || gz >= W) return null;
        int gy = -1;
        // Takes the goal's own height or up to four below, first standable wins; no standable cell
        // means no field.
        for (int d = 0; d <= 4; d++) {
            int y = goal.getY() - s.oy - d;
            if (y < 1 || y + 1 >= H) continue;
            if (standable(cls, gx, y, gz)) { gy = y; break; }
        }
        if (gy < 0) return null;

        // Bucketed Dial's: rolling array of FIFOs indexed by (dist modulo
        // BUCKETS).
        final int BUCKETS = 2048;
        // 2048 buckets exceed the costliest single edge, a three-cell jump over a hazard at 30 +
        // 60 + 1200 + 40 = 1330, so a queued distance never wraps onto the bucket being drained.
        IntQueue[] q = new IntQueue[BUCKETS];
        for (int i = 0; i < BUCKETS; i++) q[i] = new IntQueue();
        int start = index(gx, gy, gz); dist[start] = 0; q[0].add(start);
        // live counts queued entries, stale duplicates included; the loop ends once all buckets
        // are empty.
        int curD = 0, live = 1;
        while (live > 0) {
            IntQueue b = q[curD % BUCKETS];
            // curD only grows, matching Dial's monotone processing order.
            if (b.isEmpty()) { curD++; continue; }
            int v = b.poll(); live--;
            // Stale entry queued before a later improvement.
            if (dist[v] != curD) continue;
            int vx = v % W, vy = v / WW, vz = (v / W) % W;
            // Edges are relaxed in reverse: u is the cell the bot would
            // move from to reach v.
            for (int dir = 0; dir < 8; dir++) {
                // u is v's neighbour; the first four DX/DZ entries are orthogonal, the last four
                // diagonal.
                int dx = DX[dir], dz = DZ[dir];
                boolean diag = dx != 0 && dz != 0;
                int ux = vx + dx, uz = vz + dz;
                if (ux < 0 || uz < 0 || ux >= W || uz >= W) continue;
                // Diagonals need both side cells clear and standable at
                // vy's height so the bot doesn't clip a corner.
                if (diag && (!bodyClear(cls, vx, vy, uz) || !bodyClear(cls, ux, vy, vz)
                        || !standable(cls, vx, vy, uz) || !standable(cls, ux, vy, vz))) continue;
                // Example level costs: entering water at the feet costs 10 + 12 = 22, fully
                // submerged 10 + 26 = 36, a door cell 18.
                int base = diag ? C_DIAG : C_WALK;
                // Level move: u beside v at the same height.
                if (standable(cls, ux, vy, uz))
                    live += relax(dist, next, q, v, index(ux, vy, uz),
                            curD + base + cellCost(cls, ux, vy, uz));
                // Orthogonal step up from u one block below v, with room
                // above u's head for the jump.
                if (!diag && vy - 1 >= 1 && standable(cls, ux, vy - 1, uz) && vy + 1 < H
                        && passable(cls[index(ux, vy + 1, uz)]))
                    live += relax(dist, next, q, v, index(ux, vy - 1, uz), curD + C_STEP_UP);
                // Drop: from u, k blocks above v, down the open column
                // over v; priced by depth, heavier past SAFE_DROP.
                for (int k = 1; k <= 5; k++) {
                    // The column over v must stay open at uy and uy + 1 for the body to fall
                    // through it.
                    int uy = vy + k;
                    if (uy + 1 >= H || !passable(cls[index(vx, uy, vz)])
                            || !passable(cls[index(vx, uy + 1, vz)])) break;
                    // The first standable launch height wins and the loop stops, so each direction
                    // gives at most one drop edge, the shallowest; k = 1 acts as a step down.
                    if (standable(cls, ux, uy, uz)) {
                        // Orthogonal examples: k = 1 costs 10 + 10 + 3 = 23, k = 3 costs 29, k = 5
                        // costs 10 + 10 + 15 + 2 × 15 = 65, the last two blocks paying the hurt
                        // surcharge.
                        live += relax(dist, next, q, v, index(ux, uy, uz),
                                curD + base + C_DROP_BASE + C_DROP_PER * k + C_DROP_HURT * Math.max(0, k - 3));
                        break;
                    }
                }
                // Straight jump across a gap of g cells between u and v;
                // u may sit one lower only over a one-cell gap.
                if (!diag) for (int g = 1; g <= MAX_GAP; g++) {
                    // (jx, jz) is the launch cell u, g + 1 cells from v; leaving the box ends
                    // wider gaps too.
                    int jx = vx + dx * (g + 1), jz = vz + dz * (g + 1);
                    if (jx < 0 || jz < 0 || jx >= W || jz >= W) break;
                    for (int rise = -1; rise <= 1; rise++) {
                        int uy = vy + rise;
                        // rise -1 puts u one below v, allowed only for a one-cell gap; u and v
                        // both need cells up to two above their feet inside the box.
                        if ((rise < 0 && g > 1) || uy < 1 || uy + 2 >= H || vy + 2 >= H
                                || !standable(cls, jx, uy, jz)) continue;
                        // Gap cells are tested at the higher of the two feet levels, the height
                        // the body crosses at.
                        int cst = jumpCost(cls, vx, vy, vz, dx, dz, g, Math.max(uy, vy));
                        // Adds walking cost for the g + 1 cells covered: a one-cell gap costs 30 +
                        // 20 = 50, a three-cell gap 30 + 60 + 40 = 130.
                        if (cst >= 0) live += relax(dist, next, q, v, index(jx, uy, jz),
                                curD + cst + C_WALK * (g + 1));
                    }
                }
            }
            // Vertical edges: climbable or water cells allow moving
            // straight up or down the column.
            for (int dy = -1; dy <= 1; dy += 2) {
                // u is directly above (dy = 1) or below (dy = -1) v and needs its head cell inside
                // the box.
                int uy = vy + dy;
                if (uy < 1 || uy + 1 >= H) continue;
                byte here = cls[v], there = cls[index(vx, uy, vz)];
                // Either end being climbable or water creates the link, so the cell just above or
                // below such a column connects to it as well.
                boolean vertical = here == CLIMB || there == CLIMB || here == WATER || there == WATER;
                // Entering a water cell costs 22 either way; otherwise moving down from above
                // costs 6 and climbing up 16.
                if (vertical && passable(there) && passable(cls[index(vx, uy + 1, vz)]))
                    live += relax(dist, next, q, v, index(vx, uy, vz),
                            curD + (there == WATER ? C_WATER : dy > 0 ? C_CLIMB_DOWN : C_CLIMB));
            }
        }
        // immutable() keeps the stored goal from changing if the caller passed a mutable position.
        return new Field(level, s.ox, s.oy, s.oz, goal.immutable(), dist, next, cls, tick);
    }

    /**
     * Orthogonal directions first, diagonals last; the search and waypoint's d < 4 loop rely on
     * this order.
     */
    private static final int[] DX = {1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] DZ = {0, 0, 1, -1, 1, -1, 1, -1};

    /**
     * Local-coordinate index with no bounds check; callers keep x and z within 0..W-1 and y within
     * the box.
     */
    private static int index(int x, int y, int z) { return (y * W + z) * W + x; }

    /** Two passable cells at (x,y,z) with something the bot can stand on. */
    private static boolean standable(byte[] cls, int x, int y, int z) {
        int H = cls.length / WW;
        // The bottom layer has no floor cell below it and the top layer no head cell above it, so
        // neither can be stood in.
        if (y < 1 || y + 1 >= H) return false;
        byte feet = cls[index(x, y, z)], head = cls[index(x, y + 1, z)], floor = cls[index(x, y - 1, z)];
        if (!passable(feet) || !passable(head)) return false;
        // Standing on solid, in water (swim level), or on a climbable
        // column (the bot can rest there).
        return floor == SOLID || feet == WATER || feet == CLIMB || floor == CLIMB;
    }

    /**
     * Cost of a straight jump from v across {@code g} gap cells at height
     * {@code y}, or {@code -1} if it can't happen. A jump is possible when:
     *  - the launch column is passable at vy+2 (head clearance);
     *  - each gap cell is clear for a body at y and y+1, passable at y+2,
     *    and not itself standable.
     * Gaps of {@link #MAX_GAP} pay {@link #C_JUMP_LONG}; a hazard under
     * the jump adds {@link #C_JUMP_DEADLY} per gap cell.
     */
    private static int jumpCost(byte[] cls, int vx, int vy, int vz, int dx, int dz, int g, int y) {
        // Launch column — the bot doesn't bonk its head on the roof.
        if (!passable(cls[index(vx, vy + 2, vz)])) return -1;
        // Set when any gap cell has a hazard as the first non-air cell within six blocks below it.
        boolean deadly = false;
        for (int k = 1; k <= g; k++) {
            int x = vx + dx * k, z = vz + dz * k;
            // Gap cell: feet at y, head at y+1, no top-blocker at y+2.
            if (!bodyClear(cls, x, y, z) || !passable(cls[index(x, y + 2, z)])) return -1;
            // A standable gap cell means the bot could walk across, so this is not a jump edge.
            if (standable(cls, x, y, z)) return -1;
            // Look up to six blocks down for the first non-air cell;
            // a hazard there marks the jump as deadly.
            for (int d = 1; d <= 6 && y - d >= 0; d++) {
                // Scanning stops at the first non-AIR cell, so water or ground above lava hides
                // it; running out of cells counts as not deadly.
                byte below = cls[index(x, y - d, z)];
                if (below == HAZARD) deadly = true;
                if (below != AIR) break;
            }
        }
        // Example: a three-cell gap over a hazard returns 30 + 60 + 400 × 3 = 1290.
        return C_JUMP
                + (g >= MAX_GAP ? C_JUMP_LONG : 0)
                + (deadly ? C_JUMP_DEADLY * g : 0);
    }

    /** Bot body clear at (x,y,z) — feet and head passable, feet not in cobweb. */
    private static boolean bodyClear(byte[] cls, int x, int y, int z) {
        int H = cls.length / WW;
        // Unlike standable, layer 0 is allowed since no floor is needed; the top layer lacks a
        // head cell.
        if (y < 0 || y + 1 >= H) return false;
        // Cobweb is passable but rejected at foot level, so jumps and diagonal corners never pass
        // through webs at the feet.
        return passable(cls[index(x, y, z)]) && passable(cls[index(x, y + 1, z)])
                && cls[index(x, y, z)] != SLOW;
    }

    /** Extra cost of occupying a cell on a level move: cobweb, water
     *  (more when the head is under too) and doors. */
    private static int cellCost(byte[] cls, int x, int y, int z) {
        byte feet = cls[index(x, y, z)], head = cls[index(x, y + 1, z)];
        // 70, 12, 14 and 8 equal C_SLOW, C_WATER - C_WALK, C_SUBMERGED and C_DOOR; a cobweb at
        // either height outranks water and doors.
        if (feet == SLOW || head == SLOW) return 70;
        if (feet == WATER) return 12 + (head == WATER ? 14 : 0);
        if (feet == DOOR || head == DOOR) return 8;
        return 0;
    }

    /** Updates a single Dijkstra edge; returns 1 when {@code u} improved
     *  (so the driver can add to {@code live}). */
    private static int relax(int[] dist, int[] next, IntQueue[] q, int from, int u, int nd) {
        // Only strict improvements count; on equal cost the first-found link stays, so ties
        // resolve by processing order.
        if (nd >= dist[u]) return 0;
        // next points u at v, the cell it was reached from, so following next from any cell walks
        // toward the goal; the entry lands in bucket nd mod 2048.
        dist[u] = nd; next[u] = from; q[nd % q.length].add(u); return 1;
    }

    /** Tiny non-boxing int FIFO. */
    static final class IntQueue {
        int[] a = new int[64]; int head, tail;
        boolean isEmpty() { return head == tail; }
        void add(int v) {
            // When the end is reached, polled space is reclaimed by shifting left if any exists,
            // otherwise capacity doubles; example: head 10, tail 64 compacts to 0..54.
            if (tail == a.length) {
                if (head > 0) {
                    System.arraycopy(a, head, a, 0, tail - head);
                    tail -= head; head = 0;
                } else a = Arrays.copyOf(a, a.length * 2);
            }
            a[tail++] = v;
        }
        /**
         * No emptiness check: callers must test isEmpty first.
         */
        int poll() {
            int v = a[head++];
            // Resetting once drained lets later adds reuse the front without compaction.
            if (head == tail) { head = 0; tail = 0; }
            return v;
        }
    }
}
