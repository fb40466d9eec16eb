package tellarix.fakeplayer.bot.pathing;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * The block checks of the pathfinders, read straight from the level. BlockProbe caches the same
 * checks per state, so the two must agree.
 */
public final class MovementHelper {
    private MovementHelper() {
    }

    /** No collision and not avoided: the body fits through. */
    public static boolean isPassable(Level level, int x, int y, int z, PathSettings settings) {
        var pos = new BlockPos(x, y, z);
        var s = level.getBlockState(pos);
        return s.getCollisionShape(level, pos).isEmpty() && settings.isNotAvoided(s.getBlock());
    }

    /** Has collision and is not avoided: a floor. */
    public static boolean canWalkOn(Level level, int x, int y, int z, PathSettings settings) {
        var pos = new BlockPos(x, y, z);
        var s = level.getBlockState(pos);
        return !s.getCollisionShape(level, pos).isEmpty() && settings.isNotAvoided(s.getBlock());
    }

    /** Water in the block, whatever its shape (a waterlogged block counts). */
    public static boolean isWater(BlockState s) {
        return s.getFluidState().is(FluidTags.WATER);
    }

    public static boolean isWater(Level level, int x, int y, int z) {
        return isWater(level.getBlockState(new BlockPos(x, y, z)));
    }

    public static boolean isBubbleColumn(BlockState s) {
        return s.is(Blocks.BUBBLE_COLUMN);
    }

    public static boolean isBubbleColumnDown(BlockState s) {
        return isBubbleColumn(s) && s.getValue(BlockStateProperties.DRAG);
    }

    public static boolean isBubbleColumn(Level level, int x, int y, int z) {
        return isBubbleColumn(level.getBlockState(new BlockPos(x, y, z)));
    }

    public static boolean isBubbleColumnUp(Level level, int x, int y, int z) {
        var s = level.getBlockState(new BlockPos(x, y, z));
        return isBubbleColumn(s) && !s.getValue(BlockStateProperties.DRAG);
    }

    public static boolean isBubbleColumnDown(Level level, int x, int y, int z) {
        return isBubbleColumnDown(level.getBlockState(new BlockPos(x, y, z)));
    }

    /** Water the body can be in: no collision. */
    public static boolean canSwimThrough(Level level, int x, int y, int z) {
        var pos = new BlockPos(x, y, z);
        var s = level.getBlockState(pos);
        return s.getCollisionShape(level, pos).isEmpty() && isWater(s);
    }
}
