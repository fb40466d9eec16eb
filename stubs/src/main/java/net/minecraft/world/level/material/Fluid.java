// Stand-in for the Minecraft server (net.minecraft): a kind of fluid (none, water, lava).
package net.minecraft.world.level.material;

public final class Fluid {
    private final FluidState source;

    Fluid(boolean empty) { this.source = new FluidState(this, empty ? 0 : 8); }

    public FluidState defaultFluidState() { return source; }
}
