package tellarix.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Checks the ground one step ahead before a bot walks there.
 */
public final class LedgeGuard {

    /** Probe distances along the walk direction: just past the bot's edge, and one full block. */
    private static final double[] PROBES = {0.6, 1.1};

    private LedgeGuard() {}

    /**
     * True when walking toward (dx, dz) (any length) would step off a drop of more than
     * {@code maxDrop} blocks, or onto or above lava. Water below breaks a fall, and a wall
     * ahead means no step is taken, so both count as safe.
     */
    public static boolean wouldFallDangerously(ServerPlayer bot, double dx, double dz, int maxDrop) {
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1e-6) return false;
        dx /= len;
        dz /= len;
        Level level = bot.level();
        // The lift keeps a y a hair under a whole number in the block the bot stands in.
        int feet = Mth.floor(bot.getY() + 0.001);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (double d : PROBES) {
            int x = Mth.floor(bot.getX() + dx * d);
            int z = Mth.floor(bot.getZ() + dz * d);
            p.set(x, feet, z);
            BlockState at = level.getBlockState(p);
            if (at.is(Blocks.LAVA)) return true;
            if (!at.getCollisionShape(level, p).isEmpty()) return false; // a wall or a step up
            if (dropBelow(level, p, x, feet, z, maxDrop)) return true;
        }
        return false;
    }

    /** True when no landing lies within maxDrop blocks under the feet cell, or the landing is lava. */
    private static boolean dropBelow(Level level, BlockPos.MutableBlockPos p, int x, int feet, int z, int maxDrop) {
        // Ground at feet - 1 is a drop of 0; the scan ends at feet - 1 - maxDrop.
        for (int y = feet - 1; y >= feet - 1 - maxDrop; y--) {
            if (y < level.getMinY()) return true; // the void
            p.set(x, y, z);
            BlockState s = level.getBlockState(p);
            if (s.is(Blocks.LAVA)) return true;
            if (s.is(Blocks.WATER)) return false;
            if (!s.getCollisionShape(level, p).isEmpty()) return false;
        }
        return true;
    }
}
