// Stand-in for the Minecraft server (net.minecraft): a block with values for its properties; one shared instance per combination.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Holds one block and its property values as an unmodifiable map; setValue asks the block for the
 * state of the changed combination.
 */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    /** Only Block makes states, one per combination of values. */
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(values);
    }

    public Block getBlock() { return block; }

    public boolean is(Block b) { return block == b; }

    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(block).is(tag); }

    public boolean isAir() { return block.properties().air; }

    /**
     * Takes the block's fluid whatever this state's values are, whereas the server lets each state
     * carry its own fluid.
     */
    public FluidState getFluidState() { return block.properties().fluid.defaultFluidState(); }

    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        if (!p.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(p, value);
        return block.stateFor(next);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.getCollisionShape(this);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return block.properties().shape; }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.properties().hardness; }

    /** The share of the block one tick of mining with the held item breaks: speed / hardness / 30. */
    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        float hardness = getDestroySpeed(level, pos);
        if (hardness < 0) return 0f;
        if (hardness == 0) return 1f;
        // Always divides by 30 and uses only the held item's speed, unlike the server, which
        // divides by 100 when the tool is not right for drops.
        return player.getMainHandItem().getDestroySpeed(this) / hardness / 30f;
    }

    public boolean isSolid() { return block.properties().solid; }

    public boolean canBeReplaced() { return block.properties().replaceable; }

    public boolean ignitedByLava() { return block.properties().flammable; }

    public boolean hasBlockEntity() { return block.properties().blockEntity != null; }

    /**
     * Ignores the face, and is true only when the collision shape is the shared full-block shape;
     * the server checks the face's own support shape.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return getCollisionShape(level, pos) == Shapes.block();
    }

    public boolean isSuffocating(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos) == Shapes.block();
    }

    /** Whether the collision shape reaches outside its own block cell. */
    public boolean hasLargeCollisionShape() {
        for (AABB b : getCollisionShape(null, null).toAabbs())
            if (b.minX < 0 || b.minY < 0 || b.minZ < 0 || b.maxX > 1 || b.maxY > 1 || b.maxZ > 1) return true;
        return false;
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}" + (values.isEmpty() ? "" : values); }
}
