package tellarix.bot.ai;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.DifficultyParams;
import tellarix.EffectiveSettings;
import tellarix.util.BrainLanes;
import tellarix.voice.VoiceLines;
import tellarix.when.WhenTriggers;

/**
 * Manages the bot's offhand slot with a fixed priority:
 *
 *   1. {@link #park park} — a manually-parked item held in the offhand for a number of ticks.
 *      Time-boxed; auto-restores to its origin slot when the timer expires.
 *      Suspends survival priorities while active.
 *   2. Totem of Undying.
 *   3. Shield — fallback when no totem exists.
 *
 * Manually-parked items in the offhand override all survival priority until their timer expires.
 */
public final class OffhandManager {

    /** Offhand slot index in PlayerInventory. */
    private static final int OFFHAND_SLOT = 40;

    private final ServerPlayer bot;

    public OffhandManager(ServerPlayer bot) {
        this.bot = bot;
    }

    // ── park (manual, time-boxed) ───────────────────────────────────────────────────────────
    //
    // A short-lived override for putting a specific item in the offhand for a fixed number of
    // ticks. Stored as bot UUID → [originSlotIdx, expiryGameTick]; the swap is done once on
    // activation and reversed on expiry. Static so the state is shared across instances.

    private static final Map<UUID, long[]> PARKS = new ConcurrentHashMap<>();

    /**
     * Park the item at {@code sourceSlot} (main inventory, 0-35) into the offhand for
     * {@code durationTicks}, then restore it to its origin slot.
     *
     * @return {@code true} if the swap was done; {@code false} if refused (health at or below
     *         10, slot out of range or empty, or a park already active).
     */
    public static boolean park(ServerPlayer bot, int sourceSlot, int durationTicks) {
        // 10 health is five hearts. At or below it the park is refused so the offhand stays free
        // for a totem or shield.
        if (bot.getHealth() <= 10f) return false;     // keep the offhand for survival at low health
        // Only the 36 main slots can be parked; armor slots and the offhand itself are excluded.
        if (sourceSlot < 0 || sourceSlot > 35) return false;
        // One park per bot at a time. A second request would otherwise overwrite the recorded
        // origin slot, and the first item could not be returned.
        if (PARKS.containsKey(bot.getUUID())) return false;

        Inventory inv = bot.getInventory();
        if (inv.getItem(sourceSlot).isEmpty()) return false;

        // Swap, not move: whatever the offhand held goes into the source slot and comes back on
        // unpark.
        OffhandManager.swap(inv, sourceSlot, OFFHAND_SLOT);
        // Example: parked at game tick 1000 for 40 ticks gives an expiry of 1040. parkActive
        // compares strictly, so the item is still parked at 1040 and restored on the first check
        // after. Expiry is only acted on when parkActive runs from tick or tickTotem.
        PARKS.put(bot.getUUID(), new long[]{sourceSlot, bot.level().getGameTime() + durationTicks});
        return true;
    }

    /** Restore a parked item now (swap back to its origin slot). Idempotent. */
    public static void unpark(ServerPlayer bot) {
        // Removing the entry before swapping makes a repeated call a no-op.
        long[] park = PARKS.remove(bot.getUUID());
        if (park == null) return;
        // Exchanges the current contents of the two slots, whatever they hold at this point.
        OffhandManager.swap(bot.getInventory(), (int) park[0], OFFHAND_SLOT);
    }

    /** True while a manually-parked item is overriding the offhand. */
    public static boolean isParked(ServerPlayer bot) {
        return PARKS.containsKey(bot.getUUID());
    }

    /** Auto-restore if the park timer has expired; returns true while parked is (still) active. */
    private boolean parkActive() {
        long[] park = PARKS.get(bot.getUUID());
        if (park == null) return false;
        if (bot.level().getGameTime() > park[1]) {
            unpark(bot);   // restore to origin slot, totem/shield logic resumes
            return false;
        }
        return true;
    }

    // ── totem ──────────────────────────────────────────────────────────────────────────────

    /** Whether the offhand held a totem at the last evaluation. */
    private boolean hadTotemLastTick = false;
    /** Ticks of difficulty-scaled reaction delay remaining before the bot re-grabs a totem
     *  after a pop. Drawn from {@code reactionMin/MaxTicks}. */
    private int totemRegrabDelay = 0;

    /** Game-tick of the last totem evaluation — evaluates at most once per tick. */
    private long lastTotemTick = Long.MIN_VALUE;

