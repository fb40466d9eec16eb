package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

import tellarix.bot.InventoryWatcher;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

/**
 * Mace + wind charge combo, driven per tick by the caller.
 *
 * <h3>Phases</h3>
 *
 * <ol>
 *   <li>{@link Phase#IDLE} — scan for trigger conditions.</li>
 *   <li>{@link Phase#LAUNCHING} — throw wind charge at 80° pitch.</li>
 *   <li>{@link Phase#AIRBORNE} — track target horizontally, hold mace,
 *       wait until falling.</li>
 *   <li>{@link Phase#SMASHING} — descend, attack in range when
 *       fall distance &gt; 1.5.</li>
 *   <li>Cooldown back to Idle.</li>
 * </ol>
 */
public final class MaceController
{

    // ── phase enum ──────────────────────────────────────────────────

    private enum Phase { IDLE, LAUNCHING, AIRBORNE, SMASHING }

    // ── constants ───────────────────────────────────────────────────

    /** Max distance to target at trigger. */
    private static final double TRIGGER_RANGE = 7.0;

    /** Ticks spent in the launching phase before the throw. */
    private static final int LAUNCH_WINDUP_TICKS = 2;

    /** Min fall distance for a bonus-delivering smash to count. */
    private static final double MIN_FALL_DIST     = 1.5;

    /** Maximum airborne ticks before we give up (target flew off). */
    private static final int MAX_AIRBORNE_TICKS   = 80;

    /** Maximum smash ticks before aborting (no fall = lost target). */
    private static final int MAX_SMASH_TICKS      = 40;

    /** Cooldown after a completed combo. */
    private static final int COOLDOWN_TICKS       = 40;

    /**
     * Settings are read fresh on each call, so a range change takes effect mid-combo.
     */
    private double attackRange() {
        return new tellarix.EffectiveSettings(bot.getScoreboardName()).attackRange();
    }

    // ── state ───────────────────────────────────────────────────────

    private Phase phase         = Phase.IDLE;
    private int   phaseTick     = 0;
    private int   cooldownLeft  = 0;
    private double launchY      = 0.0;
    private double targetHeight = 0.0;
    private int   prevSlot      = 0;
    private int   maceSlot      = -1;
    private int   windChargeSlot = -1;

    // ── deps ────────────────────────────────────────────────────────

    private final ServerPlayer    bot;
    private final MinecraftServer server;

    public MaceController(ServerPlayer bot, MinecraftServer server) {
        this.bot      = bot;
        this.server   = server;
    }

    /**
     * Per-tick entry. Caller is responsible for computing distance.
     * Returns TRUE if the mace controller consumed the tick (so the
     * caller skips its own melee logic).
     */
    public boolean tick(LivingEntity target, double dist) {
        // Counts down on every call, whatever the phase. A cooldown of 20 set on one tick blocks
        // IDLE for the next 19 calls, and a trigger is possible again on the 20th.
        if (cooldownLeft > 0) cooldownLeft--;

        return switch (phase) {
            case IDLE       -> tickIdle(target, dist);
            case LAUNCHING  -> tickLaunching();
            case AIRBORNE   -> tickAirborne(target);
            case SMASHING   -> tickSmashing(target);
        };
    }

    /** True while the combo is running. Caller can use this to suppress
     * the regular melee path. */
    public boolean isExecuting() {
        return phase != Phase.IDLE;
    }

    /** Do we have a mace AND a wind charge in the hotbar? */
    public boolean hasGearForCombo() {
        return findMaceSlot() >= 0 && findWindChargeSlot() >= 0;
    }

    /** Reset everything, restoring the previous slot if mid-combo. */
    public void reset() {
        if (phase != Phase.IDLE) {
            InventoryUtils.select(bot.getInventory(), prevSlot);
        }
        phase = Phase.IDLE;
        phaseTick = 0;
    }

    // ── phase ticks ─────────────────────────────────────────────────

