// Stand-in for the Minecraft server (net.minecraft): block-to-section (16-block) coordinate conversion.
package net.minecraft.core;

public final class SectionPos {
    public static int blockToSectionCoord(int block) { return block >> 4; }
}