    /**
     * Swaps a totem from the main inventory into the offhand if one is available.
     * Sounds a totem-pop reaction and starts the (difficulty-scaled) re-grab delay when the
     * totem disappears from the offhand.
     * @return {@code true} if a totem is now in the offhand (or already was), or a park is active.
     */
    public boolean tickTotem() {
        // While hiding invisibly, leave the offhand alone.
        if (BotHide.hidingInvisible(bot)) return false;
        // A parked item owns the offhand — never swap a manual park for a totem.
        if (parkActive()) return true;
        // Dedup: without this, a second call in the same tick would fire the pop sound/trigger
        // twice. One evaluation per game tick is enough.
        long now = bot.level().getGameTime();
        // A repeat call in the same tick reports the offhand without touching hadTotemLastTick,
        // the pop reaction or the delay.
        if (now == lastTotemTick) return hasTotemInOffhand();
        lastTotemTick = now;

        Inventory inv = bot.getInventory();
        ItemStack offhand = inv.getItem(OFFHAND_SLOT);
        boolean hasTotem = offhand.is(Items.TOTEM_OF_UNDYING);

        // Totem just disappeared from the offhand — the pop happened — sound a reaction and
        // schedule the difficulty-scaled re-grab delay.
        if (hadTotemLastTick && !hasTotem) {
            // Any tick on which the held totem is gone counts as a pop. The shield swaps in
            // ensureShieldOffhand clear hadTotemLastTick, so replacing a totem with a shield is
            // not reported.
            VoiceLines.say(bot, VoiceLines.Event.TOTEM_POP);
            WhenTriggers.totemPop(bot);
            totemRegrabDelay = reactionTicks();
        }
        // Updated before the early returns below, so the next tick compares against this tick's
        // offhand.
        hadTotemLastTick = hasTotem;

        // Already have a totem offhand — done.
        if (hasTotem) return true;

        // Re-grab cooldown after a pop.
        if (totemRegrabDelay > 0) { totemRegrabDelay--; return false; }

        // Periodic bag re-scan (≈0.5 s) while the bag is known to have no totem.
        if (noTotemInBag && !totemScanSlot.due(bot, 10)) return false;

        // Find + stage a totem into the offhand.
        int totemIdx = findInMainInventory(Items.TOTEM_OF_UNDYING);
        // The cache is refreshed only on a real scan. It starts false, so the first call always
        // scans.
        noTotemInBag = (totemIdx == -1);
        if (totemIdx != -1) {
            swap(inv, totemIdx, OFFHAND_SLOT);
            // Marked as held right away, so losing this totem on a later tick is treated as a pop.
            hadTotemLastTick = true;
            return true;
        }
        return false;
    }

    /** Cached "no totem in bag" flag so the scan only runs on the slot cadence. */
    private final BrainLanes.Slot totemScanSlot = new BrainLanes.Slot();
    private boolean noTotemInBag;

    /** A difficulty-scaled reaction delay (ticks) drawn from {@code reactionMin/MaxTicks}. */
    private int reactionTicks() {
        DifficultyParams p = EffectiveSettings.of(bot.getScoreboardName()).difficultyParams();
        // A negative minimum is clamped to 0, and a maximum below the minimum is raised to it.
        // nextInt's bound is exclusive, hence the +1: min 2, max 5 gives nextInt(4), 0..3, so 2..5
        // ticks.
        int lo = Math.max(0, p.reactionMinTicks);
        int hi = Math.max(lo, p.reactionMaxTicks);
        return lo == hi ? lo : lo + bot.getRandom().nextInt(hi - lo + 1);
    }

    /** Totem-first offhand priority — delegates to {@link #tick(boolean)}. */
    public void tick() { tick(false); }

    /**
     * Per-tick offhand priority. When {@code preferShield} is set, the shield goes above the
     * totem; otherwise the totem has priority and a shield is only staged when no totem is
     * available.
     *
     * <p>Park always wins.
     */
    public void tick(boolean preferShield) {
        // The park is checked before hiding, so an expired park is still restored while hiding.
        if (parkActive()) return;                   // manual park always wins
        if (BotHide.hidingInvisible(bot)) return;   // hiding → no offhand swaps
        Inventory inv = bot.getInventory();
        ItemStack offhand = inv.getItem(OFFHAND_SLOT);

        if (preferShield) {
            // Shield first: keep one in the offhand or swap one in from the main inventory.
            if (OffhandManager.this.ensureShieldOffhand()) return;
        }

        // No shield preferred or available: standard totem priority.
        if (tickTotem()) return;
        // With preferShield and no shield found, don't fall through to the shield swap below.
        if (preferShield) return;
        // Read again after tickTotem rather than reusing the value from the top of the method.
        offhand = inv.getItem(OFFHAND_SLOT);
        int bestShieldIdx = findBestShieldInMainInventory();
        // The score comparison is strict, so equal-scoring shields never trade places every tick.
        if (bestShieldIdx != -1) {
            // If the offhand holds no shield, or a worse-scoring one, swap in the best shield.
            if (!offhand.is(Items.SHIELD)
                    || ItemEvaluator.scoreShield(inv.getItem(bestShieldIdx))
                    > ItemEvaluator.scoreShield(offhand)) {
                swap(inv, bestShieldIdx, OFFHAND_SLOT);
            }
        }
    }

