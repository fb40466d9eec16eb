// Stand-in for the Minecraft server (net.minecraft): how two shapes are combined (only their overlap is used).
package net.minecraft.world.phys.shapes;

public enum BooleanOp {
    AND
}
