// Stand-in for the Minecraft server (net.minecraft): kinds of menu click.
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP, QUICK_MOVE
}
