// Stand-in for the Minecraft server (net.minecraft.world.item.component): the lore lines under an item's name.
package net.minecraft.world.item.component;

import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {

    /** Saved as the lines' plain text. */
    public static final Codec<ItemLore> CODEC = Codec.of(
            l -> l.lines.stream().map(Component::getString).toList(),
            o -> new ItemLore(((List<?>) o).stream().map(s -> (Component) Component.literal(String.valueOf(s))).toList()));
}
