// Stand-in for Bukkit (org.bukkit.event.block): a player places a block from a hand.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final ItemStack itemInHand;
    private final Player player;
    /**
     * Fixed when the event is built, whereas Bukkit's event lets listeners change it through
     * setBuild, which this stub lacks.
     */
    private final boolean canBuild;
    private final EquipmentSlot hand;

    public BlockPlaceEvent(Block placed, ItemStack itemInHand, Player player, boolean canBuild, EquipmentSlot hand) {
        super(placed);
        this.itemInHand = itemInHand;
        this.player = player;
        this.canBuild = canBuild;
        this.hand = hand;
    }

    public Block getBlockPlaced() {
        return getBlock();
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean canBuild() {
        return canBuild;
    }

    public EquipmentSlot getHand() {
        return hand;
    }
}
