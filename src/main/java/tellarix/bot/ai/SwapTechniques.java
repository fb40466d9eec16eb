package tellarix.bot.ai;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.PiercingWeapon;

import tellarix.EffectiveSettings;
import tellarix.compat.McCompat;
import tellarix.settings.TechniqueConfig;
import tellarix.util.EnchantmentUtils;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.SwapEngine;

/**
 * Weapon swap combos: an attack is made with one hotbar weapon while another slot is the
 * held one, then the held slot is restored.
 *
 * Owns the multi-tick Detap sequencer (select spear and raise it → lunge → release → mace hit
 * next tick while falling, otherwise sword hit ten ticks later).
 */
public final class SwapTechniques {

    /**
     * Cooldowns are in calls. maybeSwapAttack calls tickCooldowns itself, so another outside call
     * each tick would count them down twice as fast.
     */
    private static final int CD_SWAP = 60;
    private static final int CD_LAUNCH = 80;
    private static final int CD_DETAP = 100;
    private static final int CD_BREACH = 60;

    private final ServerPlayer bot;

    private int cdMaceSwap, cdSpearMaceSwap, cdSwordWb, cdBreach, cdReach, cdDetapSpear, cdDetapBreach;

    // Detap sequencer state
    private int detapStep = 0;
    /**
     * Game tick at which the next detap step runs.
     */
    private long detapDue = -1;
    private LivingEntity detapTarget;
    private int detapPrevSlot = -1;

    // True on the tick a sword → wind burst mace swap fired.
    private boolean launchedThisTick = false;

    public SwapTechniques(ServerPlayer bot) {
        this.bot = bot;
    }

    /** True if this tick's swap launched the bot (sword → wind burst mace). Read-once: resets. */
    public boolean consumeLaunchFlag() {
        boolean v = launchedThisTick;
        launchedThisTick = false;
        return v;
    }

    public void tickCooldowns() {
        if (cdMaceSwap > 0) cdMaceSwap--;
        if (cdSpearMaceSwap > 0) cdSpearMaceSwap--;
        if (cdSwordWb > 0) cdSwordWb--;
        if (cdBreach > 0) cdBreach--;
        if (cdReach > 0) cdReach--;
        if (cdDetapSpear > 0) cdDetapSpear--;
        if (cdDetapBreach > 0) cdDetapBreach--;
    }

    /** True while a detap sequence is running. */
    public boolean isExecuting() { return detapStep > 0; }

    /** Aborts any detap sequence. */
    public void reset() {
        // Item use is stopped only while a sequence runs, so use outside a detap is left alone.
        if (detapStep > 0 && bot.isUsingItem()) bot.stopUsingItem();
        // Restore the pre-detap weapon — an interrupted lunge must not leave the spear held.
        if (detapStep > 0 && detapPrevSlot >= 0) {
            InventoryUtils.select(bot.getInventory(), detapPrevSlot);
            EquipmentSync.syncNow(bot);
        }
        detapStep = 0;
        detapDue = -1;
        detapTarget = null;
        detapPrevSlot = -1;
    }

