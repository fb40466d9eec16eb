// Stand-in for the Minecraft server (net.minecraft.nbt): a number tag (byte, short, int, long, float or double by the boxed type).
package net.minecraft.nbt;

public record NumericTag(Number value) implements Tag {

    @Override
    public byte getId() {
        if (value instanceof Byte) return 1;
        if (value instanceof Short) return 2;
        if (value instanceof Integer) return 3;
        if (value instanceof Long) return 4;
        if (value instanceof Float) return 5;
        return 6;
    }

    @Override
    public Tag copy() {
        return this;
    }
}
