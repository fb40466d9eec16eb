// Stand-in for the Minecraft server (net.minecraft): the fluids.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Has no flowing water or lava, unlike the server.
 */
public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(true));
    public static final Fluid WATER = register("water", new Fluid(false));
    public static final Fluid LAVA = register("lava", new Fluid(false));

    private static Fluid register(String name, Fluid f) { return BuiltInRegistries.FLUID.register(Identifier.withDefaultNamespace(name), f); }
}
