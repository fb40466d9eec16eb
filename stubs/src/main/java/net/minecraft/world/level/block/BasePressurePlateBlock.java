// Stand-in for the Minecraft server (net.minecraft): a pressure plate.
package net.minecraft.world.level.block;

public class BasePressurePlateBlock extends Block {
    public BasePressurePlateBlock(Properties properties) { super(properties); }
}
