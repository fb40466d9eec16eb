package tellarix.bot.ai;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

/**
 * Plans and places cobweb traps on the predicted foot tile of the current target.
 *
 * Regular trap:
 *   1) {@link #tick(LivingEntity, boolean, boolean)} extrapolates the target's position
 *      {@link #PREDICT_TICKS} ticks ahead from its known movement and picks a foot tile.
 *   2) The bot must see the target and the tile must lie within reach.
 *   3) The cobweb is moved into the hotbar and selected, the bot aims at the tile for a
 *      short windup, then uses the web on the top face of the block below the tile.
 *   4) placedPos tracks the web for a while so no second trap is placed on top of it.
 *
 * Cooldown: 600-900 ticks per trap, scaled by play style. Regular traps only fire
 * when the bot's health is low or a crit is wanted, and not before a start delay.
 *
 * Hit-and-run mode (EffectiveSettings.hitWeb()): the bot hits the target, waits for
 * the knockback, then places the web on the target's predicted landing tile.
 */
public final class CobwebTrapController {

    /** Predict trap position this many ticks ahead of the target's known movement. */
    private static final int PREDICT_TICKS = 4;
    /** How close to the target and to the web position the bot must be to attempt. */
    private static final double TRAP_RANGE = 4.5;
    /** Minimum cooldown between traps. */
    private static final int COOLDOWN_MIN = 600;
    /**
     * Inclusive upper bound: rollWebCooldown draws a base of 600..900 ticks before scaling.
     */
    private static final int COOLDOWN_MAX = 900;
    /** Regular traps only fire at or below this health, unless a crit is wanted. */
    private static final float LOW_HP = 12.0f;
    /** Wait this many ticks after fight starts before first trap. */
    private static final int COMBAT_START_DELAY = 300;
    /** Ticks after a placement during which {@link #placedWebRecently()} reports true. */
    private static final int WEB_BLOCKS_PEARL_TICKS = 20;

    /**
     * One generator shared by every controller instance.
     */
    private static final Random RNG = new Random();

    // hit-and-run web: when EffectiveSettings.hitWeb() is on, the bot hits the target,
    // waits a couple of ticks for the knockback, then drops the web on the predicted
    // landing tile.
    private static final int HIT_WAIT_TICKS = 2;                       // knockback settle
    /**
     * Counted in PLACE ticks only, since hitTicks restarts at 0 on entering PLACE. It is checked
     * only while the landing tile is still out of reach.
     */
    private static final int HIT_PLACE_TIMEOUT = 26;                   // give up if still out of reach
    /** Minimum cooldown after a successful hit-and-run web. */
    private static final int HIT_WEB_CD_MIN = 140;
    /** Maximum cooldown after a successful hit-and-run web. */
    private static final int HIT_WEB_CD_MAX = 220;

    /**
     * NONE means idle. WAIT is the knockback pause after the hit. PLACE keeps trying the landing
     * tile.
     */
    private enum HitWebPhase { NONE, WAIT, PLACE }

    /** Range at which the hit-and-run web is started. */
    private double hitWebRange() {
        // Settings are read fresh on each call, so a changed attack range applies at the next
        // check.
        var c = new EffectiveSettings(bot.getScoreboardName());
        return c.attackRange();
    }

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private HitWebPhase hitPhase = HitWebPhase.NONE;
    private int hitTicks = 0;
    private LivingEntity hitTarget = null;
    private BlockPos hitLanding = null;
    private int hitWebSlot = -1;
    private int hitPrevSlot = -1;

    private int cooldown = 0;
    private BlockPos placedPos = null;
    private long placedAtTick = 0;
    /** ticks the most recently placed web stays tracked. */
    private static final int PLACED_WEB_TRACK_TICKS = 80;
    /**
     * Counts down only on regular-path ticks that reach its check, so it measures ticks with a
     * target, not elapsed time.
     */
    private int combatDelay = COMBAT_START_DELAY;
    /** Counts down after a web has been placed. */
    private int webBlockPearl = 0;

