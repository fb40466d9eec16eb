// Stand-in for the Minecraft server (net.minecraft): map data; only its patch record (a changed rectangle of map colours) is used.
package net.minecraft.world.level.saveddata.maps;

public final class MapItemSavedData {
    public record MapPatch(int startX, int startY, int width, int height, byte[] mapColors) {
    }
}
