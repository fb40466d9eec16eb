/*
 * Finds lava columns around a bot and turns them into horizontal distances and a steering push
 * away from lava. update rescans only when slot.due(bot, 4) allows it. scan checks each column of
 * an 11 by 11 square centred on the bot's block, from the feet block down four blocks, and records
 * the column's x and z if lava comes before any block with a collision shape. nearest, away and
 * alongLine read only those recorded columns, so they report the state of the last scan. openLava
 * runs the same column test on one column straight from the level.
 */
package tellarix.util;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class LavaRisk {

    public static final int RADIUS = 5;

    private static final int DEPTH = 4;
    private static final double SOFT = 3.0;

    private static final double HALF_WIDTH = 0.3;

    private static final Predicate<BlockState> IS_LAVA = s -> s.is(Blocks.LAVA);

    private final BrainLanes.Slot slot = new BrainLanes.Slot();
    /**
     * 121 is (2 * RADIUS + 1) squared, one slot per column, and each column is stored at most
     * once, so count never passes the array length; a larger RADIUS needs larger arrays.
     */
    private final int[] cx = new int[121];
    private final int[] cz = new int[cx.length];
    private int count;

    public void update(ServerPlayer bot) {
        if (slot.due(bot, 4))
            scan(bot);
    }

    public boolean any() {
        return count > 0;
    }

    private void scan(ServerPlayer bot) {
        // Reset first, so an early return below leaves no columns from the previous scan.
        count = 0;
        Level level = bot.level();
        int bx = Mth.floor(bot.getX());
        int bz = Mth.floor(bot.getZ());
        // The small lift keeps a height just below a whole number, such as 63.9995, on block 64
        // rather than 63.
        int feet = Mth.floor(bot.getY() + 0.001);
        // Skips the block walk when no loaded chunk section in the scanned box can hold lava.
        if (!sectionsMayHoldLava(level, bx - RADIUS, feet - DEPTH, bz - RADIUS, bx + RADIUS, feet, bz + RADIUS))
            return;
        NearbyBlocks blocks = new NearbyBlocks(level);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = bx - RADIUS; x <= bx + RADIUS; x++) {
            for (int z = bz - RADIUS; z <= bz + RADIUS; z++) {
                // Walks downward; lava is tested before collision, and the first block with
                // collision ends the column, so lava under a floor is not recorded.
                for (int y = feet; y >= feet - DEPTH; y--) {
                    p.set(x, y, z);
                    BlockState st = blocks.state(p);
                    if (st.is(Blocks.LAVA)) {
                        cx[count] = x;
                        cz[count] = z;
                        count++;
                        break;
                    }
                    if (!st.getCollisionShape(level, p).isEmpty())
                        break;
                }
            }
        }
    }

    public static boolean openLava(Level level, int x, int feet, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = feet; y >= feet - DEPTH; y--) {
            p.set(x, y, z);
            BlockState st = level.getBlockState(p);
            if (st.is(Blocks.LAVA))
                return true;
            if (!st.getCollisionShape(level, p).isEmpty())
                return false;
        }
        return false;
    }

    /**
     * Positive infinity when no column was recorded.
     */
    public double nearest(ServerPlayer bot) {
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < count; i++)
            best = Math.min(best, gap(bot.getX(), bot.getZ(), i));
        return best;
    }

    /**
     * Sums unit vectors pointing from each near lava cell to the bot, weighted by 1 - gap / SOFT;
     * a gap of 1.5 gives weight 0.5 and gaps of 3 or more add nothing. The sum is not normalised,
     * so its length grows with the number of near cells.
     */
    public double[] away(ServerPlayer bot) {
        double x = bot.getX(), z = bot.getZ();
        double ax = 0, az = 0;
        for (int i = 0; i < count; i++) {
            double g = gap(x, z, i);
            if (g >= SOFT)
                continue;
            double dx = x - Mth.clamp(x, cx[i], cx[i] + 1.0);
            double dz = z - Mth.clamp(z, cz[i], cz[i] + 1.0);
            double len = Math.sqrt(dx * dx + dz * dz);
            // The bot is inside the cell, so the closest point is the bot itself; the cell centre
            // gives a direction instead.
            if (len < 1e-4) {
                dx = x - (cx[i] + 0.5);
                dz = z - (cz[i] + 0.5);
                len = Math.sqrt(dx * dx + dz * dz);
            }
            // The bot is at the centre, so no direction exists.
            if (len < 1e-4)
                continue;
            double w = 1.0 - g / SOFT;
            ax += dx / len * w;
            az += dz / len * w;
        }
        return new double[] { ax, az };
    }

    /**
     * Assumes (kx, kz) has unit length, since along and side are then the forward and sideways
     * distances. A cell centre counts if it lies between -0.5 and reach + 0.5 ahead and within a
     * sideways band of 0.8 + along / 3. Example: a centre 3 blocks straight ahead has side 0 and
     * counts, giving 3 - 0.5 - 0.3 = 2.2. Positive infinity when no cell counts.
     */
    public double alongLine(ServerPlayer bot, double kx, double kz, double reach) {
        double x = bot.getX(), z = bot.getZ();
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            double ox = cx[i] + 0.5 - x, oz = cz[i] + 0.5 - z;
            double along = ox * kx + oz * kz;
            if (along < -0.5 || along > reach + 0.5)
                continue;
            double side = Math.abs(ox * kz - oz * kx);
            if (side > 0.8 + Math.max(0.0, along) / 3.0)
                continue;
            best = Math.min(best, Math.max(0.0, along - 0.5 - HALF_WIDTH));
        }
        return best;
    }

    /**
     * Distance from the point to the cell's 1 by 1 square, less the body half width, never below
     * 0. Example: x 2.0 against a cell at x 4 gives dx 2 and a gap of 1.7.
     */
    private double gap(double x, double z, int i) {
        double dx = Math.max(0, Math.max(cx[i] - x, x - (cx[i] + 1.0)));
        double dz = Math.max(0, Math.max(cz[i] - z, z - (cz[i] + 1.0)));
        return Math.max(0.0, Math.sqrt(dx * dx + dz * dz) - HALF_WIDTH);
    }

    /**
     * Returns true for debug worlds. The height range is clamped to the world first, unloaded
     * chunks are skipped and so count as holding no lava, and section indices are clamped to the
     * chunk's section array.
     */
    private static boolean sectionsMayHoldLava(Level level, int minX, int minY, int minZ,
            int maxX, int maxY, int maxZ) {
        if (level.isDebug())
            return true;
        int lo = Math.max(minY, level.getMinY());
        int hi = Math.min(maxY, level.getMaxY());
        if (lo > hi)
            return false;
        int loSection = level.getSectionIndex(lo);
        int hiSection = level.getSectionIndex(hi);
        for (int x = minX >> 4; x <= maxX >> 4; x++) {
            for (int z = minZ >> 4; z <= maxZ >> 4; z++) {
                if (!level.hasChunk(x, z))
                    continue;
                LevelChunkSection[] sections = level.getChunk(x, z).getSections();
                for (int i = Math.max(0, loSection); i <= Math.min(hiSection, sections.length - 1); i++)
                    if (sections[i].maybeHas(IS_LAVA))
                        return true;
            }
        }
        return false;
    }
}
