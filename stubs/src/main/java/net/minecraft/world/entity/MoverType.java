// Stand-in for the Minecraft server (net.minecraft): what moved an entity.
package net.minecraft.world.entity;

public enum MoverType {
    SELF
}
