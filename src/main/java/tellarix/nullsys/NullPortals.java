/*
 * Builds and removes obsidian-framed nether portals in a server level, plans where groups of them
 * stand and when they open, and launches TNT minecarts out of them. There are three placement
 * planners: cluster scatters frames around a centre, ring lays them in a square loop on the
 * ground, and tntBattery sets them in rows raised behind the centre. Each planner returns Slot
 * values, whose base, axis and side feed buildPortal, mouth and launchCart alike. The timing
 * helpers only return tick offsets, speeds and counts for a caller to schedule. ground and its
 * probes pick a standable height so that grounded frames rest on solid blocks.
 */
package tellarix.nullsys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.vehicle.minecart.MinecartTNT;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import tellarix.compat.McCompat;

public final class NullPortals {

    /**
     * The frame is 4 wide and 5 tall including its obsidian border, which leaves a 2 by 3 interior
     * of portal blocks.
     */
    public static final int FRAME_W = 4;
    public static final int FRAME_H = 5;

    /**
     * Raised cluster portals are placed at fractions of a rise height scaled by this factor; each
     * portal gets up to CLUSTER_TRIES random spots; ring frames start every 5 blocks, leaving one
     * block between 4-wide frames.
     */
    private static final double CLUSTER_HEIGHT_SCALE = 0.52;
    private static final int CLUSTER_TRIES = 120;
    private static final int RING_STRIDE = 5;

    /**
     * Ring portals open at 1.3 per tick, so for example index 13 opens at tick 10 (13 / 1.3).
     */
    private static final double RING_PORTALS_PER_TICK = 1.3;

    /**
     * The battery sits 24 blocks above the centre and 14 blocks back against its facing, with up
     * to 8 frames per row spaced 7 blocks apart sideways.
     */
    private static final int TNT_RING_HEIGHT = 24;
    private static final int TNT_BACK = 14;
    private static final int TNT_PER_ROW = 8;
    private static final int TNT_LANE = 7;

    private static final int CART_GAP_MIN = 12;
    private static final int CART_GAP_MAX = 20;
    private static final double CART_SPEED_MIN = 0.15;
    private static final double CART_SPEED_MAX = 0.40;
    private static final double CART_LIFT_MIN = 0.10;
    private static final double CART_LIFT_MAX = 0.25;
    private static final double CART_FAN_DEGREES = 12.0;

    /**
     * ground looks at most this many blocks up and down from the starting height.
     */
    private static final int GROUND_SEARCH = 6;

    private NullPortals() {
    }

    public enum Shape {
        CLUSTER, SQUARE, TNTMINECART;

        public static List<String> names() {
            List<String> out = new ArrayList<>();
            for (Shape s : values()) out.add(s.name().toLowerCase(Locale.ROOT));
            return out;
        }

        /**
         * Trims whitespace and matches case-insensitively; null or an unknown name returns null,
         * so callers must check.
         */
        public static Shape parse(String raw) {
            if (raw == null) return null;
            for (Shape s : values()) {
                if (s.name().equalsIgnoreCase(raw.strip())) return s;
            }
            return null;
        }
    }

    /**
     * base is the lowest corner of the frame and axis is the direction its width runs along. side
     * is +1 or -1 and picks which face of the plane mouth uses, and launchCart falls back to it
     * along x.
     */
    public record Slot(BlockPos base, Direction.Axis axis, int side) {
    }

    /**
     * Places obsidian only on the border cells of the 4 by 5 grid and leaves the interior to
     * lightInterior.
     */
    public static void buildPortal(ServerLevel level, BlockPos base, Direction.Axis axis) {
        BlockState frame = Blocks.OBSIDIAN.defaultBlockState();
        BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState()
            .setValue(BlockStateProperties.HORIZONTAL_AXIS, axis);
        for (int dy = 0; dy < FRAME_H; dy++) {
            for (int dw = 0; dw < FRAME_W; dw++) {
                boolean edge = dw == 0 || dw == FRAME_W - 1 || dy == 0 || dy == FRAME_H - 1;
                if (edge) level.setBlockAndUpdate(along(base, axis, dw, dy), frame);
            }
        }
        lightInterior(level, base, axis);
    }

