// Stand-in for the Minecraft server (net.minecraft): marks hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
