// Stand-in for the Minecraft server (net.minecraft.nbt): one named-binary-tag value.
package net.minecraft.nbt;

public interface Tag {

    /** The binary type id of this tag (1 byte .. 10 compound). */
    byte getId();

    Tag copy();
}
