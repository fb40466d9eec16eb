// Stand-in for the Minecraft server (net.minecraft): a point with x, y and z.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
