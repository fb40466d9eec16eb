package tellarix.fakeplayer.bot.pathing;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Per-search options. An avoided block is neither passable nor something to stand on; each
 * instance keeps its own set, so dropping a block from one planner's settings leaves the others be.
 */
public final class PathSettings {
    // cobweb traps, the rest burn, hurt or swallow the bot
    private final Set<Block> avoided = new HashSet<>(List.of(Blocks.COBWEB, Blocks.LAVA, Blocks.FIRE,
            Blocks.SOUL_FIRE, Blocks.MAGMA_BLOCK, Blocks.CACTUS, Blocks.WITHER_ROSE, Blocks.CAMPFIRE,
            Blocks.SOUL_CAMPFIRE, Blocks.SWEET_BERRY_BUSH, Blocks.POWDER_SNOW));

    public void removeAvoidedBlock(Block block) {
        avoided.remove(block);
    }

    public boolean isNotAvoided(Block block) {
        return !avoided.contains(block);
    }
}
