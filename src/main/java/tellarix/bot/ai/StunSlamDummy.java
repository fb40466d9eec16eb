package tellarix.bot.ai;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.util.EnchantmentUtils;

/** Recognises the smash weapons a stun slam or a dive is made with: a mace or a lunge spear. */
public final class StunSlamDummy {

    private StunSlamDummy() {
    }

    /** A mace, or a spear (any item carrying the lunge enchantment). */
    public static boolean isMaceOrSpear(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        return stack.is(Items.MACE) || EnchantmentUtils.hasEnchantAtLeast(stack, "lunge", 1);
    }

    /** The player holds or carries a mace or spear anywhere in the hotbar, bag or hands. */
    public static boolean carriesMaceOrSpear(Player p) {
        if (isMaceOrSpear(p.getMainHandItem()) || isMaceOrSpear(p.getOffhandItem())) return true;
        Inventory inv = p.getInventory();
        for (int i = 0; i < 36; i++) if (isMaceOrSpear(inv.getItem(i))) return true;
        return false;
    }
}
