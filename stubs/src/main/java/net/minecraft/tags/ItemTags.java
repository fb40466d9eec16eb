// Stand-in for the Minecraft server (net.minecraft.tags): the item tags the code asks about (members are bound by Items).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {

    public static final TagKey<Item> ARROWS = tag("arrows");
    public static final TagKey<Item> AXES = tag("axes");
    public static final TagKey<Item> BOATS = tag("boats");
    public static final TagKey<Item> HOES = tag("hoes");
    public static final TagKey<Item> LOGS = tag("logs");
    public static final TagKey<Item> PICKAXES = tag("pickaxes");
    public static final TagKey<Item> RAILS = tag("rails");
    public static final TagKey<Item> SHOVELS = tag("shovels");
    public static final TagKey<Item> SWORDS = tag("swords");

    private static TagKey<Item> tag(String name) {
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
    }
}
