// Stand-in for the Minecraft server (net.minecraft.world.item.component): a mining tool's speed.
package net.minecraft.world.item.component;

import net.minecraft.world.level.block.state.BlockState;

/** A tool digs every block at its speed; no tool means speed 1. */
public record Tool(float speed) {

    public float getMiningSpeed(BlockState state) {
        return speed;
    }
}
