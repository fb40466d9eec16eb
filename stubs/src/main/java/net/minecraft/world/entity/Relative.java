// Stand-in for the Minecraft server (net.minecraft): teleport components given relative to the current ones.
package net.minecraft.world.entity;

public enum Relative {
    X, Y, Z, Y_ROT, X_ROT, DELTA_X, DELTA_Y, DELTA_Z
}
