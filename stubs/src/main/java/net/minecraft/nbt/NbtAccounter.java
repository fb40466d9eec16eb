// Stand-in for the Minecraft server (net.minecraft.nbt): a cap on how many bytes a read may take.
package net.minecraft.nbt;

public final class NbtAccounter {

    private final long quota;
    private long used;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    /** Counts bytes read; throws once the quota is passed. */
    void accountBytes(long bytes) {
        used += bytes;
        if (used > quota) throw new NbtException("NBT read over its limit of " + quota + " bytes");
    }

    /** Thrown when a read passes its quota. */
    static final class NbtException extends RuntimeException {
        NbtException(String message) {
            super(message);
        }
    }
}
