// Stand-in for the Minecraft server (net.minecraft): a shulker box, a block holding a container.
package net.minecraft.world.level.block;

public class ShulkerBoxBlock extends Block {
    public ShulkerBoxBlock(Properties properties) { super(properties); }
}
