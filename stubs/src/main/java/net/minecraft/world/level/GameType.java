// Stand-in for the Minecraft server (net.minecraft): the game modes.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, SPECTATOR
}
