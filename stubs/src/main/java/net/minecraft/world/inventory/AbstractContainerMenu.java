// Stand-in for the Minecraft server (net.minecraft): an open menu with its slots, carried stack and clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { this.carried = stack; }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int index);

    /** A pickup click swaps the carried stack with the slot's; a quick-move click moves the slot's stack. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (input == ContainerInput.QUICK_MOVE) {
            quickMoveStack(player, slotId);
        } else if (input == ContainerInput.PICKUP) {
            ItemStack inSlot = slot.getItem();
            if (!inSlot.isEmpty() && !slot.mayPickup(player)) return;
            if (!carried.isEmpty() && !slot.mayPlace(carried)) return;
            slot.set(carried);
            carried = inSlot;
        }
    }

    /** The menu is closed; a stack still carried goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried, net.minecraft.util.Prediction.SERVER_ONLY);
            carried = ItemStack.EMPTY;
        }
    }

    /** Sends changed slots to the viewer's client; no client watches in this stand-in. */
    public void broadcastChanges() {}

    public void sendAllDataToRemote() {}
}
