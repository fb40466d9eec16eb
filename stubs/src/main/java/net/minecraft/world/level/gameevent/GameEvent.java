// Stand-in for the Minecraft server (net.minecraft): a game event that listeners (sculk etc.) may hear; the stand-in has none.
package net.minecraft.world.level.gameevent;

public record GameEvent(String name) {
    public static final GameEvent BLOCK_OPEN = new GameEvent("block_open");
}
