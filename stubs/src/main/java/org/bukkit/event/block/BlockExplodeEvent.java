// Stand-in for Bukkit (org.bukkit.event.block): a block (such as a bed or anchor) explodes.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    public BlockExplodeEvent(Block block) {
        super(block);
    }
}
