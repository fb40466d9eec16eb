// Stand-in for Bukkit (org.bukkit): the kind of a block, read from the world's block.
package org.bukkit;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;

public final class Material {
    private final Block block;

    public Material(Block block) {
        this.block = block;
    }

    /** Whether right-clicking the block does something of its own (opens, toggles or presses it). */
    public boolean isInteractable() {
        return block instanceof DoorBlock || block instanceof FenceGateBlock || block instanceof LeverBlock
            || block instanceof ButtonBlock || block instanceof ShulkerBoxBlock;
    }
}
