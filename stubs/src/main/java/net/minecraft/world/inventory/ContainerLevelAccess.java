// Stand-in for the Minecraft server (net.minecraft): where in a level a menu was opened.
package net.minecraft.world.inventory;

public interface ContainerLevelAccess {
    /** Opened at no block. */
    ContainerLevelAccess NULL = new ContainerLevelAccess() {};
}
