package tellarix.util;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import tellarix.bot.ai.ItemEvaluator;

/**
 * Keeps a melee weapon in the bot's hand with its attributes in force. A stale-hit window lets a
 * set number of hits go out with the previous item's attributes (the stale swap technique).
 */
public final class MeleeWeaponGuard {

    /** Hits still allowed with stale attributes, per bot. Weak keys, as in {@link HeldShow}. */
    private static final Map<ServerPlayer, Integer> STALE = new WeakHashMap<>();

    private MeleeWeaponGuard() {}

    /** Lets the next {@code hits} weapon checks skip the equipment resync. */
    public static void allowStaleWindow(ServerPlayer bot, int hits) {
        if (hits > 0) STALE.put(bot, hits);
        else STALE.remove(bot);
    }

    public static void clearStaleWindow(ServerPlayer bot) {
        STALE.remove(bot);
    }

    /**
     * Puts the best melee weapon (highest weapon score, else a mace) into the main hand, pulling
     * it into the hotbar when needed, then resyncs equipment unless a stale window is open, which
     * this use counts down. A held weapon or mace stays in hand.
     */
    public static void ensureWeapon(ServerPlayer bot) {
        Inventory inv = bot.getInventory();
        ItemStack held = bot.getMainHandItem();
        if (!ItemEvaluator.isWeapon(held) && !ItemEvaluator.isMace(held)) {
            int best = -1, mace = -1;
            double bestScore = 0;
            for (int i = 0; i < 36; i++) {
                ItemStack s = inv.getItem(i);
                double score = ItemEvaluator.scoreWeapon(s);
                if (score > bestScore) {
                    bestScore = score;
                    best = i;
                }
                if (mace < 0 && ItemEvaluator.isMace(s)) mace = i;
            }
            int from = best >= 0 ? best : mace;
            // With no weapon at all the hand is left as it is.
            if (from >= 0) InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, from));
        }
        Integer left = STALE.get(bot);
        if (left != null) {
            if (left <= 1) STALE.remove(bot);
            else STALE.put(bot, left - 1);
            return;
        }
        EquipmentSync.syncNow(bot);
    }
}
