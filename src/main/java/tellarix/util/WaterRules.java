package tellarix.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Where placed water survives.
 */
public final class WaterRules {

    private WaterRules() {}

    /**
     * True where a water bucket would evaporate instead of placing water: the ultrawarm
     * dimension, the Nether.
     */
    public static boolean evaporates(Level level, BlockPos pos) {
        // Evaporation is a property of the whole dimension, so pos only names where it is asked.
        return level.dimension() == Level.NETHER;
    }
}
