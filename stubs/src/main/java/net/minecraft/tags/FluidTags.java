// Stand-in for the Minecraft server (net.minecraft): fluid tags.
package net.minecraft.tags;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidTags {
    /**
     * Bound at class load, whereas the server fills tags from data packs.
     */
    public static final TagKey<Fluid> WATER = bind("water", Fluids.WATER);
    public static final TagKey<Fluid> LAVA = bind("lava", Fluids.LAVA);

    private static TagKey<Fluid> bind(String name, Fluid... fluids) {
        return BuiltInRegistries.FLUID.bindTag(TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace(name)), fluids);
    }
}
