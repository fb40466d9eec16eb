// Stand-in for the Minecraft server (net.minecraft.nbt): a text tag.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {

    @Override
    public byte getId() {
        return 8;
    }

    @Override
    public Tag copy() {
        return this;
    }
}
