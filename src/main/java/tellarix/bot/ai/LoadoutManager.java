package tellarix.bot.ai;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.util.EnchantmentUtils;
import tellarix.util.InventoryUtils;

/**
 * Keeps one of each go-to weapon (mace, bow, crossbow, wind charge, sword,
 * axe, lunge spear, riptide trident) on the bot's hotbar, pulling it up
 * from the main inventory when it is only found there.
 */
public final class LoadoutManager {

    private static final int HOTBAR_END = 9;
    private static final int INVENTORY_END = 36;

    private final ServerPlayer bot;

    public LoadoutManager(ServerPlayer bot) {
        this.bot = bot;
    }

    /**
     * One tool per category. Each predicate returns true if the given item
     * belongs to that category.
     */
    private static final List<Predicate<ItemStack>> PROTECTED = List.of(
        s -> s.is(Items.MACE),
        s -> s.is(Items.BOW),
        s -> s.is(Items.CROSSBOW),
        s -> s.is(Items.WIND_CHARGE),
        s -> s.is(ItemTags.SWORDS),
        s -> s.is(ItemTags.AXES),
        s -> EnchantmentUtils.hasEnchantAtLeast(s, "lunge", 3),
        s -> s.is(Items.TRIDENT) && EnchantmentUtils.hasEnchantAtLeast(s, "riptide", 3)
    );

    /**
     * One bit per category, so with 8 categories this is 0xFF. Category k is bit k, and the order
     * must match ensureFrom. An int limits this to at most 31 categories.
     */
    private static final int PROTECTED_MASK = (1 << PROTECTED.size()) - 1;

    /** Bitmask, 1 bit per protected category in {@code mask}, if an item is in that category. */
    private static int classify(ItemStack s, int mask) {
        int m = 0;
        for (int k = 0; k < PROTECTED.size(); k++) {
            if ((mask & (1 << k)) != 0 && PROTECTED.get(k).test(s)) m |= 1 << k;
        }
        return m;
    }

    public void tick() {
        Inventory inv = bot.getInventory();
        // Computed once so empty slots cost no predicate calls per slot.
        int emptyMask = classify(ItemStack.EMPTY, PROTECTED_MASK);

        // Single scan: collect all protected items present (handles multiple
        // categories in one tick). Tracks the first slot we found each kind at.
        int present = 0;
        // An entry of 0 means "not found". Main-inventory slots start at 9, so 0 never collides
        // with a real source slot.
        final int[] firstFoundInInventory = new int[PROTECTED.size()];

        // Pass 1 = hotbar.
        int hotbarKinds = 0;
        for (int i = 0; i < HOTBAR_END; i++) {
            ItemStack s = inv.getItem(i);
            // Only categories not yet seen on the hotbar are tested. For example, once a bow has
            // been seen (bit 1), later slots skip the bow predicate.
            hotbarKinds |= s.isEmpty() ? emptyMask : classify(s, ~hotbarKinds & PROTECTED_MASK);
        }
        present |= hotbarKinds;
        int missing = PROTECTED_MASK & ~hotbarKinds;

        // Pass 2 = main inventory, only for kinds not already on hotbar.
        // Records where each kind lives so we know its slot for pull.
        if (missing != 0) {
            // Stops early once every missing category has a known source slot.
            for (int i = HOTBAR_END; i < INVENTORY_END && missing != 0; i++) {
                ItemStack s = inv.getItem(i);
                int kinds = s.isEmpty() ? emptyMask & missing : classify(s, missing);
                if (kinds == 0) continue;
                // Record the lowest-slot location for each newly-found kind.
                for (int k = 0; k < PROTECTED.size(); k++) {
                    // Slots are scanned in ascending order and found kinds leave the missing mask,
                    // so each entry is set once, to the lowest slot.
                    if ((kinds & (1 << k)) != 0 && firstFoundInInventory[k] == 0) {
                        firstFoundInInventory[k] = i;
                    }
                }
                present |= kinds;
                missing &= ~kinds;
            }
        }

        // Pull the first kind found only in the main inventory, then make
        // sure every later category is on the hotbar as well.
        int toPull = present & ~hotbarKinds;
        if (toPull == 0) return;

        // Find first set bit + its source slot.
        for (int k = 0; k < PROTECTED.size(); k++) {
            // The lowest-index category wins. For example, toPull = 0b00100100 pulls the crossbow
            // (k = 2), then ensureFrom(3) covers the wind charge onwards, including the lunge item
            // at bit 5. Lower categories were not in toPull and are absent from the inventory.
            if ((toPull & (1 << k)) != 0) {
                pull(inv, firstFoundInInventory[k]);
                ensureFrom(inv, k + 1);
                return;
            }
        }
    }

