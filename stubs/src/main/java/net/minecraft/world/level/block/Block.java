// Stand-in for the Minecraft server (net.minecraft): a kind of block with its plain physical properties and its states.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private final Properties properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new LinkedHashMap<>();
    private final BlockState defaultState;

    public Block(Properties properties, Property<?>... stateProperties) {
        this.properties = properties;
        Map<Property<?>, Comparable<?>> first = new LinkedHashMap<>();
        for (Property<?> p : stateProperties) first.put(p, p.getPossibleValues().get(0));
        this.defaultState = stateFor(first);
    }

    public Properties properties() { return properties; }

    public BlockState defaultBlockState() { return defaultState; }

    /** The shared state for this combination of property values. */
    public synchronized BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(values, v -> new BlockState(this, new LinkedHashMap<>(v)));
    }

    /** Whether the shape depends on more than the state; never here. */
    public boolean hasDynamicShape() { return false; }

    /** The shape entities collide with in this state. */
    public VoxelShape getCollisionShape(BlockState state) {
        return properties.collision ? properties.shape : Shapes.empty();
    }

    /** What using the block by hand does; plain blocks do nothing. */
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }

    /** A block's plain physical properties: outline shape, whether that shape collides, hardness, fluid, and the like. */
    public static final class Properties {
        public VoxelShape shape = Shapes.block();
        public boolean collision = true;
        public boolean solid = true;
        public float hardness = 1f;
        public boolean replaceable;
        public boolean air;
        public boolean flammable;
        public Fluid fluid = Fluids.EMPTY;
        public BiFunction<BlockPos, BlockState, BlockEntity> blockEntity;

        public static Properties of() { return new Properties(); }

        /** Air-like: no shape, nothing to collide with, replaceable. */
        public Properties empty() {
            this.shape = Shapes.empty();
            this.collision = false;
            this.solid = false;
            this.replaceable = true;
            return this;
        }

        public Properties air() {
            this.air = true;
            return empty();
        }

        public Properties liquid(Fluid fluid) {
            this.fluid = fluid;
            return empty();
        }

        public Properties shape(VoxelShape shape) {
            this.shape = shape;
            return this;
        }

        /** The outline stays but nothing collides with it. */
        public Properties noCollision() {
            this.collision = false;
            this.solid = false;
            return this;
        }

        /** Counts as solid although nothing collides with it. */
        public Properties forceSolid() {
            this.solid = true;
            return this;
        }

        public Properties strength(float hardness) {
            this.hardness = hardness;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties ignitedByLava() {
            this.flammable = true;
            return this;
        }

        public Properties blockEntity(BiFunction<BlockPos, BlockState, BlockEntity> factory) {
            this.blockEntity = factory;
            return this;
        }
    }
}
