// Stand-in for the Minecraft server (net.minecraft): the anvil menu with two input slots and a result slot.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AnvilMenu extends AbstractContainerMenu {
    protected final SimpleContainer inputSlots = new SimpleContainer(2);
    protected final SimpleContainer resultSlots = new SimpleContainer(1);
    protected final ContainerLevelAccess access;

    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ANVIL, containerId);
        this.access = access;
        addSlot(new Slot(inputSlots, 0, 27, 47));
        addSlot(new Slot(inputSlots, 1, 76, 47));
        addSlot(new Slot(resultSlots, 0, 134, 47));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 142));
    }

    /** The renamed copy of the first input, or nothing. */
    public void createResult() {
        // Copies the first input unchanged in this stub; Minecraft's anvil also applies the typed
        // name, repairs and enchantments from the second input, and sets a level cost.
        ItemStack input = inputSlots.getItem(0);
        resultSlots.setItem(0, input.isEmpty() ? ItemStack.EMPTY : input.copy());
    }

    public boolean setItemName(String name) {
        createResult();
        return true;
    }

    protected boolean mayPickup(Player player, boolean hasStack) { return hasStack; }

    protected void onTake(Player player, ItemStack stack) {
        inputSlots.setItem(0, ItemStack.EMPTY);
    }

    @Override public boolean stillValid(Player player) { return true; }
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
