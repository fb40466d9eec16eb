// Stand-in for the Minecraft server (net.minecraft): the registries filled by the stand-in's own constants (Blocks, Items, ...).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<Fluid> FLUID = new Registry<>(Registries.FLUID);

    static {
        // The constants register themselves when their classes load; load them now, so lookups by id see them.
        bootstrap(net.minecraft.world.level.block.Blocks.AIR, net.minecraft.world.level.material.Fluids.EMPTY, net.minecraft.world.item.Items.AIR,
                net.minecraft.world.entity.EntityTypes.PLAYER);
    }

    private static void bootstrap(Object... loaded) {}

    /** The built-in registry with this key, or null. */
    public static Registry<?> byKey(ResourceKey<?> key) {
        if (key == Registries.BLOCK) return BLOCK;
        if (key == Registries.ITEM) return ITEM;
        if (key == Registries.ENTITY_TYPE) return ENTITY_TYPE;
        if (key == Registries.FLUID) return FLUID;
        return null;
    }
}