    /**
     * Stages the best shield (by {@link ItemEvaluator#scoreShield}) from the main inventory
     * into the offhand, rescanning the bag on a periodic cadence.
     *
     * @return {@code true} if a shield is in the offhand when the scan is done.
     */
    public boolean ensureShieldOffhand() {
        // While hiding invisibly, leave the offhand alone — see {@link #tickTotem()}.
        if (BotHide.hidingInvisible(bot)) return false;
        Inventory inv = bot.getInventory();
        ItemStack offhand = inv.getItem(OFFHAND_SLOT);

        // Re-scan the inventory on the periodic cadence (≈0.5 s) so a shield dropped into the
        // bag is picked up promptly; between scans, short-circuit on shield-in-hand — or on the
        // cached "no shield in the bag" flag, which avoids probing all 36 slots every tick.
        if (!shieldScanSlot.due(bot, 10)) {
            // Between scans, only a held shield or a cached empty bag short-circuits. Otherwise
            // the scan below runs this tick anyway.
            if (offhand.is(Items.SHIELD)) {
                // Cleared so tickTotem does not treat a totem swapped out for this shield as a
                // pop.
                hadTotemLastTick = false;
                return true;
            }
            if (noShieldInBag) return false;
        }

        int bestShieldIdx = findBestShieldInMainInventory();
        // The empty-bag cache is refreshed on every full scan, whether it ran on the cadence or
        // not.
        noShieldInBag = (bestShieldIdx == -1);
        if (offhand.is(Items.SHIELD)) {
            // Already shielded — only upgrade if the bag has a strictly better one.
            if (bestShieldIdx != -1
                    && ItemEvaluator.scoreShield(inv.getItem(bestShieldIdx))
                    > ItemEvaluator.scoreShield(offhand)) {
                swap(inv, bestShieldIdx, OFFHAND_SLOT);
            }
            hadTotemLastTick = false;
            return true;
        }
        if (bestShieldIdx != -1) {
            // The previous offhand item, possibly a totem, goes into the shield's former slot.
            swap(inv, bestShieldIdx, OFFHAND_SLOT);
            hadTotemLastTick = false;
            return true;
        }
        return false; // no shield available anywhere
    }

    /** Cached "no shield in the main inventory" flag — see {@link #ensureShieldOffhand()}'s scan cadence. */
    private final BrainLanes.Slot shieldScanSlot = new BrainLanes.Slot();
    private boolean noShieldInBag;

    /** Whether a shield is in the offhand or anywhere in the main inventory. */
    public boolean hasShieldAvailable() {
        // Offhand shield is always "available".
        if (bot.getInventory().getItem(OFFHAND_SLOT).is(Items.SHIELD)) return true;
        // Scans all 36 slots on every call; the scan caches are not used here.
        return findBestShieldInMainInventory() != -1;
    }

    /** Whether the offhand already holds a shield. */
    public boolean hasShieldInOffhand() {
        return bot.getInventory().getItem(OFFHAND_SLOT).is(Items.SHIELD);
    }

    /** Whether the bot's offhand contains a Totem of Undying. */
    public boolean hasTotemInOffhand() {
        return bot.getInventory().getItem(OFFHAND_SLOT).is(Items.TOTEM_OF_UNDYING);
    }

    /**
     * Finds the first slot in the main inventory (slots 0-35) matching {@code item}.
     * @return slot index 0-35 or -1 if not found.
     */
    private int findInMainInventory(Item item) {
        Inventory inv = bot.getInventory();
        // The lowest matching index wins, so hotbar slots 0-8 are preferred over storage.
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(item)) return i;
        }
        return -1;
    }

    /**
     * Best-scoring shield across the full main inventory (slots 0-35).
     * Slots 0-8 are the hotbar and 9-35 the storage rows.
     * @return slot index 0-35 of the best shield, or -1 if no shield is carried. When
     * shields score equal the first found (lowest slot) wins.
     */
    private int findBestShieldInMainInventory() {
        Inventory inv = bot.getInventory();
        int bestIdx = -1;
        double bestScore = -1;
        for (int i = 0; i < 36; i++) {
            ItemStack stack = inv.getItem(i);
            if (tellarix.bot.ai.ItemEvaluator.isShield(stack)) {
                double s = tellarix.bot.ai.ItemEvaluator.scoreShield(stack);
                if (s > bestScore) { bestScore = s; bestIdx = i; }
            }
        }
        return bestIdx;
    }

    // ── swap helper ─────────────────────────────────────────────────────────────────────────

    private static void swap(Inventory inv, int slotA, int slotB) {
        // Both stacks are copied before either slot is written, so the second write cannot pick up
        // the first. Swapping with an empty slot simply moves the item.
        ItemStack a = inv.getItem(slotA).copy();
        ItemStack b = inv.getItem(slotB).copy();
        inv.setItem(slotA, b);
        inv.setItem(slotB, a);
    }
}
