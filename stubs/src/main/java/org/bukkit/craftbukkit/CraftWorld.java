// Stand-in for CraftBukkit (org.bukkit.craftbukkit): the Bukkit view of a server level.
package org.bukkit.craftbukkit;

import net.minecraft.server.level.ServerLevel;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.block.CraftBlock;

public final class CraftWorld implements World {
    /** The stand-in has no server.properties; this is the vanilla default of "simulation-distance". */
    private static final int SIMULATION_DISTANCE = 10;

    private final ServerLevel level;

    public CraftWorld(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getHandle() {
        return level;
    }

    @Override
    public int getSimulationDistance() {
        return SIMULATION_DISTANCE;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new CraftBlock(this, x, y, z);
    }
}
