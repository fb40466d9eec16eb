package tellarix.nav;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import tellarix.TellaRix;
import tellarix.util.BrainLanes;

/**
 * Caches the spots around an anchor that are worth wandering to, so a pick afterwards is just a
 * filter over a list.
 *
 * <p>The scan walks a box of cells around the anchor, keeps the standable ones that can be
 * reached from the anchor, sorts them into open and roofed spots, collects furniture to visit,
 * and thins each list to a fixed cap. The world is copied into a {@link VexNav.Snapshot} on the
 * calling thread; the scan itself runs on a background thread and only hands back immutable
 * lists.
 */
public final class WanderScan {

    /** Cells scanned above and below the anchor. */
    private static final int UP = 12;

    private static final int DOWN = 8;

    /** Larger radii are clamped to this. */
    private static final int MAX_RADIUS = 64;

    private static final int MAX_OPEN = 400;
    private static final int MAX_INDOOR = 200;
    private static final int MAX_POIS = 120;

    /** Highest cell above the feet that is checked for a roof. */
    private static final int ROOF = 6;

    public record Poi(BlockPos stand, BlockPos look, String kind) {}

    /** Open-air and roofed spots plus furniture, each thinned to a fixed cap. */
    public static final class Result {
        public final List<BlockPos> open;
        public final List<BlockPos> indoor;

        /** Furniture to visit, with the cell to stand on next to it. */
        public final List<Poi> pois;

        /**
         * Server tick at which the snapshot was taken, not when the scan finished, so age is
         * counted from the copied world.
         */
        final long builtTick;

        Result(List<BlockPos> open, List<BlockPos> indoor, List<Poi> pois, long tick) {
            this.open = open;
            this.indoor = indoor;
            this.pois = pois;
            this.builtTick = tick;
        }
    }

    private static final ExecutorService WORKER = BrainLanes.LOW_THREAD;

    private static final Map<String, Result> RESULTS = new ConcurrentHashMap<>();
    private static final Map<String, AtomicBoolean> PENDING = new ConcurrentHashMap<>();

    private WanderScan() {}

    /**
     * The scan for this anchor and radius, if it has been built. Does not wait for the scan: when
     * it is missing or older than {@value #RESCAN_TICKS} ticks, a background rebuild is started
     * and the previous {@link Result} is returned ({@code null} if there is none yet).
     */
    public static Result get(ServerLevel level, BlockPos centre, int radius) {
        // The key uses the clamped radius, so requests for 64 and 100 share one entry.
        int r = Math.min(radius, MAX_RADIUS);
        String key =
                level.dimension().identifier()
                        + "@"
                        + centre.getX()
                        + ","
                        + centre.getY()
                        + ","
                        + centre.getZ()
                        + "r"
                        + r;
        long now = level.getServer().getTickCount();
        Result res = RESULTS.get(key);
        if (res == null || now - res.builtTick > RESCAN_TICKS) {
            // One flag per key lets only one rebuild run at a time; callers arriving while it runs
            // get the stale result and start nothing.
            AtomicBoolean busy = PENDING.computeIfAbsent(key, k -> new AtomicBoolean());
            if (busy.compareAndSet(false, true)) {
                int ox = centre.getX() - r;
                int oy = centre.getY() - DOWN;
                int oz = centre.getZ() - r;
                // At the 64 cap, w = 129 and h = 21, so the snapshot and the reach array cover 129
                // * 129 * 21 = 349,461 cells.
                int w = 2 * r + 1;
                int h = UP + DOWN + 1;
                // The world is copied here, on the calling thread; the worker reads only this
                // snapshot and never touches the level.
                VexNav.Snapshot snap = VexNav.Snapshot.take(level, ox, oy, oz, w, h);
                WORKER.execute(
                        () -> {
                            try {
                                RESULTS.put(key, scan(snap, centre, r, ox, oy, oz, w, h, now));
                                // Keeps the cache near 64 entries by dropping whichever key the
                                // iterator yields first; ConcurrentHashMap keeps no insertion
                                // order, so any entry may go, including the one just stored.
                                if (RESULTS.size() > 64) {
                                    Iterator<String> it = RESULTS.keySet().iterator();
                                    it.next();
                                    it.remove();
                                }
                            } catch (Throwable t) {
                                TellaRix.LOGGER.warn("[VexNav] wander scan failed: {}", t.toString());
                            } finally {
                                // Cleared in finally so a scan that threw can be retried by the
                                // next get instead of leaving the key blocked for good.
                                busy.set(false);
                            }
                        });
            }
        }
        // This is the value read before the rebuild was queued, so the first call for a key always
        // returns null.
        return res;
    }

