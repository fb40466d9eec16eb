// Stand-in for the Minecraft server (net.minecraft.world.item): an item that places the block of the same id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockItem extends Item {

    public BlockItem(int maxStackSize) {
        super(maxStackSize, 0);
    }

    /** The block registered under this item's id, or air when there is none. */
    public Block getBlock() {
        return BuiltInRegistries.BLOCK.getOptional(BuiltInRegistries.ITEM.getKey(this)).orElse(Blocks.AIR);
    }
}