    /** Ticks spent aiming with the web selected before it is placed. */
    private static final int PLACE_WINDUP_TICKS = 3;
    /**
     * Applied after any failed placement, aborted windup or abandoned hit-and-run.
     */
    private static final int FAIL_RETRY_COOLDOWN = 60;
    private int placeWindup = 0;
    private BlockPos pendingTrapPos = null;
    private int pendingSlot = -1;
    private int prevSlot = -1;

    /** True while the trap-select + aim + place windup is in flight (or a
     *  hit-and-run web is in progress). */
    public boolean isPlacing() { return placeWindup > 0 || hitPhase != HitWebPhase.NONE; }
    /**
     * Gates only the distance to the target. The trap tile itself must still be within TRAP_RANGE.
     */
    private static final double PANIC_RANGE = 8.0;
    private static final int PANIC_GAP = 20;

    public CobwebTrapController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    /**
     * Per-tick update.
     *
     * @param target           current target or null
     * @param wantCrit         if true we should trap
     * @param pearlSuppressesWeb pearl task is mid-flight; don't try to trap
     * @return true if the controller is busy placing a web this tick
     */
    public boolean tick(LivingEntity target, boolean wantCrit, boolean pearlSuppressesWeb) {
        // an in-flight hit-and-run web takes over the tick
        if (hitPhase != HitWebPhase.NONE) return tickHitWeb();
        // Checked after the hit-phase dispatch, so turning cobwebs off does not cut short a
        // hit-and-run already in flight. While off, cooldown and webBlockPearl do not count down.
        if (!tellarix.EffectiveSettings.of(botName).useCobwebs()) return false;
        Level level = bot.level();
        if (cooldown > 0) cooldown--;
        if (webBlockPearl > 0) webBlockPearl--;

        // placement windup is in flight: check abort conditions every tick
        if (placeWindup > 0) {
            // The slot must be a hotbar index 0-8 that still holds a cobweb. Other code may have
            // moved or used the stack during the windup.
            if (pendingSlot < 0 || pendingSlot >= 9
                || !bot.getInventory().getItem(pendingSlot).is(Items.COBWEB)
                || pendingTrapPos == null
                || !tellarix.util.WebPlacer.open(level, pendingTrapPos)) {
                abortPending();
                return false;
            }
            // re-assert: combat may have swapped selection mid-windup
            tellarix.util.InventoryUtils.select(bot.getInventory(), pendingSlot);
            lookAt(pendingTrapPos);
            placeWindup--;
            // With PLACE_WINDUP_TICKS = 3, the web goes down on the third tick after the arming
            // tick.
            if (placeWindup == 0) placeCobwebNow(level);
            return true;
        }
        // Tested after the windup block, so an armed placement still completes while a pearl is in
        // flight.
        if (pearlSuppressesWeb) return false;
        // Runs before the placedPos gate below, so a vanished or stale web no longer blocks a new
        // trap.
        expirePlacedWeb(level);

        if (target == null) return false;

        // With hit-and-run on, the regular path is skipped entirely: no combatDelay, hp gate or
        // placedPos check.
        if (tellarix.EffectiveSettings.of(botName).hitWeb()) {
            if (cooldown != 0) return false;
            if (bot.distanceTo(target) > hitWebRange()) return false;
            if (!bot.hasLineOfSight(target)) return false;
            int webSlot = findCobweb();
            if (webSlot < 0) return false;
            // beginHitWeb always returns true, so the controller reports busy from the hit tick
            // on.
            return beginHitWeb(target, moveCobwebToHotbar(webSlot));
        }

        if (combatDelay > 0) { combatDelay--; return false; }
        if (bot.distanceTo(target) > TRAP_RANGE) return false;
        if (!shouldTrap(wantCrit)) return false;
        // Only one tracked web at a time; placedPos clears in expirePlacedWeb.
        if (cooldown > 0 || placedPos != null) return false;

        // has a web and can see the target
        int slot = findCobweb();
        if (slot < 0) return false;
        if (!bot.hasLineOfSight(target)) return false;

        BlockPos trapPos = predictPosition(target);
        if (trapPos == null) return false;
        if (!tellarix.util.WebPlacer.open(level, trapPos)) return false;
        // never place out of reach
        if (bot.position().distanceTo(Vec3.atCenterOf(trapPos)) > TRAP_RANGE) return false;

        // arm: swap web into hand now, fire once the windup runs out
        slot = moveCobwebToHotbar(slot);
        // Captured before selecting the web so placeCobwebNow or abortPending can restore it.
        prevSlot = tellarix.util.InventoryUtils.selected(bot.getInventory());
        pendingSlot = slot;
        pendingTrapPos = trapPos;
        tellarix.util.InventoryUtils.select(bot.getInventory(), slot);
        lookAt(trapPos);
        placeWindup = PLACE_WINDUP_TICKS;
        return true;
    }

