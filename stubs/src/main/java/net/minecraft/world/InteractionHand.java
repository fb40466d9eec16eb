// Stand-in for the Minecraft server (net.minecraft): the two hands.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
