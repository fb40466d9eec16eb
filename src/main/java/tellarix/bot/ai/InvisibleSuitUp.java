package tellarix.bot.ai;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import tellarix.TellaRix;
import tellarix.util.VexLog;

/**
 * Puts armour back on bots that went invisible ({@link BotHide}), one piece at a time with short
 * randomised pauses between pieces.
 */
public final class InvisibleSuitUp {

    /** Boots, legs, helmet, chest. */
    private static final EquipmentSlot[] ORDER = {
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.HEAD, EquipmentSlot.CHEST
    };

    /** Per-bot suit-up state, keyed by UUID. */
    private static final class State {
        /** Index into {@link #ORDER} of the next slot to equip; {@code -1} = not running. */
        int step = -1;
        /** Ticks until the next equip step should fire. */
        int timer;
        /** Shorter pauses between pieces. */
        boolean fast;
        /** Set once a suit-up pass finishes; an invisible bot then no longer counts as holding armour back. */
        boolean released;
    }

    /**
     * Concurrent map; an entry is dropped only once a pass has finished and invisibility has
     * ended.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private InvisibleSuitUp() {
    }

    /** True while a suit-up is underway, while the bot hides invisibly, or while it is invisible,
     *  not yet released and wears no armour. */
    public static boolean holdsArmour(ServerPlayer bot) {
        State s = STATES.get(bot.getUUID());
        // A suit-up already in progress always holds armour.
        if (s != null && s.step >= 0) return true;
        if (BotHide.hidingInvisible(bot)) return true;
        if (!bot.hasEffect(MobEffects.INVISIBILITY)) return false;
        // Once released, an invisible bot with no armour no longer holds it back.
        if (s != null && s.released) return false;
        return wearsNoArmour(bot);
    }

    /** Returns {@code true} when the suit-up started or is already underway. */
    public static boolean callToArms(ServerPlayer bot) {
        return start(bot, false);
    }

    /** Suit-up with no initial delay and short pauses between pieces. Same end state as {@link #callToArms}. */
    public static boolean comeOut(ServerPlayer bot) {
        return start(bot, true);
    }

    public static void tick(ServerPlayer bot) {
        UUID id = bot.getUUID();
        State s = STATES.get(id);
        // Drop finished state once invisibility has worn off.
        if (s != null && s.step < 0 && !bot.hasEffect(MobEffects.INVISIBILITY)) {
            STATES.remove(id);
            return;
        }
        if (s != null && s.step >= 0) {
            // Post-decrement: a timer of 0 fires on this tick, and a timer of 3 fires on the
            // fourth.
            if (s.timer-- > 0) return;
            // Slots with nothing better to wear are skipped within the same tick, so pauses follow
            // only pieces actually put on.
            while (s.step < ORDER.length) {
                EquipmentSlot slot = ORDER[s.step++];
                if (equipBest(bot, slot)) {
                    // Fast suit-up waits 2 ticks between pieces, otherwise 4-7.
                    s.timer = s.fast ? 2 : (4 + ThreadLocalRandom.current().nextInt(4));
                    return;
                }
            }
            // Every slot tried: mark done and released.
            s.step = -1;
            s.released = true;
            return;
        }
        // Hurt while still holding armour back: suit up at once.
        if (bot.hurtTime > 0 && holdsArmour(bot)) start(bot, true);
    }

    /** Starts the suit-up if the bot holds armour back and has some to wear; true when started or already underway. */
    private static boolean start(ServerPlayer bot, boolean fast) {
        // Nothing starts when the main inventory holds no armour, even if armour is held back.
        if (!holdsArmour(bot) || !hasArmourToWear(bot)) return false;
        // A second call joins a suit-up already underway instead of restarting it.
        State s = STATES.computeIfAbsent(bot.getUUID(), k -> new State());
        if (s.step < 0) {
            s.step = 0;
            // Fast starts on the next tick; otherwise after 2-7 ticks.
            s.timer = fast ? 0 : (2 + ThreadLocalRandom.current().nextInt(6));
        }
        // A fast request speeds up a running suit-up, never slows it down.
        s.fast |= fast;
        return true;
    }

    /** True when no armour slot holds an item. */
    private static boolean wearsNoArmour(ServerPlayer bot) {
        for (EquipmentSlot slot : ORDER) {
            if (!bot.getItemBySlot(slot).isEmpty()) return false;
        }
        return true;
    }

    /** True when the main inventory holds any armour piece. */
    private static boolean hasArmourToWear(ServerPlayer bot) {
        Inventory inv = bot.getInventory();
        // Slots 0-35 cover the hotbar and main inventory; worn pieces and the offhand are not
        // counted.
        for (int i = 0; i < 36; i++) if (ArmorEvaluator.isArmor(inv.getItem(i))) return true;
        return false;
    }

    /** Swaps the best-scoring main-inventory armour for this slot with whatever is worn; false if nothing beats it. */
    static boolean equipBest(ServerPlayer bot, EquipmentSlot slot) {
        Inventory inv = bot.getInventory();
        ItemStack worn = bot.getItemBySlot(slot);
        int best = -1;
        // Starting from the worn piece's score means only a strictly better piece is swapped in;
        // on a tie the worn piece stays.
        double bestScore = ArmorEvaluator.score(worn);
        for (int i = 0; i < 36; i++) {
            ItemStack cand = inv.getItem(i);
            if (!ArmorEvaluator.isArmor(cand) || ArmorEvaluator.getSlot(cand) != slot) continue;
            double sc = ArmorEvaluator.score(cand);
            if (sc > bestScore) {
                bestScore = sc;
                best = i;
            }
        }
        if (best < 0) return false;
        ItemStack piece = inv.getItem(best).copy();
        // The worn piece takes the candidate's inventory slot, so nothing is dropped; an empty
        // armour slot leaves that inventory slot empty.
        inv.setItem(best, worn.isEmpty() ? ItemStack.EMPTY : worn.copy());
        bot.setItemSlot(slot, piece);
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' suits up: {}", bot.getScoreboardName(), piece.getHoverName().getString());
        return true;
    }
}
