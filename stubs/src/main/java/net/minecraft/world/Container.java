// Stand-in for the Minecraft server (net.minecraft): a slotted item container.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /** Marks the contents changed; nothing here saves or syncs them later. */
    default void setChanged() {}

    /** Takes the stack out of the slot and returns it. */
    default ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    default void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }

    /** A viewer opens or closes the container; nothing here watches it. */
    default void startOpen(Player player) {}

    default void stopOpen(Player player) {}
}