    /** Ensures every category from index {@code from} onwards is on the hotbar. */
    private void ensureFrom(Inventory inv, int from) {
        // Each check rescans the live inventory, because an earlier pull may have moved items. At
        // most one pull happens per category.
        if (from <= 0) ensureExactItem(inv, Items.MACE);
        if (from <= 1) ensureExactItem(inv, Items.BOW);
        if (from <= 2) ensureExactItem(inv, Items.CROSSBOW);
        if (from <= 3) ensureExactItem(inv, Items.WIND_CHARGE);
        if (from <= 4) ensureTagged(inv, ItemTags.SWORDS);
        if (from <= 5) ensureTagged(inv, ItemTags.AXES);
        if (from <= 6) ensureLungeSpear(inv);
        if (from <= 7) ensureRiptideTrident(inv);
    }

    private void pull(Inventory inv, int from) {
        // If hotbar has any free or non-protected slot, pull to there.
        boolean hasFillerSlot = false;
        for (int i = 0; i < HOTBAR_END && !hasFillerSlot; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !InventoryUtils.isProtected(s)) hasFillerSlot = true;
        }
        if (!hasFillerSlot) {
            // Hotbar is full of protected items. Skip if slot 8 is the SOLE
            // hotbar holder of its kind — pulling would break that category.
            if (isSoleProtected(inv, HOTBAR_END - 1)) return;
        }
        InventoryUtils.moveToHotbarSafe(inv, from);
    }

    /** True iff {@code slot} contains a protected item AND no other hotbar slot
     *  holds the same category. Used to block sole-holder displacement. */
    private static boolean isSoleProtected(Inventory inv, int slot) {
        ItemStack held = inv.getItem(slot);
        if (held.isEmpty()) return false;
        // An item matching several categories counts as sole if it is the only holder of any one
        // of them.
        for (Predicate<ItemStack> kind : PROTECTED) {
            if (!kind.test(held)) continue;
            // They're a holder of this kind. Sole iff no other slot has it.
            boolean elsewhere = false;
            for (int i = 0; i < HOTBAR_END && !elsewhere; i++) {
                if (i == slot) continue;
                if (kind.test(inv.getItem(i))) elsewhere = true;
            }
            if (!elsewhere) return true;
        }
        return false;
    }

    private void ensureExactItem(Inventory inv, Item item) {
        for (int i = 0; i < HOTBAR_END; i++) {
            if (inv.getItem(i).is(item)) return;
        }
        for (int i = HOTBAR_END; i < INVENTORY_END; i++) {
            if (inv.getItem(i).is(item)) {
                pull(inv, i);
                return;
            }
        }
    }

    private void ensureTagged(Inventory inv, TagKey<Item> tag) {
        for (int i = 0; i < HOTBAR_END; i++) {
            if (inv.getItem(i).is(tag)) return;
        }
        for (int i = HOTBAR_END; i < INVENTORY_END; i++) {
            if (inv.getItem(i).is(tag)) {
                pull(inv, i);
                return;
            }
        }
    }

    private void ensureLungeSpear(Inventory inv) {
        for (int i = 0; i < HOTBAR_END; i++) {
            // Any item type qualifies here. Only the riptide check also requires a trident.
            if (EnchantmentUtils.hasEnchantAtLeast(inv.getItem(i), "lunge", 3)) return;
        }
        for (int i = HOTBAR_END; i < INVENTORY_END; i++) {
            if (EnchantmentUtils.hasEnchantAtLeast(inv.getItem(i), "lunge", 3)) {
                pull(inv, i);
                return;
            }
        }
    }

    private void ensureRiptideTrident(Inventory inv) {
        for (int i = 0; i < HOTBAR_END; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(Items.TRIDENT) && EnchantmentUtils.hasEnchantAtLeast(s, "riptide", 3)) return;
        }
        for (int i = HOTBAR_END; i < INVENTORY_END; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(Items.TRIDENT) && EnchantmentUtils.hasEnchantAtLeast(s, "riptide", 3)) {
                pull(inv, i);
                return;
            }
        }
    }
}
