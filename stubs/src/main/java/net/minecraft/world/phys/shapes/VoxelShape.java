// Stand-in for the Minecraft server (net.minecraft): a shape made of boxes, in block-local or world coordinates.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = boxes; }

    public boolean isEmpty() { return boxes.isEmpty(); }

    /** The largest coordinate along the axis, or negative infinity for an empty shape. */
    public double max(Direction.Axis axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) m = Math.max(m, axis.choose(b.maxX, b.maxY, b.maxZ));
        return m;
    }

    public VoxelShape move(BlockPos p) {
        return new VoxelShape(boxes.stream().map(b -> b.move(p.getX(), p.getY(), p.getZ())).toList());
    }

    public List<AABB> toAabbs() { return boxes; }
}
