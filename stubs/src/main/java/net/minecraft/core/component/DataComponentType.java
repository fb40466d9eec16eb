// Stand-in for the Minecraft server (net.minecraft.core.component): one kind of item component, by id, with its codec (null: not saved).
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

public final class DataComponentType<T> {

    private final String id;
    private final Codec<T> codec;

    DataComponentType(String id, Codec<T> codec) {
        this.id = id;
        this.codec = codec;
    }

    /** The id, e.g. {@code minecraft:custom_data}. */
    public String id() {
        return id;
    }

    /** How its values are saved, or null when they are not. */
    public Codec<T> codec() {
        return codec;
    }

    @Override
    public String toString() {
        return id;
    }
}
