// Stand-in for the Minecraft server (net.minecraft.world.item.component): free-form tag data on an item.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;

public final class CustomData {

    public static final Codec<CustomData> CODEC = Codec.of(
            d -> NbtOps.INSTANCE.read(d.tag),
            o -> of((CompoundTag) NbtOps.INSTANCE.create(o)));

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomData d && d.tag.equals(tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }
}
