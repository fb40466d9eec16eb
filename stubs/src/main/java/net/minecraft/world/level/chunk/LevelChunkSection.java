// Stand-in for the Minecraft server (net.minecraft): one 16-block-tall section of a chunk column.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Counts only non-air cells, unlike the server's section, which also counts ticking blocks and
 * fluids.
 */
public final class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private int nonAir;

    public LevelChunkSection(BlockState fill) {
        this.states = new PalettedContainer<>(fill);
        this.nonAir = fill.isAir() ? 0 : 4096;
    }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (old.isAir() != state.isAir()) nonAir += state.isAir() ? -1 : 1;
        return old;
    }

    public boolean hasOnlyAir() { return nonAir == 0; }

    public boolean maybeHas(Predicate<BlockState> test) { return states.maybeHas(test); }

    public PalettedContainer<BlockState> getStates() { return states; }
}
