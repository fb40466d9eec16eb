// Stand-in for the Minecraft server (net.minecraft): the kinds of column height the level answers.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    public enum Types {
        /** The first cell above the highest block that collides or holds a fluid. */
        MOTION_BLOCKING
    }
}
