// Stand-in for the Minecraft server (net.minecraft): a chunk column position.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    /** Chunk coordinates the level can hold (the ±30 million block world limit). */
    public static boolean isValid(int x, int z) {
        return Math.abs(x) <= 1875000 && Math.abs(z) <= 1875000;
    }
}