    /** Fire window: use the cobweb on the top face of the block under the trap tile. */
    private void placeCobwebNow(Level level) {
        net.minecraft.world.entity.player.Inventory inv = bot.getInventory();
        boolean placed = false;
        if (pendingTrapPos != null && pendingSlot >= 0) {
            net.minecraft.world.item.ItemStack stack = inv.getItem(pendingSlot);
            if (stack.is(Items.COBWEB) && tellarix.util.WebPlacer.open(level, pendingTrapPos)) {
                lookAt(pendingTrapPos);
                // The bottom centre of the trap tile is the top face of the block below. Using the
                // item on that UP face puts the web into pendingTrapPos.
                Vec3 hitVec = new Vec3(pendingTrapPos.getX() + 0.5, pendingTrapPos.getY(), pendingTrapPos.getZ() + 0.5);
                net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
                    hitVec, net.minecraft.core.Direction.UP, pendingTrapPos.below(), false);
                bot.gameMode.useItemOn(bot, level, stack, InteractionHand.MAIN_HAND, hit);
                tellarix.compat.McCompat.swing(bot, InteractionHand.MAIN_HAND);
                // Success is judged by the block actually present afterwards.
                placed = level.getBlockState(pendingTrapPos).is(Blocks.COBWEB);
            }
        }
        if (placed) {
            placedPos = pendingTrapPos;
            placedAtTick = level.getGameTime();
            cooldown = rollWebCooldown();
            webBlockPearl = WEB_BLOCKS_PEARL_TICKS;
        } else {
            cooldown = FAIL_RETRY_COOLDOWN;
        }
        // The previous selection is restored whether or not the web was placed.
        if (prevSlot >= 0) tellarix.util.InventoryUtils.select(inv, prevSlot);
        pendingTrapPos = null;
        pendingSlot = -1;
        prevSlot = -1;
    }

    /** scale the 600-900 tick web cooldown by play style. */
    private float webCooldownScale() {
        // AGGRESSIVE turns the 600-900 base into 960-1440 ticks. DEFENSIVE turns it into 330-495.
        return switch (tellarix.EffectiveSettings.of(botName).playStyle()) {
            case AGGRESSIVE -> 1.6f;
            case DEFENSIVE  -> 0.55f;
            case SAFE       -> 0.7f;
            case BALANCED   -> 0.85f;
            default         -> 1.0f;
        };
    }

    /** Randomised cooldown rolled per web placement, scaled by play style. */
    private int rollWebCooldown() {
        // nextInt(301) yields 0..300, so base is 600..900 inclusive.
        int base = COOLDOWN_MIN + RNG.nextInt(COOLDOWN_MAX - COOLDOWN_MIN + 1);
        // The 40-tick floor only binds for a scale below about 0.067.
        return Math.max(40, Math.round(base * webCooldownScale()));
    }

    /** Stop tracking the last web once it's gone or stale, so the regular
     *  trap path can place again. */
    private void expirePlacedWeb(Level level) {
        if (placedPos == null) return;
        // A web that still stands stops being tracked after 80 ticks, which lets the regular path
        // trap again.
        if (!level.getBlockState(placedPos).is(Blocks.COBWEB)
                || level.getGameTime() - placedAtTick >= PLACED_WEB_TRACK_TICKS) {
            // the web is gone or too old to track
            placedPos = null;
        }
    }

    /** Restore the previous hotbar slot and reset windup state. Called when a
     *  pending placement gets cancelled mid-windup (web left the slot or the
     *  trap tile is no longer open). */
    private void abortPending() {
        cooldown = FAIL_RETRY_COOLDOWN;
        if (prevSlot >= 0) tellarix.util.InventoryUtils.select(bot.getInventory(), prevSlot);
        placeWindup = 0;
        pendingTrapPos = null;
        pendingSlot = -1;
        prevSlot = -1;
    }


    /** Snap body yaw, head yaw and pitch to point at the given tile center. */
    private void lookAt(BlockPos pos) {
        if (pos == null) return;
        // Aims at the tile centre, 0.5 in on every axis, measured from the eyes.
        double dx = pos.getX() + 0.5 - bot.getEyePosition().x;
        double dy = pos.getY() + 0.5 - bot.getEyePosition().y;
        double dz = pos.getZ() + 0.5 - bot.getEyePosition().z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Minecraft yaw is 0 facing +Z and 90 facing -X, which atan2(-dx, dz) yields. Pitch is
        // negative when looking up, hence the minus.
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, horiz)));
        bot.yHeadRot = bot.getYRot();
    }

    /**
     * Emergency web: place a web at the target's predicted foot tile at once,
     * without the windup. Uses the same cooldown, range and LOS gates as the
     * regular tick path, but bypasses the hp gate and combatDelay.
     *
     * Returns true if the web went into the world.
     */
    public boolean tryEmergencyWeb(LivingEntity target) {
        if (target == null) return false;
        if (!tellarix.EffectiveSettings.of(botName).useCobwebs()) return false;
        Level level = bot.level();
        expirePlacedWeb(level);
        // The cooldown is not decremented here; only the tick paths count it down.
        if (cooldown > 0) return false;
        if (placedPos != null) return false;             // a tracked web is still live
        // Also keeps the hitWebSlot borrowing below from clobbering an active hit-and-run.
        if (hitPhase != HitWebPhase.NONE) return false;  // already mid hit-and-run
        if (bot.distanceTo(target) > TRAP_RANGE) return false;
        if (!bot.hasLineOfSight(target)) return false;
        int slot = findCobweb();
        if (slot < 0) return false;
        BlockPos trapPos = predictPosition(target);
        if (trapPos == null || !tellarix.util.WebPlacer.open(level, trapPos)) return false;
        // never place out of reach
        if (bot.position().distanceTo(Vec3.atCenterOf(trapPos)) > TRAP_RANGE) return false;

        slot = moveCobwebToHotbar(slot);
        // Captured after the move into the hotbar, because that call may change what the selection
        // points at.
        int prev = tellarix.util.InventoryUtils.selected(bot.getInventory());
        // placeCobwebAt reads hitWebSlot, so it is borrowed for this one call and cleared right
        // after.
        hitWebSlot = slot;
        boolean placed = placeCobwebAt(level, trapPos);
        hitWebSlot = -1;
        tellarix.util.InventoryUtils.select(bot.getInventory(), prev);
        if (placed) {
            placedPos = trapPos;
            placedAtTick = level.getGameTime();
            webBlockPearl = WEB_BLOCKS_PEARL_TICKS;
            cooldown = rollWebCooldown();
        } else {
            cooldown = FAIL_RETRY_COOLDOWN;
        }
        return placed;
    }

    /** gametime of the last panic web; panic webs are at least
     *  {@link #PANIC_GAP} ticks apart. */
    private long lastPanicWeb = -PANIC_GAP;

    /**
     * Permissive web for bots with panicWeb enabled. Skips the hp gate,
     * combatDelay and the cooldown gate, and does not set a cooldown itself.
     */
    public boolean tryPanicWeb(LivingEntity target) {
        if (target == null || !target.isAlive()) return false;
        var cfg = tellarix.EffectiveSettings.of(botName);
        if (!cfg.panicWeb() || !cfg.useCobwebs()) return false;
        Level level = bot.level();
        long now = level.getGameTime();
        if (now - lastPanicWeb < PANIC_GAP) return false;
        if (hitPhase != HitWebPhase.NONE) return false;
        if (bot.distanceTo(target) > PANIC_RANGE) return false;
        if (!bot.hasLineOfSight(target)) return false;
        BlockPos fp = target.blockPosition();
        // Tests the target's current foot tile, not the predicted one.
        if (level.getBlockState(fp).is(Blocks.COBWEB)) return false;
        int slot = findCobweb();
        if (slot < 0) return false;
        BlockPos trapPos = predictPosition(target);
        if (trapPos == null || !tellarix.util.WebPlacer.open(level, trapPos)) return false;
        if (bot.position().distanceTo(Vec3.atCenterOf(trapPos)) > TRAP_RANGE) return false;
        // Stamped before placing, so a failed attempt still uses up the 20-tick gap.
        lastPanicWeb = now;
        expirePlacedWeb(level);

        slot = moveCobwebToHotbar(slot);
        int prev = tellarix.util.InventoryUtils.selected(bot.getInventory());
        hitWebSlot = slot;
        boolean placed = placeCobwebAt(level, trapPos);
        hitWebSlot = -1;
        tellarix.util.InventoryUtils.select(bot.getInventory(), prev);
        // No cooldown is set here. A successful panic web overwrites any tracked placedPos.
        if (placed) {
            placedPos = trapPos;
            placedAtTick = now;
            webBlockPearl = WEB_BLOCKS_PEARL_TICKS;
        }
        return placed;
    }

    /**
     * True for 20 ticks after any successful placement.
     */
    public boolean placedWebRecently() {
        return webBlockPearl > 0;
    }

    /**
     * Leaves placedPos, webBlockPearl and lastPanicWeb untouched. It neither reselects a saved
     * slot nor stops movement.
     */
    public void reset() {
        cooldown = 0;
        combatDelay = COMBAT_START_DELAY;
        placeWindup = 0;
        pendingTrapPos = null;
        pendingSlot = -1;
        prevSlot = -1;
        // drop any in-flight hit-and-run
        hitPhase = HitWebPhase.NONE;
        hitTicks = 0;
        hitTarget = null;
        hitLanding = null;
        hitWebSlot = -1;
        hitPrevSlot = -1;
    }

    // ---------- hit-and-run web ----------

    /** Sprint-hit the target and arm the short landing wait. */
    private boolean beginHitWeb(LivingEntity target, int webSlot) {
        hitTarget = target;
        hitWebSlot = webSlot;
        // The hit uses whatever is currently held; the web slot is only selected in PLACE.
        hitPrevSlot = tellarix.util.InventoryUtils.selected(bot.getInventory());
        lookAtEntity(target);
        // Sprint is set on the entity and through the command layer before the attack.
        bot.setSprinting(true);
        BotCommands.setSprinting(server, botName, true);
        tellarix.util.EquipmentSync.syncNow(bot);
        bot.attack(target);
        tellarix.compat.McCompat.swing(bot, InteractionHand.MAIN_HAND);
        hitPhase = HitWebPhase.WAIT;
        hitTicks = 0;
        return true;
    }

    /**
     * Advances the hit-and-run web: in WAIT the bot stops and waits for the
     * knockback, then predicts the target's landing tile; in PLACE it places
     * the web there. Ends the sequence when the target is gone or dead.
     */
    private boolean tickHitWeb() {
        // tick() returns here before its own countdown, so both counters advance during
        // hit-and-run too.
        if (cooldown > 0) cooldown--;
        if (webBlockPearl > 0) webBlockPearl--;
        // Incremented before the phase switch, so WAIT sees 1 on its first tick. Prediction
        // happens on the second tick after the hit.
        hitTicks++;
        if (hitTarget == null || !hitTarget.isAlive()) {
            endHitWeb(FAIL_RETRY_COOLDOWN);
            return false;
        }
        switch (hitPhase) {
            case WAIT -> {
                // hit done: stop moving and let the knockback play out
                // before predicting where the target lands
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
                if (hitTicks >= HIT_WAIT_TICKS) {
                    BlockPos landing = predictLanding(hitTarget);
                    if (landing == null) {
                        endHitWeb(FAIL_RETRY_COOLDOWN);
                        return false;
                    }
                    hitLanding = landing;
                    hitPhase = HitWebPhase.PLACE;
                    hitTicks = 0;
                }
                return true;
            }
            case PLACE -> { return tickHitWebPlace(); }
        }
        // Only reachable with phase NONE, which tick() never routes here.
        endHitWeb(FAIL_RETRY_COOLDOWN);
        return false;
    }

    private boolean tickHitWebPlace() {
        Level level = bot.level();
        if (hitLanding == null || !tellarix.util.WebPlacer.open(level, hitLanding)) {
            endHitWeb(FAIL_RETRY_COOLDOWN);
            return false;
        }
        Inventory inv = bot.getInventory();
        // The web may have been used or moved since the hit, so a cobweb is looked up again.
        if (hitWebSlot < 0 || hitWebSlot >= 9
                || !inv.getItem(hitWebSlot).is(Items.COBWEB)) {
            int s = findCobweb();
            if (s < 0) { endHitWeb(FAIL_RETRY_COOLDOWN); return false; }
            hitWebSlot = moveCobwebToHotbar(s);
        }
        tellarix.util.InventoryUtils.select(inv, hitWebSlot);
        lookAt(hitLanding);
        // Distance runs from the bot's feet position to the tile centre.
        double reach = bot.position().distanceTo(Vec3.atCenterOf(hitLanding));
        if (reach > TRAP_RANGE) {
            // landing out of reach: sprint toward it and retry next tick
            moveTowardLanding();
            if (hitTicks >= HIT_PLACE_TIMEOUT) {
                endHitWeb(FAIL_RETRY_COOLDOWN);
                return false;
            }
            return true;
        }
        BotCommands.stopMoving(server, botName);
        // Returns true even on a failed placement; endHitWeb has already reset the phase.
        if (placeCobwebAt(level, hitLanding)) {
            webBlockPearl = WEB_BLOCKS_PEARL_TICKS;
            // Inclusive range 140..220, not scaled by play style. placedPos is not set on this
            // path.
            endHitWeb(HIT_WEB_CD_MIN + RNG.nextInt(HIT_WEB_CD_MAX - HIT_WEB_CD_MIN + 1));
        } else {
            endHitWeb(FAIL_RETRY_COOLDOWN);
        }
        return true;
    }

    /** Turn toward the landing tile and sprint forward. */
    private void moveTowardLanding() {
        double dx = hitLanding.getX() + 0.5 - bot.getX();
        double dz = hitLanding.getZ() + 0.5 - bot.getZ();
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
        BotCommands.setSprinting(server, botName, true);
        BotCommands.moveForward(server, botName);
    }

    /**
     * Steps the target's current velocity through gravity and drag for up to
     * 40 ticks and returns the first descending position whose tile has solid
     * ground below, is open and doesn't intersect the bot; null if none.
     */
    private BlockPos predictLanding(LivingEntity target) {
        Level level = bot.level();
        double px = target.getX();
        double py = target.getY();
        double pz = target.getZ();
        net.minecraft.world.phys.Vec3 v = target.getDeltaMovement();
        double vx = v.x;
        double vy = v.y;
        double vz = v.z;
        // At most 40 simulated ticks; beyond that no landing is reported.
        for (int t = 0; t < 40; t++) {
            // Gravity and drag apply before the move; horizontal drag applies after it. For
            // example, vy = 0.4 becomes (0.4 - 0.08) * 0.98 = 0.3136.
            vy = (vy - 0.08) * 0.98;
            px += vx;
            py += vy;
            pz += vz;
            vx *= 0.91;
            vz *= 0.91;
            if (vy >= 0) continue;   // still rising: can't land yet
            // The tile is taken from the position after this tick's step.
            BlockPos foot = BlockPos.containing(px, py, pz);
            BlockPos below = foot.below();
            boolean groundBelow =
                    !level.getBlockState(below).getCollisionShape(level, below).isEmpty();
            if (!groundBelow) continue;
            if (!tellarix.util.WebPlacer.open(level, foot)) continue;
            if (overlapsBot(foot)) continue;
            return foot;
        }
        return null;
    }

    /** Uses the cobweb in {@code hitWebSlot} on the top face of the block under
     *  {@code pos}; true if a web is there afterwards. */
    private boolean placeCobwebAt(Level level, BlockPos pos) {
        net.minecraft.world.entity.player.Inventory inv = bot.getInventory();
        // Only a hotbar slot 0-8 can be used from the main hand.
        if (hitWebSlot < 0 || hitWebSlot >= 9) return false;
        net.minecraft.world.item.ItemStack stack = inv.getItem(hitWebSlot);
        if (!stack.is(Items.COBWEB)) return false;
        if (!tellarix.util.WebPlacer.open(level, pos)) return false;
        lookAt(pos);
        Vec3 hitVec = new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
                hitVec, net.minecraft.core.Direction.UP, pos.below(), false);
        bot.gameMode.useItemOn(bot, level, stack, InteractionHand.MAIN_HAND, hit);
        tellarix.compat.McCompat.swing(bot, InteractionHand.MAIN_HAND);
        return level.getBlockState(pos).is(Blocks.COBWEB);
    }

    private void lookAtEntity(LivingEntity target) {
        double dx = target.getX() - bot.getX();
        // Aims at the target's eye height, not its feet.
        double dy = target.getY() + target.getEyeHeight() - bot.getEyeY();
        double dz = target.getZ() - bot.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, horiz)));
        bot.yHeadRot = bot.getYRot();
    }

    private void endHitWeb(int cooldownTicks) {
        BotCommands.stopMoving(server, botName);
        BotCommands.setSprinting(server, botName, false);
        bot.setSprinting(false);
        // hitPrevSlot is -1 when nothing was recorded, and then selection is left alone.
        if (hitPrevSlot >= 0 && hitPrevSlot < 9) {
            tellarix.util.InventoryUtils.select(bot.getInventory(), hitPrevSlot);
        }
        hitPhase = HitWebPhase.NONE;
        hitTicks = 0;
        hitTarget = null;
        hitLanding = null;
        hitWebSlot = -1;
        hitPrevSlot = -1;
        // A longer cooldown already running is never shortened.
        cooldown = Math.max(cooldown, cooldownTicks);
    }

    /** Moves the cobweb into the hotbar via {@link InventoryUtils#moveToHotbarSafe}
     *  and returns the resulting slot index. */
    private int moveCobwebToHotbar(int slot) {
        return tellarix.util.InventoryUtils.moveToHotbarSafe(bot.getInventory(), slot);
    }

    private boolean shouldTrap(boolean wantCrit) {
        // 12.0 health is six hearts. wantCrit alone also allows the trap.
        return bot.getHealth() <= LOW_HP || wantCrit;
    }

    /** Foot tile at the target's position extrapolated {@link #PREDICT_TICKS}
     *  ticks ahead: the first tile, up to 4 blocks down and not above the bot's
     *  head level, with solid ground below. Null if none is found or that tile
     *  overlaps the bot. */
    private BlockPos predictPosition(LivingEntity target) {
        // Per-tick movement times 4. At 0.28 blocks per tick that is 1.12 blocks ahead.
        Vec3 vel = target.getKnownMovement();
        double fx = target.getX() + vel.x * PREDICT_TICKS;
        double fz = target.getZ() + vel.z * PREDICT_TICKS;
        Level level = bot.level();
        // Only X and Z are extrapolated; the search starts at the target's current Y.
        BlockPos start = BlockPos.containing(fx, target.getY(), fz);
        // Tiles more than one block above the bot's feet are skipped.
        int maxY = bot.getBlockY() + 1;
        // Scans five tiles, from the target's level down to 4 below.
        for (int dy = 0; dy <= 4; dy++) {
            BlockPos below = start.below(dy);
            if (below.getY() > maxY) continue;
            BlockPos under = below.below();
            boolean groundBelow =
                    !level.getBlockState(under).getCollisionShape(level, under).isEmpty();
            if (groundBelow) {
                // The first grounded tile decides. An overlap returns null rather than trying
                // lower tiles, and openness is left to the caller.
                return overlapsBot(below) ? null : below;
            }
        }
        return null;
    }

    /** True if the tile intersects the bot's bounding box grown by 0.3. */
    private boolean overlapsBot(BlockPos pos) {
        // inflate adds 0.3 on every side of the bot's box.
        return new net.minecraft.world.phys.AABB(pos)
                .intersects(bot.getBoundingBox().inflate(0.3));
    }


    private int findCobweb() {
        return tellarix.bot.InventoryWatcher.find(bot, Items.COBWEB);
    }

}