    /**
     * Try the strongest applicable swap-attack against {@code target}. Returns true if this
     * tick was handled (caller must skip its normal attack), false to fall back.
     */
    public boolean maybeSwapAttack(LivingEntity target, double dist, EffectiveSettings effs) {
        // Cleared on every call, so the flag only ever reflects the current call.
        launchedThisTick = false;
        tickCooldowns();
        // A running detap takes every tick, and no other swap is tried.
        if (detapStep > 0) return driveDetap();
        if (target == null || !target.isAlive()) return false;
        TechniqueConfig cfg = effs.techniques();
        long now = bot.level().getGameTime();
        // Counts as falling only after more than 1.5 blocks of fall and not while gliding.
        boolean favorable = bot.fallDistance > 1.5 && !bot.isFallFlying();
        float charge = bot.getAttackStrengthScale(0f);

        // --- Detap: spear poke → lunge → mace or sword ---
        if (cfg.detapSpearMace && cdDetapSpear <= 0 && target.getHealth() <= 8f
                && dist >= 2.2 && dist <= 4.0 && findSpear() >= 0 && findMace(false) >= 0) {
            // Due now, so step 1 runs within this same call. The cooldown is set at the start, so
            // an aborted sequence still waits 100 ticks.
            detapStep = 1;
            detapDue = now;
            detapTarget = target;
            detapPrevSlot = InventoryUtils.selected(bot.getInventory());
            cdDetapSpear = CD_DETAP;
            return driveDetap();
        }
        if (cfg.detapBreach && cdDetapBreach <= 0 && target.getHealth() <= 8f && dist <= 3.0
                && McCompat.invulnerableTime(target) <= 10 && findMace(true) >= 0) {
            // Synced hit with the best Breach mace.
            SwapEngine.syncedAttack(bot, findMace(true), target);
            // No sequence is running here, so detapPrevSlot is -1 and this selects the first
            // sword, or nothing if there is none.
            restore();
            cdDetapBreach = CD_BREACH;
            return true;
        }

        // The stale swaps below need near-full charge.
        if (charge <= 0.9f) return false;

        // --- sword → Breach mace against armored targets ---
        int sword = findSword();
        if (cfg.breachSwap && cdBreach <= 0 && sword >= 0 && dist <= 3.0
                && target.getArmorValue() >= 10) {
            int breach = findMace(true);
            // The sword must already be the selected slot. The swap fires from it and then goes
            // back to it.
            if (breach >= 0 && isSynced(sword)) {
                SwapEngine.staleSwapAttack(bot, breach, target);
                restoreTo(sword);
                cdBreach = CD_BREACH;
                return true;
            }
        }
        // --- sword → wind burst mace while falling ---
        if (cfg.swordWbSwap && cdSwordWb <= 0 && sword >= 0 && favorable && dist <= 3.0) {
            int wind = findWindBurstMace();
            if (wind >= 0 && isSynced(sword)) {
                // Set before the attack so consumeLaunchFlag() sees it this tick.
                launchedThisTick = true;
                SwapEngine.staleSwapAttack(bot, wind, target);
                restoreTo(sword);
                cdSwordWb = CD_LAUNCH;
                return true;
            }
        }

        // --- spear → mace during a fall ---
        if (cfg.spearMaceSwap && cdSpearMaceSwap <= 0 && favorable && dist <= 4.0) {
            int spear = findSpear();
            int mace = findMace(false);
            if (spear >= 0 && mace >= 0 && isSynced(spear)) {
                SwapEngine.staleSwapAttack(bot, mace, target);
                restoreTo(spear);
                cdSpearMaceSwap = CD_SWAP;
                return true;
            }
        }

        // --- wind-charge→mace swap ---
        if (cfg.maceSwap && cdMaceSwap <= 0 && dist <= 3.0) {
            int mace = findMace(false);
            if (mace >= 0 && (favorable || target.getArmorValue() < 10)) {
                int windSlot = findWindCharge();
                // Starts from the wind charge slot if it is selected, else from the sword if that
                // is selected, else the swap is skipped.
                int pre = windSlot >= 0 && isSynced(windSlot) ? windSlot
                        : sword >= 0 && isSynced(sword) ? sword : -1;
                if (pre >= 0) {
                    SwapEngine.staleSwapAttack(bot, mace, target);
                    restoreTo(pre);
                    cdMaceSwap = CD_SWAP;
                    return true;
                }
            }
        }

        // --- spear synced reach: strike with the sword while the spear is held ---
        if (cfg.spearReachSwap && cdReach <= 0 && sword >= 0 && dist > 3.0 && dist <= 4.3
                && McCompat.invulnerableTime(target) <= 10) {
            // Works in the 3.0 to 4.3 block band. It strikes with the sword while the spear is the
            // selected slot, then returns to the spear.
            int spear = findSpear();
            if (spear >= 0 && isSynced(spear)) {
                SwapEngine.syncedAttack(bot, sword, target);
                restoreTo(spear);
                cdReach = CD_SWAP;
                return true;
            }
        }
        return false;
    }

