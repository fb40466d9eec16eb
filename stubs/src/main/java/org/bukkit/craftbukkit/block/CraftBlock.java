// Stand-in for CraftBukkit (org.bukkit.craftbukkit.block): the Bukkit view of one block position in a level.
package org.bukkit.craftbukkit.block;

import net.minecraft.core.BlockPos;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.CraftWorld;

public final class CraftBlock implements Block {
    private final CraftWorld world;
    private final int x, y, z;

    public CraftBlock(CraftWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    /** Read from the level now, so it follows block changes. */
    @Override
    public Material getType() {
        return new Material(world.getHandle().getBlockState(new BlockPos(x, y, z)).getBlock());
    }
}