    private static Result scan(
            VexNav.Snapshot s, BlockPos c, int r, int ox, int oy, int oz, int w, int h, long tick) {
        List<BlockPos> open = new ArrayList<>();
        List<BlockPos> indoor = new ArrayList<>();
        List<Poi> pois = new ArrayList<>();
        // Scratch out-parameter handed to classAt; nothing in this class reads it.
        boolean[] flags = new boolean[1];

        // Only cells reachable from the anchor count. `reach` is null when the anchor column has
        // no standable cell; every cell counts then.
        boolean[] reach = reachable(s, c, ox, oy, oz, w, h);

        long r2 = (long) r * r;
        for (int x = ox; x < ox + w; x++) {
            for (int z = oz; z < oz + w; z++) {
                long dx = x - c.getX();
                long dz = z - c.getZ();
                // Keeps a disc, not the square: with r = 10, dx = 6 and dz = 8 give 100 and stay,
                // dx = 7 and dz = 8 give 113 and are dropped.
                if (dx * dx + dz * dz > r2) continue;
                // Starts one row up so the floor lies inside the box, and stops three rows short
                // of the top so the head cell and the one above it do too.
                for (int y = oy + 1; y < oy + h - 2; y++) {
                    BlockState st = s.stateAt(x, y, z);
                    if (st == null) continue;
                    // Furniture is rarely standable itself (a crafting table is not a floor), so
                    // it is matched before the standability test: stand on an adjacent reachable
                    // cell and face the thing.
                    String kind = poiKind(st);
                    if (kind != null) {
                        BlockPos stand = standNextTo(s, x, y, z, reach, ox, oy, oz, w, h);
                        // A bed spans two cells, both tagged, so one bed can yield two entries;
                        // separate pieces of furniture may also share a stand cell.
                        if (stand != null) pois.add(new Poi(stand, new BlockPos(x, y, z), kind));
                        continue;
                    }
                    if (!reached(reach, x, y, z, ox, oy, oz, w, h)) continue;
                    if (!standable(s, x, y, z, flags) || nearHazard(s, x, y, z, flags)) continue;
                    if (roofed(s, x, y, z, flags)) indoor.add(new BlockPos(x, y, z));
                    else open.add(new BlockPos(x, y, z));
                }
            }
        }
        // When there is more than the cap, keep a seeded random subset rather than the first
        // hundreds in scan order, so grounded wander spots spread across the whole grounding
        // radius instead of huddling around low x/z.
        Random rng = new Random(c.hashCode());
        // Seeding with the anchor's hash gives the same subsets on every rebuild of an unchanged
        // world; the three sample calls share one generator, so their order is part of that.
        return new Result(sample(open, MAX_OPEN, rng), sample(indoor, MAX_INDOOR, rng),
                sample(pois, MAX_POIS, rng), tick);
    }

    private static <T> List<T> sample(List<T> all, int max, Random rng) {
        if (all.size() > max) {
            // Shuffles the caller's list in place; at or below the cap the scan order is kept.
            Collections.shuffle(all, rng);
            all = all.subList(0, max);
        }
        return List.copyOf(all);
    }

    /** The kind of furniture this block is, or null if it is none. */
    private static String poiKind(BlockState st) {
        if (st.is(BlockTags.BEDS)) return "bed";
        if (st.is(Blocks.CRAFTING_TABLE)
                || st.is(Blocks.SMITHING_TABLE)
                || st.is(Blocks.CARTOGRAPHY_TABLE)
                || st.is(Blocks.FLETCHING_TABLE)
                || st.is(Blocks.LOOM)
                || st.is(Blocks.STONECUTTER)
                || st.is(Blocks.GRINDSTONE)
                || st.is(Blocks.LECTERN)
                || st.is(Blocks.ENCHANTING_TABLE)
                || st.is(BlockTags.ANVIL)
                || st.is(Blocks.BREWING_STAND)) return "workstation";
        if (st.is(Blocks.FURNACE) || st.is(Blocks.SMOKER) || st.is(Blocks.BLAST_FURNACE)) {
            return "furnace";
        }
        if (st.is(Blocks.CHEST)
                || st.is(Blocks.TRAPPED_CHEST)
                || st.is(Blocks.BARREL)
                || st.is(Blocks.ENDER_CHEST)) return "storage";
        if (st.is(Blocks.CAMPFIRE) || st.is(Blocks.SOUL_CAMPFIRE)) return "campfire";
        if (st.is(Blocks.BELL) || st.is(Blocks.JUKEBOX) || st.is(Blocks.NOTE_BLOCK)) return "fun";
        return null;
    }