    public static void lightInterior(ServerLevel level, BlockPos base, Direction.Axis axis) {
        BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState()
            .setValue(BlockStateProperties.HORIZONTAL_AXIS, axis);
        // notify clients and keep the known shape, so the portal blocks don't pop on neighbour checks
        int flags = 18;
        // Fills only the interior rows 1 to 3 and columns 1 to 2, which is six portal blocks.
        for (int dy = 1; dy < FRAME_H - 1; dy++) {
            for (int dw = 1; dw < FRAME_W - 1; dw++) {
                level.setBlock(along(base, axis, dw, dy), portal, flags);
            }
        }
    }

    /**
     * Clears the whole 4 by 5 rectangle, frame and interior alike, to air.
     */
    public static void breakPortal(ServerLevel level, BlockPos base, Direction.Axis axis) {
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int dy = 0; dy < FRAME_H; dy++) {
            for (int dw = 0; dw < FRAME_W; dw++) {
                level.setBlockAndUpdate(along(base, axis, dw, dy), air);
            }
        }
    }

    /**
     * Width offsets go onto x for X-axis frames and onto z for Z-axis frames, while height is
     * always y.
     */
    private static BlockPos along(BlockPos base, Direction.Axis axis, int dw, int dy) {
        return axis == Direction.Axis.X ? base.offset(dw, dy, 0) : base.offset(0, dy, dw);
    }

    /**
     * Centres on the frame's width, sets half a block plus side off the plane and one above base
     * (the bottom interior row); for example an X-axis base (10,64,5) with side 1 gives (12, 65,
     * 6.5).
     */
    public static Vec3 mouth(Slot slot) {
        BlockPos b = slot.base();
        double cx = slot.axis() == Direction.Axis.X ? b.getX() + FRAME_W / 2.0 : b.getX() + 0.5 + slot.side();
        double cz = slot.axis() == Direction.Axis.X ? b.getZ() + 0.5 + slot.side() : b.getZ() + FRAME_W / 2.0;
        return new Vec3(cx, b.getY() + 1, cz);
    }

    public static List<Slot> cluster(ServerLevel level, Vec3 centre, int portals, Random rng) {
        List<Slot> out = new ArrayList<>();
        // Spread and rise grow with the square root of the count, and a lone portal stays at the
        // centre; for example 4 portals give a spread of 13.3 and a rise of 14 × 0.52 = 7.28.
        double spread = portals == 1 ? 0.0 : 7.5 + 2.9 * Math.sqrt(portals);
        double rise = portals == 1 ? 0.0 : (8.0 + 3.0 * Math.sqrt(portals)) * CLUSTER_HEIGHT_SCALE;
        for (int i = 0; i < portals; i++) {
            Slot chosen = null;
            for (int t = 0; t < CLUSTER_TRIES; t++) {
                // Taking the square root of a uniform value spreads points evenly over the disc's
                // area instead of bunching them at the middle.
                double r = spread * Math.sqrt(rng.nextDouble());
                double a = rng.nextDouble() * Math.PI * 2.0;
                Direction.Axis axis = rng.nextBoolean() ? Direction.Axis.X : Direction.Axis.Z;
                double px = centre.x + Math.cos(a) * r;
                double pz = centre.z + Math.sin(a) * r;
                double roll = rng.nextDouble();
                double py;
                // A single portal is always grounded. Otherwise 40% are grounded, 35% sit at
                // 40–60% of rise and 25% at 85–100%.
                if (portals == 1 || roll < 0.40) {
                    py = groundUnder(level, px, centre.y, pz, axis);
                } else {
                    py = centre.y + rise * (roll < 0.75 ? 0.40 + rng.nextDouble() * 0.20 : 0.85 + rng.nextDouble() * 0.15);
                }
                chosen = new Slot(corner(px, py, pz, axis), axis, rng.nextBoolean() ? 1 : -1);
                // If all tries overlap, the last candidate is still added below, so the list
                // always holds one slot per requested portal.
                if (clearOf(chosen, out)) break;
            }
            if (chosen != null) out.add(chosen);
        }
        return out;
    }

    public static List<Slot> ring(ServerLevel level, Vec3 centre, int portals, Random rng) {
        // perSide rounds up so that four sides hold at least the requested count; for example 10
        // portals give perSide 3 and span 14.
        int perSide = (portals + 3) / 4;
        int span = perSide * RING_STRIDE - 1;
        int x0 = (int) Math.floor(centre.x - span / 2.0);
        int z0 = (int) Math.floor(centre.z - span / 2.0);
        int y = (int) Math.floor(centre.y);
        // The north and south rows sit just outside the square on z, and the east and west columns
        // sit just outside it on x.
        int zNear = z0 - 2;
        int zFar = z0 + span + 1;
        int xNear = x0 - 2;
        int xFar = x0 + span + 1;

        List<List<Slot>> sides = new ArrayList<>();
        // slots sit on the ground
        List<Slot> north = new ArrayList<>();
        for (int i = 0; i < perSide; i++) north.add(groundSlot(level, x0 + i * RING_STRIDE, y, zNear, Direction.Axis.X, 1));
        sides.add(north);
        List<Slot> east = new ArrayList<>();
        for (int i = 0; i < perSide; i++) east.add(groundSlot(level, xFar, y, z0 + i * RING_STRIDE, Direction.Axis.Z, -1));
        sides.add(east);
        List<Slot> south = new ArrayList<>();
        // The south and west sides are built in descending order, so joining north, east, south
        // and west walks continuously around the square.
        for (int i = perSide - 1; i >= 0; i--) south.add(groundSlot(level, x0 + i * RING_STRIDE, y, zFar, Direction.Axis.X, -1));
        sides.add(south);
        List<Slot> west = new ArrayList<>();
        for (int i = perSide - 1; i >= 0; i--) west.add(groundSlot(level, xNear, y, z0 + i * RING_STRIDE, Direction.Axis.Z, 1));
        sides.add(west);

        // start on a random side, then go around the loop
        Collections.rotate(sides, rng.nextInt(4));
        List<Slot> all = new ArrayList<>();
        for (List<Slot> s : sides) all.addAll(s);
        // Truncating keeps the first portals entries after rotation, so any shortfall lands on the
        // last side reached; the copy detaches the result from the sublist view.
        return new ArrayList<>(all.subList(0, Math.min(portals, all.size())));
    }

    public static List<Slot> tntBattery(Vec3 centre, int portals, Random rng) {
        // Seeding a RandomSource from rng keeps the facing choice tied to the given Random.
        Direction facing = Direction.Plane.HORIZONTAL.getRandomDirection(RandomSource.create(rng.nextLong()));
        Direction lane = facing.getClockWise();
        boolean alongZ = facing.getAxis() == Direction.Axis.Z;
        // The frames lie perpendicular to the facing, and side is the facing's step along their
        // normal, so every mouth opens toward the facing.
        int side = alongZ ? facing.getStepZ() : facing.getStepX();

        double bx = centre.x - facing.getStepX() * TNT_BACK;
        double bz = centre.z - facing.getStepZ() * TNT_BACK;

        List<Slot> out = new ArrayList<>();
        for (int i = 0; i < portals; i++) {
            int row = i / TNT_PER_ROW;
            int col = i % TNT_PER_ROW;
            // inRow counts the frames actually in this row, so a partial last row is centred too;
            // for example with 10 portals, row 1 holds 2 frames at offsets -3.5 and +3.5.
            int inRow = Math.min(TNT_PER_ROW, portals - row * TNT_PER_ROW);
            double off = (col - (inRow - 1) / 2.0) * TNT_LANE;
            double px = bx + lane.getStepX() * off;
            double pz = bz + lane.getStepZ() * off;
            // Each further row is 6 blocks higher, plus 0 to 2 random blocks.
            int py = (int) Math.floor(centre.y) + TNT_RING_HEIGHT + row * 6 + rng.nextInt(3);
            // Shifting back by half the frame width along the lane centres the frame on px/pz.
            BlockPos base = alongZ
                ? new BlockPos((int) Math.floor(px) - FRAME_W / 2, py, (int) Math.floor(pz))
                : new BlockPos((int) Math.floor(px), py, (int) Math.floor(pz) - FRAME_W / 2);
            out.add(new Slot(base, alongZ ? Direction.Axis.X : Direction.Axis.Z, side));
        }
        return out;
    }

    public static void launchCart(ServerLevel level, Slot slot, Vec3 target, double speed, Random rng) {
        Vec3 from = mouth(slot);
        MinecartTNT cart = McCompat.newTntMinecart(level);
        cart.setPos(from.x, from.y, from.z);

        double dx = target.x - from.x;
        double dz = target.z - from.z;
        double flat = Math.sqrt(dx * dx + dz * dz);
        // When the target is straight above or below, the direction falls back to side along x,
        // which avoids dividing by a near-zero length.
        if (flat < 1.0e-4) {
            dx = slot.side();
            dz = 0.0;
            flat = 1.0;
        }

        // Rotates the unit horizontal direction by a random angle within ±12° using the standard
        // 2D rotation.
        double fan = Math.toRadians((rng.nextDouble() * 2.0 - 1.0) * CART_FAN_DEGREES);
        double ux = (dx / flat) * Math.cos(fan) - (dz / flat) * Math.sin(fan);
        double uz = (dx / flat) * Math.sin(fan) + (dz / flat) * Math.cos(fan);

        // The upward speed is drawn from 0.10–0.25, independent of the horizontal speed.
        double lift = CART_LIFT_MIN + rng.nextDouble() * (CART_LIFT_MAX - CART_LIFT_MIN);
        cart.setDeltaMovement(ux * speed, lift, uz * speed);
        level.addFreshEntity(cart);
    }

    public static double[] cartSpeeds(int carts, Random rng) {
        double[] s = new double[carts];
        for (int i = 0; i < carts; i++) s[i] = CART_SPEED_MIN + rng.nextDouble() * (CART_SPEED_MAX - CART_SPEED_MIN);
        // Sorting ascending gives the lowest index the slowest cart.
        Arrays.sort(s);
        return s;
    }

    public static int cartGap(Random rng) {
        // Returns a value in 12–20 inclusive.
        return CART_GAP_MIN + rng.nextInt(CART_GAP_MAX - CART_GAP_MIN + 1);
    }

    // spaced open ticks with a one-tick jitter, never before tick 1 after the first
    public static int openTick(int i, int n, Random rng) {
        if (i == 0) return 0;
        // 12 / n spreads the openings over about 12 ticks, and the fixed floor takes over above 15
        // portals; for example n=4 gives a step of 3, so i=2 has base 6 and returns 5–7.
        double step = Math.max(0.7692307692307693, 12.0 / n);
        int base = (int) Math.round(i * step);
        return Math.max(1, base + rng.nextInt(3) - 1);
    }

    public static int ringArrivalDelay(int i, int n, Random rng) {
        // last - mine is the number of ticks from this portal's opening to the last one's, so
        // later portals wait less and arrivals bunch together; for example n=10 and i=0 give 6 +
        // 6..14 = 12–20.
        int last = (int) ((n - 1) / RING_PORTALS_PER_TICK);
        int mine = (int) (i / RING_PORTALS_PER_TICK);
        return last - mine + 6 + rng.nextInt(9);
    }

    public static int ringOpenTick(int i) {
        return (int) (i / RING_PORTALS_PER_TICK);
    }

    /**
     * Splits total as evenly as possible, giving the first total % parts entries one extra; for
     * example (10, 3) gives 4, 3, 3. parts ≤ 0 yields a single zero.
     */
    public static int[] split(int total, int parts) {
        int[] out = new int[Math.max(1, parts)];
        if (parts <= 0) return out;
        int each = total / parts;
        int extra = total % parts;
        for (int i = 0; i < parts; i++) out[i] = each + (i < extra ? 1 : 0);
        return out;
    }

    public static int ground(ServerLevel level, int x, int y, int z) {
        // Checks y, then y-d before y+d for growing d, and returns the first height whose block
        // below has collision while the block itself has none; if none qualifies it returns y
        // unchanged.
        for (int d = 0; d <= GROUND_SEARCH; d++) {
            for (int cy : new int[]{y - d, y + d}) {
                BlockPos at = new BlockPos(x, cy, z);
                boolean floorBelow = !level.getBlockState(at.below()).getCollisionShape(level, at.below()).isEmpty();
                boolean roomHere = level.getBlockState(at).getCollisionShape(level, at).isEmpty();
                if (floorBelow && roomHere) return cy;
            }
        }
        return y;
    }

    private static Slot groundSlot(ServerLevel level, int x, int y, int z, Direction.Axis axis, int side) {
        // Probes the first interior column along the frame's width, not the corner itself.
        int probeX = axis == Direction.Axis.X ? x + 1 : x;
        int probeZ = axis == Direction.Axis.Z ? z + 1 : z;
        return new Slot(new BlockPos(x, ground(level, probeX, y, probeZ), z), axis, side);
    }

    private static double groundUnder(ServerLevel level, double x, double y, double z, Direction.Axis axis) {
        // Uses the same corner the final slot will use, so the probe matches where the frame will
        // stand.
        BlockPos c = corner(x, y, z, axis);
        int probeX = axis == Direction.Axis.X ? c.getX() + 1 : c.getX();
        int probeZ = axis == Direction.Axis.Z ? c.getZ() + 1 : c.getZ();
        return ground(level, probeX, (int) Math.floor(y), probeZ);
    }

    /**
     * Subtracting half the frame width centres the frame on the point, and containing floors to a
     * block.
     */
    private static BlockPos corner(double x, double y, double z, Direction.Axis axis) {
        return axis == Direction.Axis.X
            ? BlockPos.containing(x - FRAME_W / 2.0, y, z)
            : BlockPos.containing(x, y, z - FRAME_W / 2.0);
    }

    private static boolean clearOf(Slot slot, List<Slot> placed) {
        // Only this candidate's box is widened, by 3 blocks on x and z. The overlap test ignores
        // y, so frames at different heights in the same column still clash, and strict comparisons
        // let boxes that merely touch pass.
        AABB mine = footprint(slot).inflate(3.0, 0.0, 3.0);
        for (Slot other : placed) {
            AABB theirs = footprint(other);
            boolean overlaps = mine.minX < theirs.maxX && theirs.minX < mine.maxX
                && mine.minZ < theirs.maxZ && theirs.minZ < mine.maxZ;
            if (overlaps) return false;
        }
        return true;
    }

    private static AABB footprint(Slot slot) {
        BlockPos a = slot.base();
        BlockPos b = slot.axis() == Direction.Axis.X
            ? a.offset(FRAME_W - 1, FRAME_H - 1, 0)
            : a.offset(0, FRAME_H - 1, FRAME_W - 1);
        // The +1 is needed because the AABB maximum is the far face of the last block.
        return new AABB(a.getX(), a.getY(), a.getZ(), b.getX() + 1, b.getY() + 1, b.getZ() + 1);
    }
}
