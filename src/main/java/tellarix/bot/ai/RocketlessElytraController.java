/*
 * Runs a tick-driven mace dive for a bot: each call to tick advances one phase of a small state
 * machine, moving from IDLE through LAUNCHING (settle, optional ender pearl, wind charge, equip
 * elytra) into GLIDING, with optional detours into REHEIGHT, and then into SMASHING, where the
 * elytra is removed so the bot falls onto the target. Every phase reads and writes the shared
 * phase, phaseTick and cached inventory slot fields, and phaseTick restarts at zero on each phase
 * change. Every exit goes through finish or abort, which restore the hotbar slot, stop movement,
 * and set a cooldown that tick counts down before another dive may start.
 */
package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.ElytraFlight;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.SwapEngine;

/**
 * Rocketless elytra dive: optional pearl, then a wind charge launch, elytra glide toward the
 * target, an optional pearl/wind-charge re-height mid-glide, and a mace smash on the way down.
 */
public final class RocketlessElytraController {

    // Launch timings with a pearl.
    private static final int TICK_FIRE_PEARL = 1;
    /**
     * With a pearl, the pearl is thrown on tick 1 and the wind charge on tick 4; from tick 5 the
     * elytra goes on as soon as the bot is airborne, and on tick 7 it goes on regardless.
     */
    private static final int TICK_FIRE_WC = 4;
    private static final int TICK_EQUIP_ELYTRA = 7;

    // Launch timings with a wind charge only.
    private static final int TICK_FIRE_WC_ONLY = 1;
    /**
     * Without a pearl, the wind charge is fired on tick 1; the elytra goes on from tick 2 if the
     * bot is airborne, and on tick 4 regardless.
     */
    private static final int TICK_WC_ONLY_ELYTRA = 4;

    /**
     * A grounded target qualifies only when it is 4 to 48 blocks away.
     */
    private static final double MIN_TRIGGER_DIST = 4.0;
    private static final double MAX_TRIGGER_DIST = 48.0;
    /**
     * A re-height is tried only when the target is more than 3 blocks above the bot.
     */
    private static final double REHEIGHT_DELTA = 3.0;
    private static final int REHEIGHT_COOLDOWN = 30;
    private static final double SMASH_ENTER_DIST = 8.0;
    /**
     * Used both as the height margin over the target needed to commit to the smash and as the fall
     * distance needed before the smash may land.
     */
    private static final double MIN_FALL_DIST = 1.5;
    /**
     * Limits on ticks spent in each phase; reaching GLIDE_MAX_TICKS aborts, reaching
     * SMASH_MAX_TICKS finishes, and SETTLE_MAX caps the pre-launch settling.
     */
    private static final int GLIDE_MAX_TICKS = 260;
    private static final int SMASH_MAX_TICKS = 60;
    private static final int COOLDOWN_TICKS = 80;
    private static final int SETTLE_MAX = 30;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    /**
     * Builds a fresh settings view on every call, so a change to the attack range takes effect
     * mid-dive.
     */
    private double smashRange() {
        return new EffectiveSettings(botName).attackRange();
    }
    /**
     * Consulted before launch and on every glide tick to decide whether a grounded target can
     * still be reached.
     */
    private final DiveCover cover = new DiveCover();
    /**
     * Runs once, right after a smash hit and before finish.
     */
    private Runnable onSmashLanded = null;

    private Phase phase = Phase.IDLE;
    /**
     * Counts the ticks spent in the current phase; enterPhase resets it to 0, and the launch
     * settling resets it again.
     */
    private int phaseTick = 0;
    /**
     * Both counters are decremented once per tick call, so they are measured in calls, not in game
     * time.
     */
    private int cooldownLeft = 0;
    private int reheightCd = 0;
    /**
     * False until the bot has stopped moving horizontally on the ground, or SETTLE_MAX ticks have
     * passed; the launch timings only start counting after that.
     */
    private boolean settled = false;
    private int settleTicks = 0;

    private boolean pearlLaunch = false;
    /**
     * The hotbar slot that was selected before the dive; it is restored on cleanup when it is in
     * the range 0 to 8.
     */
    private int prevSlot = 0;