    private static boolean standable(VexNav.Snapshot s, int x, int y, int z, boolean[] flags) {
        if (s.classAt(x, y, z, flags) != 0
                || s.classAt(x, y + 1, z, flags) != 0) {
            return false;
        }
        if (s.classAt(x, y - 1, z, flags) != 1) return false;
        // Furniture and low blocks (collision top below 0.9) are no floor to settle on.
        BlockState floor = s.stateAt(x, y - 1, z);
        // The shape is taken against an empty getter at the origin because the worker reads only
        // the snapshot; shapes that depend on neighbours come out in their standalone form.
        return floor != null
                && poiKind(floor) == null
                && floor.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                                .max(Direction.Axis.Y)
                        >= 0.9;
    }

    /** Whether a hazardous cell is at or beside the feet or head of this spot. */
    private static boolean nearHazard(
            VexNav.Snapshot s, int x, int y, int z, boolean[] flags) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Checks the 3 by 3 columns around the spot at feet and head height, the spot
                // itself included: 18 cells.
                for (int dy = 0; dy <= 1; dy++) {
                    byte k = s.classAt(x + dx, y + dy, z + dz, flags);
                    if (k == 5 || k == 6 || k == 3) return true;
                }
            }
        }
        return false;
    }

    private static boolean roofed(VexNav.Snapshot s, int x, int y, int z, boolean[] flags) {
        // Starts two above the feet because standable already required the head cell to be class
        // 0.
        for (int up = 2; up <= ROOF; up++) {
            byte k = s.classAt(x, y + up, z, flags);
            if (k == 1 || k == 2) return true;
        }
        return false;
    }

    /**
     * An adjacent cell, at the furniture's own height or one below, that is reachable, standable
     * and not near a hazard. Null if there is none.
     */
    private static BlockPos standNextTo(
            VexNav.Snapshot s,
            int x,
            int y,
            int z,
            boolean[] reach,
            int ox,
            int oy,
            int oz,
            int w,
            int h) {
        boolean[] flags = new boolean[1];
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        // Same height is tried before one below, then +x, -x, +z, -z; the first match wins.
        for (int dy = 0; dy >= -1; dy--) {
            for (int[] o : dirs) {
                int sx = x + o[0];
                int sy = y + dy;
                int sz = z + o[1];
                if (!reached(reach, sx, sy, sz, ox, oy, oz, w, h)) continue;
                if (!standable(s, sx, sy, sz, flags)) continue;
                if (nearHazard(s, sx, sy, sz, flags)) continue;
                return new BlockPos(sx, sy, sz);
            }
        }
        return null;
    }

    private static boolean reached(
            boolean[] reach, int x, int y, int z, int ox, int oy, int oz, int w, int h) {
        if (reach == null) return true;
        int lx = x - ox;
        int ly = y - oy;
        int lz = z - oz;
        return lx >= 0
                && lz >= 0
                && ly >= 0
                && lx < w
                && lz < w
                && ly < h
                && reach[(ly * w + lz) * w + lx];
    }

    // -- reachability: 4-way walking, one-block steps up, drops of up to three and climbing -----

    private static boolean holds(VexNav.Snapshot s, int x, int y, int z, boolean[] flags) {
        byte feet = s.classAt(x, y, z, flags);
        byte head = s.classAt(x, y + 1, z, flags);
        if (!VexNav.passable(feet) || !VexNav.passable(head)) return false;
        byte floor = s.classAt(x, y - 1, z, flags);
        // A cell holds a body when feet and head pass and it is supported either by the class of
        // the cell below or by the feet cell's own class.
        return floor == 1 || floor == 4 || feet == 3 || feet == 4;
    }

    /**
     * The cells of the scan box reachable from a cell at the anchor that holds a body, by 4-way
     * walking, one-block steps up, drops of one to three blocks and vertical moves out of
     * climbable cells. Returns {@code null} when no cell near the anchor holds a body; callers
     * then keep the unfiltered scan.
     */
    private static boolean[] reachable(
            VexNav.Snapshot s, BlockPos c, int ox, int oy, int oz, int w, int h) {
        boolean[] flags = new boolean[1];
        int seedY = Integer.MIN_VALUE;
        // Searches from two above the anchor down to four below, clamped so floor and head stay in
        // the box; the highest cell that holds a body becomes the seed.
        for (int y = Math.min(c.getY() + 2, oy + h - 2); y >= Math.max(c.getY() - 4, oy + 1); y--) {
            if (holds(s, c.getX(), y, c.getZ(), flags)) {
                seedY = y;
                break;
            }
        }
        if (seedY == Integer.MIN_VALUE) return null;

        boolean[] seen = new boolean[w * w * h];
        VexNav.IntQueue q = new VexNav.IntQueue();
        // Index layout is (ly * w + lz) * w + lx; with w = 5, lx = 1, lz = 2, ly = 3 this is 86.
        int seed = ((seedY - oy) * w + (c.getZ() - oz)) * w + (c.getX() - ox);
        seen[seed] = true;
        q.add(seed);
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!q.isEmpty()) {
            int v = q.poll();
            int lx = v % w;
            int lz = (v / w) % w;
            int ly = v / (w * w);
            int x = lx + ox;
            int y = ly + oy;
            int z = lz + oz;
            for (int[] o : dirs) {
                int nx = x + o[0];
                int nz = z + o[1];
                // Only x and z are bounded here; visit rejects out-of-range heights.
                if (nx < ox || nz < oz || nx >= ox + w || nz >= oz + w) continue;
                if (holds(s, nx, y, nz, flags)) visit(seen, q, nx, y, nz, ox, oy, oz, w, h);
                else {
                    // 1-up.
                    if (y + 2 < oy + h && holds(s, nx, y + 1, nz, flags)
                            && VexNav.passable(s.classAt(x, y + 2, z, flags))) {
                        visit(seen, q, nx, y + 1, nz, ox, oy, oz, w, h);
                    }
                    // 1-3 drop into a standable landing (with clearance from the drop-off).
                    if (VexNav.passable(s.classAt(nx, y, nz, flags))
                            && VexNav.passable(s.classAt(nx, y + 1, nz, flags))) {
                        // y - k > oy keeps the landing's floor inside the box; the break below
                        // ends the fall at the first cell that does not pass.
                        for (int k = 1; k <= 3 && y - k > oy; k++) {
                            if (!VexNav.passable(s.classAt(nx, y - k, nz, flags))) break;
                            if (holds(s, nx, y - k, nz, flags)) {
                                visit(seen, q, nx, y - k, nz, ox, oy, oz, w, h);
                                break;
                            }
                        }
                    }
                }
            }
            // Vertical moves out of a climbable cell.
            byte here = s.classAt(x, y, z, flags);
            if (here == 4 || here == 3) {
                if (y + 2 < oy + h && holds(s, x, y + 1, z, flags)) {
                    visit(seen, q, x, y + 1, z, ox, oy, oz, w, h);
                }
                if (y - 1 > oy && holds(s, x, y - 1, z, flags)) {
                    visit(seen, q, x, y - 1, z, ox, oy, oz, w, h);
                }
            }
        }
        return seen;
    }

    private static void visit(
            boolean[] seen,
            VexNav.IntQueue q,
            int x,
            int y,
            int z,
            int ox,
            int oy,
            int oz,
            int w,
            int h) {
        int ly = y - oy;
        // Rejects the bottom and top rows so the floor below and the head cell above every queued
        // cell stay inside the box.
        if (ly < 1 || ly + 1 >= h) return;
        int i = ((ly) * w + (z - oz)) * w + (x - ox);
        if (!seen[i]) {
            seen[i] = true;
            q.add(i);
        }
    }

    /** Ticks after which a cached scan is rebuilt. */
    private static final long RESCAN_TICKS = 3600L;

}
