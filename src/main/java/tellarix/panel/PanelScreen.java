package tellarix.panel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.phys.Vec3;

/**
 * Touching item frames that face the same way in one plane, joined into a single panel.
 *
 * Frames running off in a different direction are a different panel, even at the same
 * spot.
 */
final class PanelScreen {

    /** The most frames in either direction. */
    static final int MAX_SIDE = 8;

    /**
     * Sixteenth of a block.
     */
    private static final double SURFACE = 0.0625;

    /**
     * The direction the frames face; the panel's front is on this side.
     */
    final ServerLevel level;
    final Direction facing;
    /**
     * Unit vector of facing, pointing out of the front toward a viewer.
     */
    final Vec3 normal;

    /** Screen axes in world space. */
    final Vec3 right, down;

    /** World position of the top-left of cell (0,0), on the screen plane. */
    final Vec3 origin;

    /**
     * Each is between 1 and MAX_SIDE; larger groups are cut to their top-left MAX_SIDE cells.
     */
    final int cols, rows;
    final MapId[] tiles; // row-major, col fastest; null where there is no frame
    /**
     * Entity ids of the frames that landed in tiles; frames cut off by the MAX_SIDE clamp are not
     * included.
     */
    final Set<Integer> frameIds = new HashSet<>();

    /** A key made of the dimension, the plane, the top-left cell and the size. */
    final String key;

    private PanelScreen(ServerLevel level, Direction facing, Vec3 origin, int cols, int rows, MapId[] tiles, String key) {
        this.level = level;
        this.facing = facing;
        this.normal = vec(facing);
        this.right = rightOf(facing);
        this.down = downOf(facing);
        this.origin = origin;
        this.cols = cols;
        this.rows = rows;
        this.tiles = tiles;
        this.key = key;
    }

    /** The middle of the panel. */
    Vec3 center() {
        // With cols 3 and rows 2 this is origin + 1.5·right + 1·down.
        return origin.add(right.scale(cols / 2.0)).add(down.scale(rows / 2.0));
    }

    private static Vec3 vec(Direction d) {
        return new Vec3(d.getStepX(), d.getStepY(), d.getStepZ());
    }

    /**
     * A horizontal facing takes its counter-clockwise neighbour. A NORTH-facing frame gets right =
     * WEST (-1,0,0), which is right for someone looking south at it.
     */
    static Vec3 rightOf(Direction d) {
        return d.getAxis().isHorizontal()
                ? vec(d.getCounterClockWise())     // horizontal, so y strips out
                : new Vec3(1, 0, 0);               // straight up or down, the screen runs east-west
    }

    /**
     * A floor panel (UP) reads with +z as down and a ceiling panel (DOWN) with -z. Both use east
     * as right.
     */
    static Vec3 downOf(Direction d) {
        return switch (d) {
            case UP -> new Vec3(0, 0, 1);
            case DOWN -> new Vec3(0, 0, -1);
            default -> new Vec3(0, -1, 0); // gravity on the screen
        };
    }

    /** Position of a block along an axis, rounded to a whole number. */
    private static int dot(BlockPos p, Vec3 v) {
        // Every axis vector here has components -1, 0 or 1, so the sum is already whole and the
        // rounding only converts it.
        return (int) Math.round(p.getX() * v.x + p.getY() * v.y + p.getZ() * v.z);
    }

    // ---- grouping -----------------------------------------------------------------------------

    /** Join the frames into panels. Only frames facing the same way in the same plane can
     *  join, and only those that touch. */
    static List<PanelScreen> group(ServerLevel level, Iterable<ItemFrame> frames) {
        // plane -> cell -> frame
        Map<String, Map<Long, ItemFrame>> planes = new HashMap<>();
        // The plane key is the facing name plus the block's coordinate along the normal. A NORTH
        // frame at z=10 gives "north@-10", so frames facing opposite ways at the same spot never
        // share a key.
        for (ItemFrame f : frames) {
            Direction d = f.getDirection();
            BlockPos bp = BlockPos.containing(f.position());
            String plane = d.getName() + "@" + dot(bp, vec(d));
            int col = dot(bp, rightOf(d));
            int row = dot(bp, downOf(d));
            // Two frames in the same cell of one plane keep only the later one.
            planes.computeIfAbsent(plane, k -> new HashMap<>()).put(cell(col, row), f);
        }

        List<PanelScreen> out = new ArrayList<>();
        for (var e : planes.entrySet()) {
            Map<Long, ItemFrame> cells = e.getValue();
            Set<Long> seen = new HashSet<>();
            for (Long start : cells.keySet()) {
                // The start cell was already reached by an earlier fill, so it belongs to a panel
                // that is already built.
                if (!seen.add(start)) {
                    continue;
                }
                // Flood fill over the four side neighbours; frames touching only at a corner
                // do not join.
                List<Long> comp = new ArrayList<>();
                ArrayDeque<Long> q = new ArrayDeque<>();
                q.add(start);
                while (!q.isEmpty()) {
                    long c = q.poll();
                    comp.add(c);
                    int cc = col(c), rr = row(c);
                    for (long n : new long[]{cell(cc + 1, rr), cell(cc - 1, rr), cell(cc, rr + 1), cell(cc, rr - 1)}) {
                        // Marking a cell seen before queueing it keeps each cell from being queued
                        // twice.
                        if (cells.containsKey(n) && seen.add(n)) {
                            q.add(n);
                        }
                    }
                }
                // Every component becomes one panel. HashMap order leaves the order of the
                // returned list unspecified.
                out.add(build(level, e.getKey(), cells, comp));
            }
        }
        return out;
    }