    /**
     * Inventory indices found by canStart and beginLaunch; -1 means the item is absent.
     */
    private int maceSlot = -1;
    private int windChargeSlot = -1;
    private int pearlSlot = -1;

    /**
     * The inventory index that received the previous chest item when the elytra was put on; it
     * stays -1 if the bot was already wearing an elytra.
     */
    private int chestStashSlot = -1;

    private enum Phase { IDLE, LAUNCHING, GLIDING, REHEIGHT, SMASHING }

    public RocketlessElytraController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        // Cache the bot's name once; the bot commands below look the bot up by it.
        this.botName = bot.getScoreboardName();
    }

    public void setOnSmashLanded(Runnable callback) { this.onSmashLanded = callback; }
    public boolean isExecuting() { return phase != Phase.IDLE; }

    /**
     * Returns true while the controller is driving the bot this tick, including the tick on which
     * a dive starts, and false when it is idle, declines to start, or has just ended the dive.
     */
    public boolean tick(LivingEntity target, double dist) {
        if (cooldownLeft > 0) cooldownLeft--;
        if (reheightCd > 0) reheightCd--;

        if (phase == Phase.IDLE) {
            if (!canStart(target, dist)) return false;
            beginLaunch();
            return true;
        }

        // A target that vanishes mid-dive ends the dive through abort, which sets the shorter half
        // cooldown.
        if (target == null || !target.isAlive()) {
            abort();
            return false;
        }

        return switch (phase) {
            case LAUNCHING -> tickLaunching();
            case GLIDING -> tickGliding(target);
            case REHEIGHT -> tickReheight(target);
            case SMASHING -> tickSmashing(target);
            // Never reached, because IDLE is handled above.
            default -> false;
        };
    }

    /**
     * Besides answering yes or no, this fills maceSlot, windChargeSlot, pearlSlot and pearlLaunch,
     * and it may set cooldownLeft, so beginLaunch relies on being called right after it.
     */
    private boolean canStart(LivingEntity target, double dist) {
        if (cooldownLeft > 0 || target == null || !target.isAlive()) return false;
        if (!bot.onGround()) return false;

        // Grounded targets must be within the trigger range; airborne ones always qualify.
        boolean targetAirborne = !target.onGround() && target.fallDistance > 1.0;
        // For example, a grounded target 3 blocks away fails this check, while the same target
        // mid-jump with a fall distance of 2 passes.
        if (!targetAirborne && (dist < MIN_TRIGGER_DIST || dist > MAX_TRIGGER_DIST)) return false;

        maceSlot = findHotbar(Items.MACE);
        if (maceSlot < 0) return false;

        if (!hasUsableElytra()) return false;

        windChargeSlot = findAnywhere(Items.WIND_CHARGE);
        if (windChargeSlot < 0) return false;

        // A wind charge on cooldown could not fire at launch tick 1, so the dive is not started.
        if (bot.getCooldowns().isOnCooldown(new ItemStack(Items.WIND_CHARGE))) return false;

        if (!targetAirborne && !cover.reachable(target, bot.tickCount)) return false;
        if (!DiveCover.openAbove(bot, 6.0)) return false;

        if (ElytraSkill.skipLaunch(bot)) {
            // Back off for a while instead of re-checking every tick.
            cooldownLeft = ElytraSkill.hesitateTicks(bot);
            return false;
        }

        // The pearl route needs both the setting and a pearl somewhere in the inventory; otherwise
        // the wind-charge-only timings are used.
        pearlLaunch = EffectiveSettings.of(botName).usePearlCatch();

        if (pearlLaunch) {
            pearlSlot = findAnywhere(Items.ENDER_PEARL);
            if (pearlSlot < 0) {
                pearlLaunch = false;
            }
        }
        return true;
    }

    private void beginLaunch() {
        var inv = bot.getInventory();

        // The slot returned by moveToHotbarSafe is ignored for the pearl; the pearl is located
        // again with findHotbar below, and if it did not reach the hotbar the launch falls back to
        // a wind charge only.
        if (pearlLaunch && pearlSlot >= 9) {
            InventoryUtils.moveToHotbarSafe(inv, pearlSlot);
        }
        windChargeSlot = findAnywhere(Items.WIND_CHARGE);
        if (windChargeSlot >= 9) windChargeSlot = InventoryUtils.moveToHotbarSafe(inv, windChargeSlot);

        if (pearlLaunch) {
            pearlSlot = findHotbar(Items.ENDER_PEARL);
            if (pearlSlot < 0) pearlLaunch = false;
        }

        prevSlot = InventoryUtils.selected(bot.getInventory());
        chestStashSlot = -1;
        settled = false;
        settleTicks = 0;
        enterPhase(Phase.LAUNCHING);
    }

    /**
     * On every launch tick, movement and look interpolation are halted first; the settle step then
     * zeroes horizontal velocity, and only after settling do the numbered launch ticks run.
     */
    private boolean tickLaunching() {
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
        // Hold the look fixed for the launch so nothing turns the bot mid-launch.
        BotCommands.stopLookInterpolation(server, botName);

        // The pearl route looks straight up, so the pearl lands back on the bot after the wind
        // charge lift; the wind-charge-only route looks steeply down.
        bot.setXRot(pearlLaunch ? -90.0F : 80.0F);
        bot.setYHeadRot(bot.getYRot());
        bot.setYBodyRot(bot.getYRot());

        if (!settled) {
            bot.setDeltaMovement(0, bot.getDeltaMovement().y, 0);
            double hSpeed = Math.hypot(bot.getDeltaMovement().x, bot.getDeltaMovement().z);
            if ((bot.onGround() && hSpeed < 0.03) || ++settleTicks >= SETTLE_MAX) {
                settled = true;
                phaseTick = 0;
            }
            return true;
        }

        phaseTick++;
        // Horizontal drift is cancelled up to the firing of the wind charge: through tick 4 with a
        // pearl and through tick 1 without one.
        int stillUntil = pearlLaunch ? TICK_WC_ONLY_ELYTRA : TICK_FIRE_WC_ONLY;
        if (phaseTick <= stillUntil) {
            bot.setDeltaMovement(0, bot.getDeltaMovement().y, 0);
        }

        if (pearlLaunch) {
            // The mace is reselected on each pearl-route tick and is swapped only on the firing
            // ticks, so it is held on ticks 2 and 3 and while waiting for the elytra.
            InventoryUtils.select(bot.getInventory(), maceSlot >= 0 ? maceSlot : prevSlot);
            if (phaseTick == TICK_FIRE_PEARL) {
                InventoryUtils.select(bot.getInventory(), pearlSlot);
                firePearlUp();
            } else if (phaseTick == TICK_FIRE_WC) {
                InventoryUtils.select(bot.getInventory(), windChargeSlot);
                fireWindCharge();
            } else if (phaseTick > TICK_FIRE_WC) {
                // Equip the elytra as soon as the bot is airborne, or after a timeout.
                boolean airborne = !bot.onGround();
                boolean timedOut = phaseTick >= TICK_EQUIP_ELYTRA;
                if (airborne || timedOut) {
                    return equipAndGlide();
                }
            }
        } else {
            if (phaseTick == TICK_FIRE_WC_ONLY) {
                InventoryUtils.select(bot.getInventory(), windChargeSlot);
                fireWindCharge();
            } else if (phaseTick > TICK_FIRE_WC_ONLY) {
                boolean airborne = !bot.onGround();
                boolean timedOut = phaseTick >= TICK_WC_ONLY_ELYTRA;
                if (airborne || timedOut) {
                    return equipAndGlide();
                }
            }
        }
        return true;
    }

    private void firePearlUp() {
        // The pearl is thrown only if it is actually in the main hand; any exception from the
        // throw is swallowed so the launch sequence keeps ticking.
        var pearl = bot.getMainHandItem();
        if (pearl.is(Items.ENDER_PEARL)) {
            try { bot.gameMode.useItem(bot, bot.level(), pearl, InteractionHand.MAIN_HAND); }
            catch (Exception ignored) {}
        }
    }

    private boolean equipAndGlide() {
        // No usable elytra in the chest slot or the inventory means the bot cannot glide, so the
        // dive is aborted.
        if (!equipElytra()) {
            abort();
            return false;
        }
        ElytraFlight.beginGlide(bot);
        enterPhase(Phase.GLIDING);
        return true;
    }

    private void fireWindCharge() {
        // Fired at a downward pitch of 80 degrees so the blast pushes the bot upward.
        SwapEngine.fireWindCharge(bot, windChargeSlot, 80.0F);
    }

    private void maybeWindChargeBoost(LivingEntity target, double dist) {
        // Runs only with the technique enabled, when the target is more than 12 blocks away, and
        // on every 15th glide tick, including glide tick 0, since phaseTick has not yet been
        // incremented.
        if (!new EffectiveSettings(bot.getScoreboardName()).techniques().elytraWcBoost) return;
        if (dist <= 12.0 || phaseTick % 15 != 0) return;
        int wc = windChargeSlot;
        if (wc < 0 || wc > 8) return;

        // The bot faces backward and fires at a shallow pitch so the blast pushes it forward; the
        // view is restored only if firing fails, otherwise faceTarget turns the bot back later in
        // the same glide tick.
        float back = bot.getYRot() + 180F;
        float prevYaw = bot.getYRot();
        float prevPitch = bot.getXRot();
        bot.setYRot(back);
        if (!SwapEngine.fireWindCharge(bot, wc, 10.0F)) {
            bot.setYRot(prevYaw);
            bot.setXRot(prevPitch);
        }
    }

    /**
     * The order matters: boost, time limit, ground contact, cover check, re-height, steering, then
     * the smash commit.
     */
    private boolean tickGliding(LivingEntity target) {
        double dist = bot.distanceTo(target);

        maybeWindChargeBoost(target, dist);
        phaseTick++;

        if (phaseTick > GLIDE_MAX_TICKS) {
            abort();
            return false;
        }
        // Ignore ground contact for the first few ticks after takeoff.
        if (bot.onGround() && phaseTick > 5) { abort(); return false; }
        if (lostCover(target)) {
            abort();
            return false;
        }

        // The glide is re-asserted on every tick, not only at takeoff.
        ElytraFlight.beginGlide(bot);

        // --- re-height check (pearl + wind charge) -------------------------------
        if (pearlLaunch && reheightCd == 0
            && target.getY() - bot.getY() > REHEIGHT_DELTA
            && findAnywhere(Items.ENDER_PEARL) >= 0
            && findAnywhere(Items.WIND_CHARGE) >= 0
            && !bot.getCooldowns().isOnCooldown(new ItemStack(Items.WIND_CHARGE))
            && !bot.getCooldowns().isOnCooldown(new ItemStack(Items.ENDER_PEARL))
            && new EffectiveSettings(bot.getScoreboardName()).techniques().wcReset) {
            enterPhase(Phase.REHEIGHT);
            return true;
        }

        InventoryUtils.select(bot.getInventory(), maceSlot >= 0 ? maceSlot : prevSlot);
        faceTarget(target);
        // Steer horizontally toward the target, blended with the current velocity;
        // vertical speed is kept as is.
        Vec3 v = bot.getDeltaMovement();
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        double hd = Math.sqrt(dx * dx + dz * dz);
        if (hd > 0.5) {
            // Speed is at least 0.4; for example, v = (0.2, y, 0) with the target straight along
            // +x gives nx = 0.4 and a new x speed of 0.2 × 0.6 + 0.4 × 0.4 = 0.28.
            double speed = Math.max(0.4, Math.hypot(v.x, v.z));
            double nx = (dx / hd) * speed, nz = (dz / hd) * speed;
            bot.setDeltaMovement(v.x * 0.6 + nx * 0.4, v.y, v.z * 0.6 + nz * 0.4);
        }

        // --- commit to smash once overhead ----------------------------------------
        boolean above = bot.getY() > target.getY() + MIN_FALL_DIST;
        // dist is the 3D distance measured at the start of this tick, so the bot must be within 8
        // blocks and more than 1.5 blocks above the target.
        if (above && dist <= SMASH_ENTER_DIST) {
            // The elytra comes off mid-air here on purpose: the bot drops, and the smash requires
            // that it is no longer fall-flying.
            unequipElytra();
            enterPhase(Phase.SMASHING);
        }
        return true;
    }

    /**
     * Looks straight up, throws a pearl on tick 1 and a wind charge on tick 4, then returns to
     * gliding on tick 7; horizontal motion is zeroed through tick 4, and if no pearl is found the
     * bot returns to gliding at once.
     */
    private boolean tickReheight(LivingEntity target) {
        phaseTick++;
        BotCommands.stopLookInterpolation(server, botName);
        bot.setXRot(-90.0F);
        bot.setYHeadRot(bot.getYRot());
        bot.setYBodyRot(bot.getYRot());
        ElytraFlight.beginGlide(bot);

        if (phaseTick <= TICK_FIRE_WC) {
            bot.setDeltaMovement(0, bot.getDeltaMovement().y, 0);
        }

        if (phaseTick == 1) {
            int slot = findAnywhere(Items.ENDER_PEARL);
            if (slot < 0) { backToGlide(); return true; }
            if (slot >= 9) slot = InventoryUtils.moveToHotbarSafe(bot.getInventory(), slot);
            InventoryUtils.select(bot.getInventory(), slot);
            firePearlUp();
        } else if (phaseTick == TICK_FIRE_WC) {
            int slot = findAnywhere(Items.WIND_CHARGE);
            if (slot >= 0) {
                if (slot >= 9) slot = InventoryUtils.moveToHotbarSafe(bot.getInventory(), slot);
                InventoryUtils.select(bot.getInventory(), slot);
                windChargeSlot = slot;
                fireWindCharge();
            }
        } else if (phaseTick >= 7) {
            backToGlide();
        }
        return true;
    }

    private void backToGlide() {
        // Blocks another re-height for 30 tick calls, so the glide does not loop straight back
        // into REHEIGHT.
        reheightCd = REHEIGHT_COOLDOWN;
        ElytraFlight.beginGlide(bot);
        InventoryUtils.select(bot.getInventory(), maceSlot >= 0 ? maceSlot : prevSlot);
        enterPhase(Phase.GLIDING);
    }

    private boolean tickSmashing(LivingEntity target) {
        phaseTick++;
        if (phaseTick > SMASH_MAX_TICKS) { finish(); return false; }

        InventoryUtils.select(bot.getInventory(), maceSlot >= 0 ? maceSlot : prevSlot);

        faceTarget(target);
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        double hd = Math.sqrt(dx * dx + dz * dz);
        if (hd > 0.3) {
            // Horizontal velocity is replaced rather than blended, and the step is capped at 0.42
            // and at half the gap; for example, a 0.6-block gap gives a step of 0.3.
            double step = Math.min(0.42, hd * 0.5);
            Vec3 v = bot.getDeltaMovement();
            bot.setDeltaMovement((dx / hd) * step, v.y, (dz / hd) * step);
        }

        // The hit needs a real fall of more than 1.5 blocks, no active elytra flight, and the
        // smash gate's approval.
        boolean canSmash = bot.fallDistance > MIN_FALL_DIST && !bot.isFallFlying()
                && MaceSmashGates.botMayUseSmashFallBonus(bot);
        if (canSmash && bot.distanceTo(target) <= smashRange() && bot.hasLineOfSight(target)) {
            // Equipment is synced before the attack, so the mace in the selected slot is the one
            // used for the hit.
            EquipmentSync.syncNow(bot);
            bot.attack(target);
            McCompat.swing(bot, InteractionHand.MAIN_HAND);
            if (onSmashLanded != null) onSmashLanded.run();
            finish();
            return false;
        }
        // Landing after tick 3 without a hit ends the dive with the full cooldown.
        if (bot.onGround() && phaseTick > 3) { finish(); return false; }
        return true;
    }

    private boolean hasUsableElytra() {
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        if (isUsableElytra(chest)) return true;
        var inv = bot.getInventory();
        for (int i = 0; i < 36; i++) if (isUsableElytra(inv.getItem(i))) return true;
        return false;
    }

    private static boolean isUsableElytra(ItemStack stack) {
        // Only an elytra with at least 2 durability points left is accepted.
        return stack.is(Items.ELYTRA) && stack.getDamageValue() < stack.getMaxDamage() - 1;
    }

    private boolean equipElytra() {
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        if (isUsableElytra(chest)) return true;
        var inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            var s = inv.getItem(i);
            if (!isUsableElytra(s)) continue;
            ItemStack elytra = s.copy();
            // The elytra and the current chest item swap places; an empty chest slot leaves an
            // empty inventory slot behind, and chestStashSlot records where the swap happened.
            inv.setItem(i, chest.copy());
            bot.setItemSlot(EquipmentSlot.CHEST, elytra);
            chestStashSlot = i;
            return true;
        }
        return false;
    }

    private void unequipElytra() {
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        if (!chest.is(Items.ELYTRA)) return;
        var inv = bot.getInventory();
        if (chestStashSlot >= 0 && chestStashSlot < 36) {
            ItemStack back = inv.getItem(chestStashSlot);
            // If the stash slot no longer holds empty space or chest armor, park the
            // elytra in a free slot instead; with no free slot, swap anyway.
            boolean sacred = !back.isEmpty()
                && (back.is(net.minecraft.world.item.Items.ELYTRA)
                    || ArmorEvaluator.getSlot(back) != EquipmentSlot.CHEST);
            // When the stash slot holds something other than chest armor, the elytra goes into the
            // first empty slot and the chest slot is left empty.
            if (sacred) {
                for (int i = 0; i < 36; i++) {
                    if (inv.getItem(i).isEmpty()) {
                        inv.setItem(i, chest.copy());
                        bot.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                        return;
                    }
                }
            }
            // The default is to swap back: the stash slot's contents return to the chest slot and
            // the elytra takes their place.
            ItemStack stashed = inv.getItem(chestStashSlot).copy();
            inv.setItem(chestStashSlot, chest.copy());
            bot.setItemSlot(EquipmentSlot.CHEST, stashed);
        } else {
            // With no stash slot recorded, the elytra goes into the first empty slot, or is
            // dropped if the inventory is full.
            ItemStack overflow = chest.copy();
            bot.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            for (int i = 0; i < 36; i++) {
                if (inv.getItem(i).isEmpty()) {
                    inv.setItem(i, overflow);
                    return;
                }
            }
            McCompat.drop(bot, overflow, false);
        }
    }

    /**
     * Sets yaw, head yaw and pitch only; body rotation is left untouched.
     */
    private void faceTarget(LivingEntity target) {
        // Look toward the target's center using the dive look transform.
        float[] look = BotMath.diveLookAngles(bot.getYRot(),
            target.getX() - bot.getX(),
            target.getY() + target.getBbHeight() * 0.5 - bot.getEyeY(),
            target.getZ() - bot.getZ(), bot.isFallFlying());
        float yaw = look[0];
        float pitch = look[1];
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
        bot.setXRot(pitch);
    }

    /**
     * Return the first matching index: 0 to 8 covers the hotbar, and 0 to 35 covers the whole main
     * inventory.
     */
    private int findHotbar(Item item) {
        var inv = bot.getInventory();
        for (int i = 0; i < 9; i++) if (inv.getItem(i).is(item)) return i;
        return -1;
    }

    private int findAnywhere(Item item) {
        var inv = bot.getInventory();
        for (int i = 0; i < 36; i++) if (inv.getItem(i).is(item)) return i;
        return -1;
    }

    private void enterPhase(Phase next) { this.phase = next; this.phaseTick = 0; }
    /**
     * A finished dive waits 80 ticks before the next one, while abort waits only 40.
     */
    private void finish() { cleanupFlight(); cooldownLeft = COOLDOWN_TICKS; enterPhase(Phase.IDLE); }

    /** Cover loss is only judged while the target itself is still grounded. */
    private boolean lostCover(LivingEntity target) {
        return target.onGround() && !cover.reachable(target, bot.tickCount);
    }

    private void abort() { cleanupFlight(); cooldownLeft = COOLDOWN_TICKS / 2; enterPhase(Phase.IDLE); }

    private void cleanupFlight() {
        // Only take the elytra off once on the ground; unequipping mid-air would
        // drop the bot.
        if (bot.onGround()) unequipElytra();
        if (prevSlot >= 0 && prevSlot < 9) InventoryUtils.select(bot.getInventory(), prevSlot);
        BotCommands.stopMoving(server, botName);
    }

    /**
     * Acts only mid-dive, and then behaves like an abort, including the half cooldown.
     */
    public void reset() { if (phase != Phase.IDLE) abort(); }
}
