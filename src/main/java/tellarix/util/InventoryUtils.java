package tellarix.util;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Hotbar selection and moving stacks into the hotbar without losing or displacing key items.
 */
public final class InventoryUtils {

    private static final int HOTBAR = 9;
    private static final int MAIN_END = 36;

    private InventoryUtils() {}

    /** Selects hotbar slot {@code slot}; anything outside 0 to 8 (such as -1 for "not found") is ignored. */
    public static void select(Inventory inv, int slot) {
        if (slot >= 0 && slot < HOTBAR) inv.setSelectedSlot(slot);
    }

    public static int selected(Inventory inv) {
        return inv.getSelectedSlot();
    }

    /**
     * A go-to combat item that is kept on the hotbar: mace, bow, crossbow, wind charge, sword, axe,
     * trident, lunge spear, totem, shield or ender pearl.
     */
    public static boolean isProtected(ItemStack s) {
        return kind(s) != 0;
    }

    /** Protected category of a stack, 0 when it has none. Swords, axes and lunge items each form one category. */
    private static int kind(ItemStack s) {
        if (s.isEmpty()) return 0;
        if (s.is(ItemTags.SWORDS)) return 1;
        if (s.is(ItemTags.AXES)) return 2;
        if (s.is(Items.MACE)) return 3;
        if (s.is(Items.BOW)) return 4;
        if (s.is(Items.CROSSBOW)) return 5;
        if (s.is(Items.WIND_CHARGE)) return 6;
        if (s.is(Items.TRIDENT)) return 7;
        if (s.is(Items.TOTEM_OF_UNDYING)) return 8;
        if (s.is(Items.SHIELD)) return 9;
        if (s.is(Items.ENDER_PEARL)) return 10;
        if (EnchantmentUtils.hasEnchantAtLeast(s, "lunge", 1)) return 11;
        return 0;
    }

    /**
     * Brings the stack in {@code invSlot} into the hotbar and returns its hotbar slot, or -1 when it
     * cannot be brought there. A hotbar slot is returned as it is. The stack goes to an empty hotbar
     * slot, else swaps with an unprotected one (the selected slot last), else with a protected item
     * whose category is held twice on the hotbar. Armour and offhand stacks (36 to 40) only move
     * into an empty slot, so nothing is ever put into an equipment slot. Nothing selects here.
     */
    public static int moveToHotbarSafe(Inventory inv, int invSlot) {
        if (invSlot >= 0 && invSlot < HOTBAR) return invSlot;
        if (invSlot < 0 || invSlot >= inv.getContainerSize()) return -1;
        ItemStack moving = inv.getItem(invSlot);
        if (moving.isEmpty()) return -1;
        int target = -1;
        for (int i = 0; i < HOTBAR && target < 0; i++) {
            if (inv.getItem(i).isEmpty()) target = i;
        }
        if (target < 0 && invSlot < MAIN_END) target = displaceable(inv);
        if (target < 0) return -1;
        inv.setItem(invSlot, inv.getItem(target));
        inv.setItem(target, moving);
        return target;
    }

    /** A hotbar slot whose stack may go back to the main inventory, or -1. */
    private static int displaceable(Inventory inv) {
        int sel = inv.getSelectedSlot();
        // The held slot is taken last, so the swap changes what the player holds only when it must.
        for (int i = HOTBAR - 1; i >= 0; i--) {
            if (i != sel && !isProtected(inv.getItem(i))) return i;
        }
        if (!isProtected(inv.getItem(sel))) return sel;
        for (int i = HOTBAR - 1; i >= 0; i--) {
            int k = kind(inv.getItem(i));
            for (int j = 0; j < HOTBAR; j++) {
                if (j != i && kind(inv.getItem(j)) == k) return i;
            }
        }
        return -1;
    }
}
