// Stand-in for the Minecraft server (net.minecraft): a 16x16 column of the level: its sections and block entities.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class LevelChunk implements BlockGetter {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    /** A new column: solid ground up to the level's ground top, air above. */
    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        this.sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            int topY = level.getMinY() + i * 16 + 15;
            sections[i] = new LevelChunkSection((topY <= Level.GROUND_TOP ? Blocks.STONE : Blocks.AIR).defaultBlockState());
        }
    }

    public LevelChunkSection[] getSections() { return sections; }

    public int getSectionIndex(int y) { return level.getSectionIndex(y); }

    @Override
    public BlockState getBlockState(BlockPos p) {
        int i = getSectionIndex(p.getY());
        if (i < 0 || i >= sections.length) return Blocks.VOID_AIR.defaultBlockState();
        return sections[i].getBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15);
    }

    /** Sets the state and keeps the block entity in step with it; returns the old state, or null when nothing changed. */
    public BlockState setBlockState(BlockPos p, BlockState state) {
        int i = getSectionIndex(p.getY());
        BlockState old = sections[i].setBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15, state);
        if (old == state) return null;
        BlockPos key = p.immutable();
        if (old.getBlock() != state.getBlock()) blockEntities.remove(key);
        var factory = state.getBlock().properties().blockEntity;
        if (factory != null && !blockEntities.containsKey(key)) blockEntities.put(key, factory.apply(key, state));
        return old;
    }

    public BlockEntity getBlockEntity(BlockPos p) { return blockEntities.get(p); }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
}