    private boolean tickIdle(LivingEntity target, double dist) {
        if (!tellarix.EffectiveSettings.of(bot.getScoreboardName()).techniques().windchargeMace) return false;
        if (target == null || !target.isAlive()) return false;
        if (cooldownLeft > 0) return false;
        // Starting on the ground makes launchY the ground height that heightGained is measured
        // from.
        if (!bot.onGround()) return false;          // never start airborne
        if (dist > TRIGGER_RANGE) return false;

        // Gate behind wc full cooldown if the setting is on. Without this
        // the bot spam-fires weak wind charges the instant they recharge.
        if (new tellarix.EffectiveSettings(bot.getScoreboardName()).techniques().wcFullCooldownDiscipline
                && bot.getCooldowns().isOnCooldown(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.WIND_CHARGE))) {
            return false;
        }

        // Slots are resolved again at each trigger and then reused unchanged through every later
        // phase.
        maceSlot        = findMaceSlot();
        windChargeSlot  = findWindChargeSlot();
        if (maceSlot < 0 || windChargeSlot < 0) return false;

        // Per-tick roll from the bot's effective settings.
        if (!tellarix.EffectiveSettings.of(bot.getScoreboardName()).roll()) {
            // A failed roll costs a 20-tick cooldown, so the roll happens about once per 20 ticks
            // rather than on every tick.
            cooldownLeft = 20;
            return false;
        }

        // Captured before any slot change, so abort and the finished combo both return to the slot
        // held before the trigger.
        prevSlot     = bot.getInventory().getSelectedSlot();
        targetHeight = rollTargetHeight();

