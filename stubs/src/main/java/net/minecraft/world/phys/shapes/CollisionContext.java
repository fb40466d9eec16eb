// Stand-in for the Minecraft server (net.minecraft): the entity a collision shape is asked for.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class CollisionContext {
    private final Entity entity;

    private CollisionContext(Entity entity) { this.entity = entity; }

    public static CollisionContext of(Entity entity) { return new CollisionContext(entity); }

    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getCollisionShape(level, pos);
    }
}
