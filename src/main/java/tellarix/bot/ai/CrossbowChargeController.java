/*
 * Charges one crossbow at a time for the bot. Each tick() call checks for arrows and picks the
 * first uncharged crossbow in hotbar slots 0..8. It then selects that crossbow and holds main-hand
 * use until the crossbow is charged, gone or timed out. chargingSlot and chargeTicks persist
 * across calls, and stop() resets both.
 */
package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.bot.InventoryWatcher;
import tellarix.util.InventoryUtils;

public final class CrossbowChargeController {
    private static final int MAX_CHARGE_TICKS = 40;

    private final ServerPlayer bot;
    /**
     * -1 means idle; a hotbar index 0..8 means a charge is in progress.
     */
    private int chargingSlot = -1;
    private int chargeTicks = 0;

    public CrossbowChargeController(ServerPlayer bot) {
        this.bot = bot;
    }

    public boolean isCharging() {
        return chargingSlot >= 0;
    }

    /**
     * Returns true only while this call kept the bot charging; false means there is nothing to
     * charge or the attempt ended.
     */
    public boolean tick() {
        if (!hasArrows()) {
            stop();
            return false;
        }
        if (chargingSlot < 0) {
            int slot = findUnchargedHotbarCrossbow();
            if (slot < 0) return false;
            chargingSlot = slot;
            chargeTicks = 0;
        }
        ItemStack cb = bot.getInventory().getItem(chargingSlot);
        // chargeTicks is pre-incremented, so with the limit at 40 the 41st call on the same
        // crossbow gives up.
        if (!cb.is(Items.CROSSBOW) || CrossbowItem.isCharged(cb) || ++chargeTicks > MAX_CHARGE_TICKS) {
            stop();
            return false;
        }
        // Only an off-hand use may be interrupted to start charging.
        if (bot.isUsingItem() && !bot.getUseItem().is(Items.CROSSBOW)) {
            if (bot.getUsedItemHand() == InteractionHand.OFF_HAND) bot.stopUsingItem();
            else { stop(); return false; }
        }
        InventoryUtils.select(bot.getInventory(), chargingSlot);
        // Starting use only when idle keeps an ongoing use from being restarted on every call.
        if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.MAIN_HAND);
        return true;
    }

    public void reset() { stop(); }

    private void stop() {
        // Releases only a crossbow use, leaving any other item use untouched.
        if (chargingSlot >= 0 && bot.isUsingItem() && bot.getUseItem().is(Items.CROSSBOW)) bot.releaseUsingItem();
        chargingSlot = -1;
        chargeTicks = 0;
    }

    private int findUnchargedHotbarCrossbow() {
        for (int i = 0; i < 9; i++) {
            ItemStack s = bot.getInventory().getItem(i);
            if (s.is(Items.CROSSBOW) && !CrossbowItem.isCharged(s)) return i;
        }
        return -1;
    }

    private boolean hasArrows() {
        if (InventoryWatcher.find(bot, ItemTags.ARROWS) >= 0) return true;
        // Slot 40 is the off-hand.
        return bot.getInventory().getItem(40).is(ItemTags.ARROWS);
    }
}