        // The throw happens in the following LAUNCHING ticks.
        enterPhase(Phase.LAUNCHING);
        return true;
    }

    private boolean tickLaunching() {
        phaseTick++;
        String name = bot.getScoreboardName();
        InventoryUtils.select(bot.getInventory(), windChargeSlot);

        // Aim hard down at 80° pitch.
        bot.setXRot(80f);
        BotCommands.stopMoving(server, name);
        bot.setSprinting(false);

        // With a windup of 2, the first LAUNCHING tick only aims and stops, and the jump and throw
        // happen on the second.
        if (phaseTick >= LAUNCH_WINDUP_TICKS) {
            launchY = bot.getY();
            // Crouch boost: if enabled, sneak for this launch.
            boolean crouch = new tellarix.EffectiveSettings(bot.getScoreboardName())
                    .techniques().wcCrouchBoost;
            // The sneak is set before the jump and throw so that it applies to this launch.
            if (crouch) bot.setShiftKeyDown(true);
            BotCommands.jumpOnce(server, bot.getScoreboardName());
            fireWindCharge();
            // faceTarget() releases the sneak on the next airborne tick.
            if (crouch) crouchBoostActive = true;
            enterPhase(Phase.AIRBORNE);
        }
        return true;
    }

    private boolean tickAirborne(LivingEntity target) {
        phaseTick++;
        if (target == null || !target.isAlive()) {
            abort();
            return false;
        }
        // Strictly greater, so the abort happens on the 81st airborne tick.
        if (phaseTick > MAX_AIRBORNE_TICKS) {
            abort();
            return false;
        }

        InventoryUtils.select(bot.getInventory(), maceSlot);
        double heightGained = bot.getY() - launchY;
        double yVel         = bot.getDeltaMovement().y;

        // Keep facing target so we slam them when we come down.
        faceTarget(target);
        driftToward(target);

        // Conditions to start the slam:
        //   - we've reached target height AND are descending, OR
        //   - we're descending after more than 20 airborne ticks
        boolean reachedGoal = yVel < -0.05 && heightGained >= targetHeight;
        // Fallback for when targetHeight is never reached: any real descent after 20 airborne
        // ticks starts the slam.
        boolean alreadyFalling = yVel < -0.05 && phaseTick > 20;

        if (reachedGoal || alreadyFalling) {
            enterPhase(Phase.SMASHING);
        }
        return true;
    }

    private boolean tickSmashing(LivingEntity target) {
        phaseTick++;
        if (target == null || !target.isAlive()) { abort(); return false; }
        if (phaseTick > MAX_SMASH_TICKS)         { abort(); return false; }

        InventoryUtils.select(bot.getInventory(), maceSlot);
        faceTarget(target);
        driftToward(target);

        // Recomputed here. The dist passed to tick() is only used in IDLE.
        double dist = bot.distanceTo(target);
        boolean inRange = dist <= attackRange();
        boolean hasFall = bot.fallDistance > MIN_FALL_DIST
                && MaceSmashGates.botMayUseSmashFallBonus(bot);
        // The phaseTick guard ignores ground contact during the first three smash ticks.
        boolean landed  = bot.onGround() && phaseTick > 3;

        if (inRange && hasFall) {
            // Never force bot.attack() through a wall. Only swing while we
            // actually see the target; otherwise keep tracking, and abort
            // once on the ground still without sight.
            if (!bot.hasLineOfSight(target)) {
                if (landed) { abort(); return false; }
                return true; // keep tracking
            }

            // Sprint while executing the dive.
            bot.setSprinting(true);

            // Stun-slam routine: axe-stun / mace smash variants.
            tellarix.EffectiveSettings ssEffs =
                    tellarix.EffectiveSettings.of(bot.getScoreboardName());
            tellarix.settings.TechniqueConfig ssCfg = ssEffs.techniques();
            tellarix.util.StunSlam.Result ssRes =
                    stunSlam.tick(bot, target, findAxeSlot(), maceSlot,
                            ssCfg.stunSlamVariant, ssCfg.stunSlam,
                            ssEffs);
            // HOLD leaves the phase and slots as they are, so StunSlam continues on the next tick.
            if (ssRes == tellarix.util.StunSlam.Result.HOLD) return true; // mid-combo
            // Any result other than HOLD or SMASHED falls back to a plain mace hit.
            if (ssRes != tellarix.util.StunSlam.Result.SMASHED) {
                // Otherwise: plain mace hit.
                InventoryUtils.select(bot.getInventory(), maceSlot);
                tellarix.util.EquipmentSync.syncNow(bot);
                bot.attack(target);
                tellarix.compat.McCompat.swing(bot, InteractionHand.MAIN_HAND);
            }
            InventoryUtils.select(bot.getInventory(), prevSlot);
            cooldownLeft = COOLDOWN_TICKS;
            enterPhase(Phase.IDLE);
            // Returning false lets the caller's own melee run on the same tick the combo ends.
            return false;   // hand control back this tick
        }

        // Out of reach / not falling — give up once landed.
        if (landed) { abort(); return false; }
        return true;
    }

    // ── helpers ─────────────────────────────────────────────────────

    private void enterPhase(Phase p) { phase = p; phaseTick = 0; }

    private void abort() {
        InventoryUtils.select(bot.getInventory(), prevSlot);
        // A failed combo cools down for 20 ticks, half of the 40 used after a completed hit.
        cooldownLeft = 20;
        enterPhase(Phase.IDLE);
    }

    private void fireWindCharge() {
        // Shared charge-and-release path, thrown at 80° pitch.
        tellarix.util.SwapEngine.fireWindCharge(bot, windChargeSlot, 80f);
    }

    private int findMaceSlot() {
        // Best (highest-scored) mace in the hotbar; returns -1 unless the
        // first mace found is in the hotbar.
        int first = InventoryWatcher.find(bot, Items.MACE);
        if (first < 0 || first >= 9) return -1;  // not in hotbar
        net.minecraft.world.entity.player.Inventory inv = bot.getInventory();
        int best = -1;
        double bestS = -1.0;
        // Strict > keeps the lowest slot when scores tie. A mace scoring -1 or less is never
        // picked.
        for (int i = 0; i < 9; i++) {
            net.minecraft.world.item.ItemStack s = inv.getItem(i);
            if (!s.is(Items.MACE)) continue;
            double score = tellarix.bot.ai.ItemEvaluator.scoreMace(s);
            if (score > bestS) { bestS = score; best = i; }
        }
        return best;
    }

    /**
     * Bot's axe slot for {@link tellarix.util.StunSlam}. Returns -1 when
     * there's no axe in the hotbar.
     */
    private int findAxeSlot() {
        net.minecraft.world.entity.player.Inventory inv = bot.getInventory();
        // Match any axe-tagged item.
        for (int i = 0; i < 9; i++) {
            // Returns the first axe in slot order, with no scoring.
            if (inv.getItem(i).is(net.minecraft.tags.ItemTags.AXES)) return i;
        }
        return -1;
    }

    private int findWindChargeSlot() {
        int i = InventoryWatcher.find(bot, Items.WIND_CHARGE);
        // Also passes -1 through when nothing is found.
        return i < 9 ? i : -1;
    }

    private double rollTargetHeight() {
        // Target apex is 4.0 up to, but not including, 5.0 blocks above launchY.
        return 4.0 + RNG.nextDouble();   // [4.0, 5.0)
    }

    private static final java.util.Random RNG = new java.util.Random();

    /** Stun-slam routine state. See {@link tellarix.util.StunSlam}. */
    private final tellarix.util.StunSlam stunSlam = new tellarix.util.StunSlam();

    /** True while the sneak started in {@link #tickLaunching} is held.
     * Released on the next {@link #faceTarget} call. */
    private boolean crouchBoostActive = false;

    /** Velocity-extrapolation math for the dive. */
    private final DiveLead lead = new DiveLead();

    private void faceTarget(LivingEntity target) {
        // Release the crouch-boost.
        if (crouchBoostActive) { bot.setShiftKeyDown(false); crouchBoostActive = false; }
        // WC hit-preference bias: when set to HORIZONTAL and the attack is
        // nearly charged, aim 0.4 below the target's eyes instead of its feet.
        tellarix.settings.TechniqueConfig.HitPreference hitPref =
                new tellarix.EffectiveSettings(bot.getScoreboardName())
                        .techniques().wcHitPreference;
        // By default the aim point is the target's feet.
        double aimY = target.getY();
        if (hitPref == tellarix.settings.TechniqueConfig.HitPreference.HORIZONTAL
                && bot.getAttackStrengthScale(0.0F) > 0.9F) {
            aimY = target.getEyeY() - 0.4;
        }
        double eyeY = bot.getEyeY();
        double dx = target.getX() - bot.getEyePosition().x;
        double dy = aimY - eyeY;
        double dz = target.getZ() - bot.getEyePosition().z;
        // overheadSafeAngles softens steep downward angles while falling
        // onto the target.
        float[] look = tellarix.util.BotMath.overheadSafeAngles(
                bot.getYRot(), dx, dy, dz);
        bot.setYRot(look[0]);
        bot.setXRot(look[1]);
        // Head yaw is kept equal to body yaw so both face the same way.
        bot.yHeadRot = look[0];
    }

    private void driftToward(LivingEntity target) {
        // Horizontal correction toward a lead point predicted from the
        // remaining drop time.
        String name = bot.getScoreboardName();
        // The vertical gap is clamped to 0 or more and the velocity to 0 or less, so a rising bot
        // counts as not falling. Three blocks above the target's eyes while rising at +0.4 gives
        // ticksToDrop(3.0, 0.0).
        net.minecraft.world.phys.Vec3 aimPt = lead.lead(target,
                DiveLead.ticksToDrop(Math.max(0.0, bot.getY() - target.getEyeY()),
                        Math.min(0.0, bot.getDeltaMovement().y)));
        double tx = aimPt.x - bot.getX();
        double tz = aimPt.z - bot.getZ();
        double horiz = Math.sqrt(tx * tx + tz * tz);
        // The horizontal part uses the lead point, while the vertical part uses the target's
        // actual feet height.
        double dist = Math.sqrt(horiz * horiz
            + Math.pow(target.getY() - bot.getY(), 2.0));
        // For example, a horizontal gap of 2 with a height difference of 2 gives a dist of about
        // 2.83, so the bot moves without sprinting. A horizontal gap of 3 with a height difference
        // of 1 gives about 3.16, so it sprints.
        if (dist > 1.5 && horiz > 0.05) {
            BotCommands.moveToward(server, bot, tx, tz);
            // Sprint only when still far away.
            bot.setSprinting(dist > 3.0);
        } else {
            BotCommands.stopMoving(server, name);
            bot.setSprinting(false);
        }
    }
}