    private static PanelScreen build(ServerLevel level, String plane, Map<Long, ItemFrame> cells, List<Long> comp) {
        // The bounding box, clamped to MAX_SIDE a side.
        int minC = Integer.MAX_VALUE, minR = Integer.MAX_VALUE, maxC = Integer.MIN_VALUE, maxR = Integer.MIN_VALUE;
        for (long c : comp) {
            minC = Math.min(minC, col(c));
            maxC = Math.max(maxC, col(c));
            minR = Math.min(minR, row(c));
            maxR = Math.max(maxR, row(c));
        }
        // A component 10 cells wide gives cols 8 and keeps columns minC to minC+7.
        int cols = Math.min(MAX_SIDE, maxC - minC + 1);
        int rows = Math.min(MAX_SIDE, maxR - minR + 1);

        // comp always holds at least its start cell. All its frames share one direction because
        // the plane key includes it.
        ItemFrame any = cells.get(comp.get(0));
        Direction d = any.getDirection();
        Vec3 n = vec(d), r = rightOf(d), dn = downOf(d);

        // Anchor on a real frame, then step from there to the top-left corner.
        BlockPos bp0 = BlockPos.containing(any.position());
        int c0 = dot(bp0, r), r0 = dot(bp0, dn);
        // This is 7/16 of a block back against the facing from the block centre, which is 1/16 in
        // front of the block's back face.
        Vec3 centre0 = Vec3.atCenterOf(bp0).subtract(n.scale(7.0 / 16.0)); // at the art's surface
        // Step whole cells from the anchor to the top-left cell, then half a cell to its corner.
        // Anchor c0=5, r0=3 with minC=4, minR=3 gives centre0 − 1.5·right − 0.5·down.
        Vec3 origin = centre0.add(r.scale(minC - c0 - 0.5)).add(dn.scale(minR - r0 - 0.5));

        MapId[] tiles = new MapId[cols * rows];
        PanelScreen s = new PanelScreen(level, d, origin, cols, rows, tiles,
                level.dimension() + "|" + plane + "|" + minC + "," + minR + "|" + cols + "x" + rows);
        for (long c : comp) {
            int tc = col(c) - minC, tr = row(c) - minR;
            // Only the upper side needs a check, because tc and tr are never negative after
            // subtracting the minima.
            if (tc >= cols || tr >= rows) {
                continue;
            }
            ItemFrame f = cells.get(c);
            // A frame without a map leaves its tile null, which hit treats as empty, but its id
            // still goes into frameIds.
            tiles[tr * cols + tc] = f.getItem().get(DataComponents.MAP_ID);
            s.frameIds.add(f.getId());
        }
        return s;
    }

    // ---- aiming -------------------------------------------------------------------------------

    /** Where the ray from {@code eye} along {@code look} meets this panel, as
     *  {column, row, distance} in screen units. Null when it misses, meets the back, lands
     *  on an empty tile or is farther than maxDist. */
    double[] hit(Vec3 eye, Vec3 look, double maxDist) {
        double denom = look.dot(normal);
        // A negative denom means the ray runs into the front. The margin also drops rays that only
        // graze the plane.
        if (denom > -1e-4) {
            return null; // parallel to it, or showing its back
        }
        // t counts multiples of look's length, so it equals a block distance only when look has
        // unit length.
        double t = origin.subtract(eye).dot(normal) / denom;
        if (t <= 0 || t > maxDist) {
            return null;
        }
        Vec3 h = eye.add(look.scale(t)).subtract(origin);
        // Because right and down are unit vectors, sx and sy come out in cells.
        double sx = h.dot(right), sy = h.dot(down);
        if (sx < 0 || sy < 0 || sx >= cols || sy >= rows) {
            return null;
        }
        // sx and sy are non-negative here, so the cast floors them to the tile's column and row.
        if (tiles[(int) sy * cols + (int) sx] == null) {
            return null; // an empty frame does nothing
        }
        return new double[]{sx, sy, t};
    }

    // ---- cells --------------------------------------------------------------------------------

    private static long cell(int col, int row) {
        // Column in the high 32 bits and row in the low 32. The mask stops a negative row from
        // filling the high bits: cell(1, -1) is 0x00000001FFFFFFFF.
        return ((long) col << 32) | (row & 0xFFFFFFFFL);
    }

    private static int col(long c) {
        // The arithmetic shift gives back a negative column with its sign.
        return (int) (c >> 32);
    }

    private static int row(long c) {
        return (int) c;
    }
}
