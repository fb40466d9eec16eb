/*
 * Reads block and fluid states for runs of nearby positions while remembering the last two chunks
 * used, so repeated reads in the same chunks skip the level's chunk lookup. Positions outside the
 * level's valid bounds read as void air or an empty fluid. The cached chunks stay referenced for
 * as long as the object lives; LavaRisk makes a new one for each scan.
 */
package tellarix.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public final class NearbyBlocks {

    private final Level level;
    private LevelChunk chunkA, chunkB;
    private int ax, az, bx, bz;

    public NearbyBlocks(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public BlockState state(BlockPos pos) {
        if (!level.isInValidBounds(pos))
            return Blocks.VOID_AIR.defaultBlockState();
        return chunk(pos).getBlockState(pos);
    }

    public FluidState fluid(BlockPos pos) {
        if (!level.isInValidBounds(pos))
            return Fluids.EMPTY.defaultFluidState();
        return chunk(pos).getFluidState(pos);
    }

    public boolean solid(BlockPos pos) {
        return !state(pos).getCollisionShape(level, pos).isEmpty();
    }

    // Two-entry cache of the most recently used chunks; A is the newest.
    private LevelChunk chunk(BlockPos pos) {
        int cx = SectionPos.blockToSectionCoord(pos.getX());
        int cz = SectionPos.blockToSectionCoord(pos.getZ());
        // The null checks cover the start, when the coordinates are still 0 but no chunk is
        // cached.
        if (chunkA != null && cx == ax && cz == az)
            return chunkA;
        // A hit on B swaps the two entries, so alternating between two chunks always hits.
        if (chunkB != null && cx == bx && cz == bz) {
            LevelChunk c = chunkB;
            chunkB = chunkA;
            bx = ax;
            bz = az;
            chunkA = c;
            ax = cx;
            az = cz;
            return c;
        }
        LevelChunk c = level.getChunk(cx, cz);
        // A miss pushes A down to B and drops the old B.
        chunkB = chunkA;
        bx = ax;
        bz = az;
        chunkA = c;
        ax = cx;
        az = cz;
        return c;
    }
}