    /** Drive one tick of the detap sequence. */
    private boolean driveDetap() {
        long now = bot.level().getGameTime();
        LivingEntity t = detapTarget;
        if (t == null || !t.isAlive()) {
            reset();
            return false;
        }
        // Aborts once more than 5 ticks have passed since the due tick. For example, due at 100
        // and now 106 resets. The 10-tick wait before step 5 is still honoured, because only ticks
        // after the due tick count.
        if (now > detapDue + 5) { // watchdog
            reset();
            return false;
        }

        // Waiting still returns true, so the caller skips its own attack.
        if (now < detapDue) return true;

        int spear = findSpear();
        int mace = findMace(false);
        // The final hit needs 3 blocks or less and line of sight. Without them the step only
        // restores the slot.
        boolean inRange = bot.distanceTo(t) <= 3.0 && bot.hasLineOfSight(t);
        switch (detapStep) {
            case 1 -> { // select the spear and start using it
                if (spear < 0) { reset(); return false; }
                InventoryUtils.select(bot.getInventory(), spear);
                EquipmentSync.syncNow(bot);
                SwapEngine.useDown(bot, InteractionHand.MAIN_HAND);
                detapStep = 2;
                // Steps 1, 2 and 3 run one tick apart.
                detapDue = now + 1;
                return true;
            }
            case 2 -> { // press the lunge
                ItemStack held = bot.getMainHandItem();
                PiercingWeapon lunge = held.get(DataComponents.PIERCING_WEAPON);
                if (lunge != null && bot.isUsingItem()) lunge.attack(bot, EquipmentSlot.MAINHAND);
                detapStep = 3;
                detapDue = now + 1;
                return true;
            }
            case 3 -> { // release; mace next tick while falling, otherwise sword later
                SwapEngine.useUp(bot);
                // The fall is judged at release. Step 4 follows one tick later, and step 5
                // (default) ten ticks later.
                detapStep = bot.fallDistance > 1.5 && !bot.isFallFlying() ? 4 : 5;
                detapDue = now + (detapStep == 4 ? 1 : 10);
                return true;
            }
            case 4 -> { // falling: swap to the mace and swing
                if (mace >= 0 && inRange) SwapEngine.syncedAttack(bot, mace, t);
                // restore() must come before reset(), because reset() clears detapPrevSlot.
                restore();
                reset();
                return true;
            }
            default -> { // not falling: swing with the sword
                int sword = findSword();
                if (sword >= 0 && inRange) SwapEngine.syncedAttack(bot, sword, t);
                restore();
                reset();
                return true;
            }
        }
    }

    // --- helpers ---

    /** Restore a valid slot after a swap: the detap-start slot during a sequence, else the sword. */
    private void restore() {
        // With no sword and no sequence, this passes -1 and nothing is selected.
        restoreTo(detapPrevSlot >= 0 ? detapPrevSlot : findSword());
    }

    private void restoreTo(int slot) {
        // Only hotbar indices 0 to 8 are selected.
        if (slot < 0 || slot > 8) return;
        InventoryUtils.select(bot.getInventory(), slot);
        EquipmentSync.syncNow(bot);
    }

    private boolean isSynced(int slot) {
        return InventoryUtils.selected(bot.getInventory()) == slot;
    }

    private int findSword() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++) if (inv.getItem(i).is(ItemTags.SWORDS)) return i;
        return -1;
    }

    private int findSpear() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            // Any piercing weapon matches here, with no Lunge or non-mace filter, unlike the
            // dash's spearSlot().
            if (!s.isEmpty() && s.get(DataComponents.PIERCING_WEAPON) != null) return i;
        }
        return -1;
    }

    /** A mace slot, or -1. With {@code needsBreach}, returns the highest-Breach mace and
     *  only if it has Breach at all. */
    private int findMace(boolean needsBreach) {
        Inventory inv = bot.getInventory();
        int bestBreach = -1, bestBreachLvl = -1, anyMace = -1;
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.is(Items.MACE)) continue;
            int breach = EnchantmentUtils.getEnchantLevel(s, "breach");
            // Strict > keeps the lowest slot on ties. Starting bestBreachLvl at -1 records a mace
            // even at level 0, so needsBreach checks for level 1 or higher.
            if (breach > bestBreachLvl) { bestBreachLvl = breach; bestBreach = i; }
            if (anyMace < 0) anyMace = i;
        }
        if (needsBreach) return bestBreachLvl >= 1 ? bestBreach : -1;
        return anyMace;
    }

    private int findWindCharge() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++) if (inv.getItem(i).is(Items.WIND_CHARGE)) return i;
        return -1;
    }

    /** First hotbar mace with Wind Burst, or -1. */
    private int findWindBurstMace() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(Items.MACE) && EnchantmentUtils.getEnchantLevel(s, "wind_burst") >= 1) return i;
        }
        return -1;
    }
}
