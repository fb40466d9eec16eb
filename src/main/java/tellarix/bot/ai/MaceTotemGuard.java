package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;

import tellarix.EffectiveSettings;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;

/**
 * macetotem: when the forecast shows a mace dive about to land and the offhand holds no totem,
 * a totem is held in the main hand until the diver has landed, then the old slot comes back.
 */
public final class MaceTotemGuard {

    /** A dive landing within this many ticks raises the guard. */
    private static final int RAISE_TICKS = 12;

    private final ServerPlayer bot;
    private final String botName;
    private final MaceDiveForecast forecast;
    private int totemSlot = -1;
    private int prevSlot = -1;

    public MaceTotemGuard(ServerPlayer bot, String botName, MaceDiveForecast forecast) {
        this.bot = bot;
        this.botName = botName;
        this.forecast = forecast;
    }

    /** True while the totem is held in the main hand against a dive. */
    public boolean tick(int tickCount) {
        MaceDiveForecast.Dive dive = forecast.soonest();
        boolean threat = dive != null && dive.ticks() <= RAISE_TICKS
                && !bot.getOffhandItem().is(Items.TOTEM_OF_UNDYING)
                && EffectiveSettings.of(botName).maceTotem();
        if (!threat) { release(); return false; }
        if (totemSlot < 0 || !bot.getInventory().getItem(totemSlot).is(Items.TOTEM_OF_UNDYING)) {
            Inventory inv = bot.getInventory();
            int src = -1;
            for (int i = 0; i < 36 && src < 0; i++) if (inv.getItem(i).is(Items.TOTEM_OF_UNDYING)) src = i;
            if (src < 0) { release(); return false; }
            if (prevSlot < 0) prevSlot = InventoryUtils.selected(inv);
            totemSlot = InventoryUtils.moveToHotbarSafe(inv, src);
            if (totemSlot < 0) { release(); return false; }
        }
        reassert();
        return true;
    }

    /** Keeps the totem selected while the guard is up, whatever else changed the slot. */
    public void reassert() {
        if (totemSlot < 0) return;
        Inventory inv = bot.getInventory();
        if (InventoryUtils.selected(inv) != totemSlot) {
            if (bot.isUsingItem()) bot.stopUsingItem();
            InventoryUtils.select(inv, totemSlot);
            EquipmentSync.syncNow(bot);
        }
    }

    private void release() {
        if (totemSlot >= 0 && prevSlot >= 0) {
            InventoryUtils.select(bot.getInventory(), prevSlot);
            EquipmentSync.syncNow(bot);
        }
        totemSlot = -1;
        prevSlot = -1;
    }
}
