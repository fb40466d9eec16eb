package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.bot.InventoryWatcher;
import tellarix.compat.McCompat;
import tellarix.settings.TechniqueConfig;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.ElytraFlight;
import tellarix.util.EnchantmentUtils;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.StunSlam;
import tellarix.util.SwapEngine;

/**
 * PEARL CATCH — from the ground, when a target is close, the bot settles, throws
 * an ender pearl and fires its own wind charge to launch itself, then drifts
 * toward the target (gliding with an elytra over long gaps) and comes down on it
 * with a mace smash.
 *
 * <p>The launch shape is picked per catch from
 * {@link EffectiveSettings#pearlCatchType()}; a sturdy wall next to the bot turns
 * STANDARD/SMART into a 45° throw at the wall without a wind charge.</p>
 *
 * Gated by {@link EffectiveSettings#usePearlCatch()}.
 */
public final class PearlCatchController {

    // Reference throw timings, in ticks after settling: pearl, wind charge, airborne.
    private static final int TICK_FIRE_PEARL = 1;
    private static final int TICK_FIRE_WC = 3;
    private static final int TICK_AIRBORNE = 5;
    /** Horizontal gap above which a spear-kit bot leaves the fall to the dash. */
    private static final double DASH_HANDOFF_HORIZ = 6.0;

    /**
     * Order: IDLE → LAUNCHING → AIRBORNE → optional GLIDING → SMASHING → IDLE. Any phase can abort
     * straight to IDLE.
     */
    private enum Phase { IDLE, LAUNCHING, AIRBORNE, GLIDING, SMASHING }

    // --- Per-catch variant, set in resolveVariant(): launch look angles and tick delays.
    private float   vPitch       = -90.0F;
    private int     vPearlTick   = 1;
    private int     vWcTick      = 3;
    private int     vAirborne    = 5;
    private int     vSettleMax   = 30;
    private boolean vOffhandWc   = false;
    private boolean vNoWc        = false;
    private float   vWallYaw     = Float.NaN;
    private float   vWcPitch     = Float.NaN;
    private boolean vFaceTarget  = false;
    private boolean vWaitForApex = false;
    private boolean apexSeen     = false;
    private boolean preLaunchFired = false;
    /** Upward speed below which the HIGHER rise counts as at its apex. */
    private static final double APEX_Y_VELOCITY = 0.08;
    private static final float  ANGLE_PEARL_PITCH = -55.0F;
    private static final float  ANGLE_DRAG_DOWN   = 20.0F;
    private boolean vPreLaunch = false;
    private static final int    PRELAUNCH_TICK    = 1;
    /**
     * With +1 this gives a charge at phaseTick 12 or later after the pre-launch charge at tick 1.
     */
    private static final int    WC_COOLDOWN_TICKS = 11;       // wind charge cooldown, with slack
    // Look-down pitch for the pre-launch charge fired with the jump.
    private static final float  PRELAUNCH_PITCH   = 80f;
    private static final double TRIGGER_RANGE     = 7.0;
    private static final double MIN_FALL_DIST     = 1.5;
    private static final int    MAX_AIRBORNE_TICKS= 100;
    private static final int    MAX_LAUNCH_TICKS  = 40;    // bail if the throw never resolves
    private static final int    WC_RETRY_TICKS    = 14;    // self-charge retries after a missed throw
    private static final int    MAX_SMASH_TICKS   = 40;
    private static final double GLIDE_ENTER_HORIZ = 4.5;   // horiz gap that justifies a glide
    private static final double GLIDE_EXIT_HORIZ  = 3.0;   // start smashing when this close
    private static final int    GLIDE_MAX_TICKS   = 200;   // safety cap while gliding
    private static final int    COOLDOWN_TICKS    = 60;    // ~3s between catches
    /** Upper bound of settle for the reference variant. Settle ends early once the
     *  bot is on the ground and nearly still (speed < 0.03). */
    private static final int    SETTLE_MAX        = 30;

    /** Melee reach from the bot's effective settings. */
    private double attackRange() {
        return EffectiveSettings.of(bot.getScoreboardName()).attackRange();
    }

    // --- State ---
    private LivingEntity catchTarget = null;
    private Phase        phase       = Phase.IDLE;
    private int          phaseTick   = 0;
    private int          cooldownLeft= 0;       // ticks until we may start another catch
    private boolean      settled     = false;   // true once we've come to rest on the ground
    private boolean      wcFired     = false;   // the bot's own wind charge was used this catch
    private boolean      pearlFired  = false;   // the pearl was thrown this catch
    /** Both throws are done (the charge counts as done when the variant uses none). */
    private boolean      throwsDone(){ return pearlFired && (wcFired || vNoWc); }
    private int          settleTicks = 0;

    private int prevSlot      = 0;
    /** Inventory slot the displaced chest piece was moved to when the elytra went on (-1 = none). */
    private int chestStashSlot = -1;

    private int maceSlot       = -1;
    private int windChargeSlot = -1;
    private int pearlSlot      = -1;
    private final StunSlam stunSlam = new StunSlam();

    private final ServerPlayer bot;
    private final MinecraftServer server;

    public PearlCatchController(ServerPlayer bot, MinecraftServer server) {
        this.bot    = bot;
        this.server = server;
    }

    // =========================================================================
    //  Main tick
    // =========================================================================

    /**
     * Ticks the catch. Returns true while it owns the bot (so the caller skips the normal
     * attack/chase), false when idle. Safe to call every tick.
     *
     * @param target the live enemy (or null)
     * @param dist   distance to the target
     */
    public boolean tick(LivingEntity target, double dist) {
        // Counts down on every call, whatever the phase.
        if (cooldownLeft > 0) cooldownLeft--;
        return switch (phase) {
            case IDLE      -> tickIdle(target, dist);
            case LAUNCHING -> tickLaunching();
            case AIRBORNE  -> tickAirborne(target);
            case GLIDING   -> tickGliding(target);
            case SMASHING  -> tickSmashing(target);
            };
    }

    /** True while a catch is in progress. */
    public boolean isExecuting() {
        return phase != Phase.IDLE;
    }

    /** Abort and restore the offhand, held slot and chest piece. */
    public void reset() {
        // Unparks first so the charge goes back before the held slot is restored. Unlike abort(),
        // no cooldown is set.
        if (vOffhandWc) { OffhandManager.unpark(bot); vOffhandWc = false; }
        if (phase != Phase.IDLE) {
            Inventory inv = bot.getInventory();
            InventoryUtils.select(inv, prevSlot);
        }
        unequipElytra();
        phase = Phase.IDLE;
        phaseTick = 0;
        catchTarget = null;
    }

    // =========================================================================
    //  Phase: IDLE — decide whether to start a catch
    // =========================================================================

    private boolean tickIdle(LivingEntity target, double dist) {
        if (target == null || !target.isAlive())      return false;
        if (cooldownLeft > 0)                         return false;
        if (!bot.onGround())                                return false;
        if (dist > TRIGGER_RANGE)                           return false;
        if (!EffectiveSettings.of(bot.getScoreboardName()).usePearlCatch()) return false;
        // Both items must be off cooldown before committing to the throw.
        if (bot.getCooldowns().isOnCooldown(new ItemStack(Items.WIND_CHARGE))) return false;
        if (bot.getCooldowns().isOnCooldown(new ItemStack(Items.ENDER_PEARL))) return false;

        maceSlot       = findMaceSlot();
        windChargeSlot = findWindChargeSlot();
        pearlSlot      = findPearlSlot();
        if (maceSlot < 0 || windChargeSlot < 0 || pearlSlot < 0) return false;
        // Pearl outside the hotbar: move it in first.
        if (pearlSlot >= 9) {
            pearlSlot = InventoryUtils.moveToHotbarSafe(bot.getInventory(), pearlSlot);
            windChargeSlot = findWindChargeSlot();   // the move may shuffle the hotbar
            // Moving the pearl into the hotbar can displace the charge. If the pearl lands on the
            // charge's slot, the same slot would have to be held for both throws.
            if (windChargeSlot < 0 || windChargeSlot == pearlSlot) return false;
        }

        // Saved before any slot selection, so abort() and completion return to the slot held when
        // the catch began.
        prevSlot = bot.getInventory().getSelectedSlot();
        settled      = false;
        settleTicks  = 0;
        wcFired      = false;
        pearlFired   = false;
        preLaunchFired = false;

        catchTarget = target;
        // Must run after windChargeSlot is final, because INSTANT parks that slot in the offhand.
        resolveVariant(target);
        enterPhase(Phase.LAUNCHING);
        return true;
    }

    /** Does the hotbar hold a lunge spear and a wind-burst mace? */
    private boolean hasSpearDashKit() {
        Inventory inv = bot.getInventory();
        boolean spear = false, wbMace = false;
        for (int i = 0; i < 9; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            // A spear here means a stack with the PIERCING_WEAPON component and "lunge" at level 1
            // or higher.
            if (!spear && st.get(DataComponents.PIERCING_WEAPON) != null
                    && EnchantmentUtils.getEnchantLevel(st, "lunge") >= 1) spear = true;
            if (!wbMace && st.is(Items.MACE)
                    && EnchantmentUtils.getEnchantLevel(st, "wind_burst") >= 1) wbMace = true;
        }
        return spear && wbMace;
    }

    private void resolveVariant(LivingEntity target) {
        EffectiveSettings.of(bot.getScoreboardName()).techniques();
        // Default variant = the reference pearl catch: throw straight up, then the own charge.
        vPitch = -90f; vPearlTick = TICK_FIRE_PEARL; vWcTick = TICK_FIRE_WC;
        vAirborne = TICK_AIRBORNE; vSettleMax = SETTLE_MAX;
        vOffhandWc = false; vNoWc = false; vPreLaunch = false;
        vWallYaw = Float.NaN; vWcPitch = Float.NaN; vFaceTarget = false;
        vWaitForApex = false; apexSeen = false;

        TechniqueConfig.PearlCatchVariant picked = EffectiveSettings.of(bot.getScoreboardName()).pearlCatchType();
        TechniqueConfig.PearlCatchVariant effective = picked;
        // SMART: pick by horizontal gap — close with the target on the ground: STANDARD;
        // far: ANGLE; otherwise HIGHER.
        if (picked == TechniqueConfig.PearlCatchVariant.SMART) {
            double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
            double horiz = Math.hypot(dx, dz);
            if (horiz <= 2.0 && target.onGround())        effective = TechniqueConfig.PearlCatchVariant.STANDARD;
            else if (horiz >= 6.0)                    effective = TechniqueConfig.PearlCatchVariant.ANGLE;
            else                                      effective = TechniqueConfig.PearlCatchVariant.HIGHER;
        }
        // A tall sturdy wall close by: STANDARD/SMART throw at 45° toward it, no wind charge.
        float wallYaw = probeWallYaw();
        // Tests the picked variant, not the resolved one. A SMART catch that resolved to ANGLE or
        // HIGHER still becomes the wall throw when a wall is found.
        if (!Float.isNaN(wallYaw) && (picked == TechniqueConfig.PearlCatchVariant.STANDARD
                || picked == TechniqueConfig.PearlCatchVariant.SMART)) {
            vWallYaw  = wallYaw;
            vPitch    = -45f;
            vNoWc     = true;
            // No charge is fired, so only the pearl at tick 1 happens. AIRBORNE begins at tick 14.
            vAirborne = 14;
            return;
        }
        switch (effective) {
            case HIGHER  -> {
                vPreLaunch = true;             // jump + wind charge first
                vWaitForApex = true;           // pearl and charge timing are set at the apex
                vPearlTick = 5; vWcTick = Math.max(vPearlTick + 4, WC_COOLDOWN_TICKS + 1); vAirborne = vWcTick + 3;
            }
            case INSTANT -> {
                // Wind charge from the offhand so pearl and charge come a tick apart.
                vOffhandWc = OffhandManager.park(bot, windChargeSlot, INSTANT_PARK_TICKS);
                vPearlTick = 1; vWcTick = 2; vAirborne = 4; vSettleMax = 2;
            }
            case ANGLE   -> {
                // Face the target; the charge is aimed higher than the pearl.
                vPitch = ANGLE_PEARL_PITCH; vWcPitch = -35f; vFaceTarget = true;
                vPearlTick = 1; vWcTick = 4; vAirborne = vWcTick + 3;
            }
            default -> { /* vertical pearl (-90 pitch) */ }
        }
    }

    /** Hold the item the current sequence step needs (item use reads the main hand). */
    private void holdForSequence() {
        int want;
        // The order follows the sequence: pre-launch charge, then pearl, then a main-hand charge,
        // then the mace. An offhand charge needs no selection.
        if (vPreLaunch && !preLaunchFired)      want = windChargeSlot;   // the charge flies first
        else if (!pearlFired)                   want = pearlSlot;
        else if (!wcFired && !vNoWc && !vOffhandWc) want = windChargeSlot;
        else                                    want = maceSlot;
        // Only hotbar slots 0–8 can be selected, and −1 means the item was not found.
        if (want < 0 || want > 8) return;
        Inventory inv = bot.getInventory();
        if (InventoryUtils.selected(inv) != want) {
            InventoryUtils.select(inv, want);
            EquipmentSync.syncNow(bot);
        }
    }

    /** Yaw of the bot→entity line. */
    private float yawTo(Entity e) {
        double dx = e.getX() - bot.getX(), dz = e.getZ() - bot.getZ();
        // Minecraft yaw: 0 faces +Z and 90 faces −X. A target at dx = −1, dz = 0 gives atan2(1, 0)
        // = 90°. probeWallYaw uses the same convention.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** How long the offhand wind charge stays parked for the INSTANT variant. */
    private static final int INSTANT_PARK_TICKS = 20;
    // Wall probe: reach in blocks, and the solid column height required.
    private static final int WALL_PROBE_DIST = 3, WALL_MIN_HEIGHT = 4;

    /** Yaw toward the nearest wall (of the 8 compass directions) that starts one block
     *  above the feet and is WALL_MIN_HEIGHT tall, within WALL_PROBE_DIST; NaN if none. */
    private float probeWallYaw() {
        BlockPos feet = bot.blockPosition();
        float best = Float.NaN;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            double ang = i * (Math.PI / 4);
            double dx = -Math.sin(ang);
            double dz = Math.cos(ang);
            for (int d = 1; d <= WALL_PROBE_DIST; d++) {
                // On diagonals, rounding gives (±1,±1), (±1,±1), (±2,±2) for d = 1..3, so d = 2
                // tests the same block as d = 1. The probe starts one block above the feet.
                BlockPos at = feet.offset((int) Math.round(dx * d), 1, (int) Math.round(dz * d));
                if (!isWallBlock(at)) continue;
                // First solid block in this direction decides it.
                boolean tall = true;
                // Together with the first block, this requires WALL_MIN_HEIGHT = 4 stacked blocks,
                // from y+1 to y+4.
                for (int h = 1; h < WALL_MIN_HEIGHT; h++) {
                    if (!isWallBlock(at.above(h))) { tall = false; break; }
                }
                if (tall && d < bestDist) {
                    bestDist = d;
                    best = (float) Math.toDegrees(ang);
                }
                // Only the first block whose top face is sturdy counts. If that block is short, a
                // tall wall behind it in the same direction is ignored.
                break;
            }
        }
        return best;
    }

    private boolean isWallBlock(BlockPos pos) {
        ServerLevel level = bot.level();
        return level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP);
    }

    // =========================================================================
    //  Phase: LAUNCHING — settle, then throw the pearl and fire the wind charge
    // =========================================================================

    private boolean tickLaunching() {
        String name = bot.getScoreboardName();
        // phaseTick stays 0 while settling, so this limit counts only ticks after settling.
        // Settling itself is bounded by vSettleMax.
        if (phaseTick > MAX_LAUNCH_TICKS) {
            TellaRix.LOGGER.debug("[PearlCatch] {} launch timed out — back to fighting", name);
            abort();
            return false;
        }

        BotCommands.stopMoving(server, name);
        bot.setSprinting(false);
        BotCommands.stopLookInterpolation(server, name);

        // Launch pitch; the pre-launch tick looks down, and a variant with its own
        // charge pitch switches to it from the charge tick on.
        float pitchNow = vPitch;
        // Both checks read phaseTick before this tick's increment. A value of 0 or 1 covers the
        // jump tick and the tick after it.
        if (vPreLaunch && settled && phaseTick <= 1)
            pitchNow = PRELAUNCH_PITCH;
        else if (!Float.isNaN(vWcPitch) && settled && phaseTick >= vWcTick) pitchNow = vWcPitch;
        bot.setXRot(pitchNow);
        // Wall variant: face the probed wall.
        if (!Float.isNaN(vWallYaw)) bot.setYRot(vWallYaw);
        // Angle: face the enemy.
        if (vFaceTarget && catchTarget != null) bot.setYRot(yawTo(catchTarget));
        bot.setYHeadRot(bot.getYRot());
        bot.setYBodyRot(bot.getYRot());
        holdForSequence();

        if (!settled) {
            // Kill horizontal drift so the throws go off from a standstill.
            bot.setDeltaMovement(0, bot.getDeltaMovement().y, 0);
            double hSpeed = Math.hypot(bot.getDeltaMovement().x, bot.getDeltaMovement().z);
            // Drift was zeroed just above, so hSpeed is 0 here and settling really waits only for
            // ground contact, or for vSettleMax ticks while still in the air. Resetting phaseTick
            // makes every throw tick count from the moment of settling.
            if ((bot.onGround() && hSpeed < 0.03) || ++settleTicks >= vSettleMax) { settled = true; phaseTick = 0; }
            return true;
        }
        phaseTick++;

        // Pre-launch: jump and fire the wind charge in the same tick, then let the rise start.
        if (vPreLaunch && phaseTick == 1) {
            SwapEngine.sameTickJumpAndWc(server, bot, windChargeSlot);
            preLaunchFired = true;
            return true;
        }

        // HIGHER: wait until the rise levels off, then throw the pearl now and the
        // charge once its cooldown has cleared.
        if (vWaitForApex && !apexSeen && phaseTick > 1) {
            boolean rising = bot.getDeltaMovement().y > APEX_Y_VELOCITY;
            // Returns before the throws and before drift zeroing, so nothing is fired during the
            // rise.
            if (rising) return true;
            apexSeen = true;
            // Fixes the timings at the first tick the rise drops to APEX_Y_VELOCITY or below. For
            // an apex on phaseTick 7: pearl at 7, charge at max(8, 12) = 12, airborne at 15. The
            // charge cannot come before tick 12 because the pre-launch charge at tick 1 put it on
            // cooldown.
            vPearlTick = phaseTick; vWcTick = Math.max(phaseTick + 1, WC_COOLDOWN_TICKS + 1); vAirborne = vWcTick + 3;
        }

        // Zero horizontal drift while the throw sequence is still running.
        if (!throwsDone()) {
            bot.setDeltaMovement(0, bot.getDeltaMovement().y, 0);
        }

        if (phaseTick == vPearlTick && !pearlFired) {
            // The own charge is required unless the variant uses none or the
            // pre-launch already spent it; still on cooldown here means give up.
            if (!vNoWc && !preLaunchFired
                    && bot.getCooldowns().isOnCooldown(new ItemStack(Items.WIND_CHARGE))) {
                if (vOffhandWc) { OffhandManager.unpark(bot); vOffhandWc = false; }
                abort();
                return false;
            }
            Inventory inv = bot.getInventory();
            InventoryUtils.select(inv, pearlSlot);   // throw the pearl with a direct item use
            ItemStack pearl = bot.getMainHandItem();
            if (pearl.is(Items.ENDER_PEARL)) {
                // pearlFired is set only when useItem returns without throwing.
                try { bot.gameMode.useItem(bot, bot.level(), pearl, InteractionHand.MAIN_HAND); pearlFired = true; }
                catch (Exception ignored) {}
            }
        }
        // Self-charge after the pearl. A missed use is retried for WC_RETRY_TICKS;
        // after that the bot goes airborne on the pearl alone.
        if (phaseTick >= vWcTick && !vNoWc && !wcFired) {
            float wcPitch = Float.isNaN(vWcPitch) ? vPitch : vWcPitch;
            if (vOffhandWc) {
                // Offhand charge: use that hand directly.
                ItemStack wc = bot.getOffhandItem();
                if (wc.is(Items.WIND_CHARGE) && bot.level() instanceof ServerLevel level) {
                    try { bot.gameMode.useItem(bot, level, wc, InteractionHand.OFF_HAND); wcFired = true; }
                    catch (Exception ignored) {}
                }
            } else if (SwapEngine.fireWindChargeSelf(bot, windChargeSlot, wcPitch)) {
                wcFired = true;
            }
            // While retries remain, the airborne tick keeps moving to three ticks past now, so the
            // switch to AIRBORNE never happens before the charge goes off.
            if (!wcFired && phaseTick < vWcTick + WC_RETRY_TICKS) vAirborne = Math.max(vAirborne, phaseTick + 3); // wait out the cooldown
            else if (!wcFired) {
                TellaRix.LOGGER.debug("[PearlCatch] {} charge never fired — riding the pearl alone", name);
                vAirborne = phaseTick;
            }
        }

        // Both throws done and the airborne tick reached: switch to the mace and fly.
        if (phaseTick >= vAirborne && throwsDone()) {
            InventoryUtils.select(bot.getInventory(), maceSlot);
            if (vOffhandWc) { OffhandManager.unpark(bot); vOffhandWc = false; }
            enterPhase(Phase.AIRBORNE);
        }
        return true;
    }

    // =========================================================================
    //  Phase: AIRBORNE — drift toward target, watch for the drop
    // =========================================================================

    private boolean tickAirborne(LivingEntity target) {
        phaseTick++;

        if (target == null || !target.isAlive()) {
            abort();   // lost the target while airborne
            return false;
        }

        if (phaseTick > MAX_AIRBORNE_TICKS) {
            abort();
            return false;
        }

        Inventory inv = bot.getInventory();
        InventoryUtils.select(inv, maceSlot);

        faceTarget(target);
        driftToward(target);

        // The first 10 AIRBORNE ticks never count as falling, so the end of the rise is not read
        // as the drop.
        boolean falling = bot.getDeltaMovement().y < -0.05 && phaseTick > 10;
        if (falling) {
            double horiz = horizDist(target);
            // Gliding needs a gap above 4.5, the setting enabled and an elytra equipped. The dash
            // handoff below is reached only when gliding is not possible, and it needs a gap above
            // 6.
            if (horiz > GLIDE_ENTER_HORIZ && EffectiveSettings.of(bot.getScoreboardName()).elytraGlide() && equipElytra()) {
                ElytraFlight.beginGlide(bot);
                enterPhase(Phase.GLIDING);
            } else if (horiz > DASH_HANDOFF_HORIZ && !bot.isFallFlying()
                    && EffectiveSettings.of(bot.getScoreboardName()).techniques().spearMacing && hasSpearDashKit()) {
                // Long gap with the spear + wind-burst mace kit: end the catch and
                // leave the chase to the regular combat loop.
                InventoryUtils.select(inv, maceSlot);
                // Ends with the mace held rather than prevSlot, and with the full cooldown, so the
                // combat loop starts the dash with the wind-burst mace ready.
                cooldownLeft = COOLDOWN_TICKS;
                enterPhase(Phase.IDLE);
                return false;
            } else {
                enterPhase(Phase.SMASHING);
            }
        }
        return true;
    }

    // =========================================================================
    //  Phase: GLIDING — elytra-close the horizontal gap, then smash
    // =========================================================================

    private boolean tickGliding(LivingEntity target) {
        phaseTick++;

        if (target == null || !target.isAlive()) {
            unequipElytra();
            abort();
            return false;
        }
        if (phaseTick > GLIDE_MAX_TICKS) {
            unequipElytra();
            abort();
            return false;
        }
        // Landed after the glide got going: give up.
        if (bot.onGround() && phaseTick > 5) {
            unequipElytra();
            abort();
            return false;
        }
        ElytraFlight.beginGlide(bot);

        Inventory inv = bot.getInventory();
        InventoryUtils.select(inv, maceSlot);

        faceTarget(target);

        // Steer the glide toward the enemy.
        Vec3 v = bot.getDeltaMovement();
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        double hd = Math.sqrt(dx * dx + dz * dz);
        // Below half a block the direction is left alone, which also avoids dividing by a
        // near-zero hd.
        if (hd > 0.5) {
            // Blends 60% of the current horizontal velocity with 40% aimed at the target, at a
            // speed of at least 0.4. Starting from rest with the target straight along +X, x
            // becomes 0.16.
            double speed = Math.max(0.4, Math.hypot(v.x, v.z));
            double nx = dx / hd * speed, nz = dz / hd * speed;
            bot.setDeltaMovement(v.x * 0.6 + nx * 0.4, v.y, v.z * 0.6 + nz * 0.4);
        }

        // Close and still well above the enemy: drop the elytra and smash.
        if (hd <= GLIDE_EXIT_HORIZ && bot.getY() > target.getY() + 2.0) {
            unequipElytra();
            enterPhase(Phase.SMASHING);
        }
        return true;
    }

    // =========================================================================
    //  Phase: SMASHING — drive the mace down onto the target
    // =========================================================================

    private boolean tickSmashing(LivingEntity target) {
        phaseTick++;

        if (target == null || !target.isAlive()) {
            abort();
            return false;
        }

        if (phaseTick > MAX_SMASH_TICKS) {
            abort();
            return false;
        }

        Inventory inv = bot.getInventory();
        InventoryUtils.select(inv, maceSlot);

        faceTarget(target);
        driftToward(target);

        double dist = bot.distanceTo(target);
        boolean inRange    = dist <= attackRange();
        // A smash needs more than 1.5 blocks of fall and permission from MaceSmashGates. Either
        // missing means wait, and give up once landed.
        boolean hasFall    = bot.fallDistance > MIN_FALL_DIST && MaceSmashGates.botMayUseSmashFallBonus(bot);
        // Ground contact in the first 3 smash ticks is not taken as landing.
        boolean landed     = bot.onGround() && phaseTick > 3;

        if (!(inRange && hasFall)) {
            if (landed) { abort(); return false; }
            return true;
        }

        // No line of sight: wait for one, or give up once landed.
        if (!bot.hasLineOfSight(target)) {
            if (landed) { abort(); return false; }
            return true;
        }
        bot.setSprinting(true);
        EffectiveSettings ssEffs = EffectiveSettings.of(bot.getScoreboardName());
        TechniqueConfig ssCfg = ssEffs.techniques();
        StunSlam.Result ssRes = stunSlam.tick(bot, target, findAxeSlot(), maceSlot,
                ssCfg.stunSlamVariant, ssCfg.stunSlam, ssEffs);
        // HOLD keeps SMASHING alive for another tick. MAX_SMASH_TICKS still bounds how long this
        // can go on.
        if (ssRes == StunSlam.Result.HOLD) return true;
        if (ssRes != StunSlam.Result.SMASHED) {
            // The stun-slam didn't deliver the smash itself — hit with the mace directly.
            InventoryUtils.select(bot.getInventory(), maceSlot);
            EquipmentSync.syncNow(bot);
            bot.attack(target);
            McCompat.swing(bot, InteractionHand.MAIN_HAND);
        }

        // Catch complete — restore the held slot and hand back to the combat loop.
        InventoryUtils.select(bot.getInventory(), prevSlot);
        cooldownLeft = COOLDOWN_TICKS;
        enterPhase(Phase.IDLE);
        return false;
    }

    // =========================================================================
    //  Helpers
    // =========================================================================

    private void enterPhase(Phase p) {
        phase     = p;
        phaseTick = 0;
    }

    private void abort() {
        unequipElytra();
        Inventory inv = bot.getInventory();
        InventoryUtils.select(inv, prevSlot);
        // Half the 60-tick cooldown used after a completed catch or a dash handoff.
        cooldownLeft = 30;   // short cooldown before retrying
        enterPhase(Phase.IDLE);
    }

    /** Hotbar slot of the best-scoring mace, or -1 if none. */
    private int findMaceSlot() {
        Inventory inv = bot.getInventory();
        int    best      = -1;
        // Starting below any real score means the first mace is always taken. On ties the lower
        // slot wins.
        double bestScore = -1.0;
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(Items.MACE)) {
                double score = ItemEvaluator.scoreMace(s);
                if (score > bestScore) { bestScore = score; best = i; }
            }
        }
        return best;
    }

    /** Hotbar slot of a wind charge, or -1 (a charge outside the hotbar doesn't count). */
    private int findWindChargeSlot() {
        int i = InventoryWatcher.find(bot, Items.WIND_CHARGE);
        // InventoryWatcher.find's −1 passes through, since −1 < 9.
        return i < 9 ? i : -1;
    }

    /** Inventory slot of an ender pearl, or -1. */
    private int findPearlSlot() {
        return InventoryWatcher.find(bot, Items.ENDER_PEARL);
    }

    /** Hotbar slot of any axe (tag-matched), or -1. */
    private int findAxeSlot() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++)
            if (inv.getItem(i).is(ItemTags.AXES)) return i;
        return -1;
    }

    private double horizDist(LivingEntity target) {
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private boolean isUsableElytra(ItemStack s) {
        // Vanilla stops elytra flight once damage reaches max − 1, so an elytra at its last point
        // of durability is skipped.
        return s.is(Items.ELYTRA) && s.getDamageValue() < s.getMaxDamage() - 1;
    }

    /** Put a usable elytra in the chest slot, moving the current chest piece into the
     *  elytra's inventory slot (restored by {@link #unequipElytra}). Returns false if
     *  no usable elytra is carried. */
    private boolean equipElytra() {
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        // An elytra already worn leaves chestStashSlot unchanged.
        if (isUsableElytra(chest)) return true;   // already worn
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (!isUsableElytra(s)) continue;
            // The elytra is copied before its slot is overwritten with the old chest piece. An
            // empty chest slot leaves that inventory slot empty.
            ItemStack elytra = s.copy();
            inv.setItem(i, chest.copy());
            bot.setItemSlot(EquipmentSlot.CHEST, elytra);
            chestStashSlot = i;
            return true;
        }
        return false;
    }

    /** True when the stack is a wearable chest piece other than an elytra. */
    private static boolean isChestPiece(ItemStack s) {
        return !s.isEmpty() && !s.is(Items.ELYTRA)
                && ArmorEvaluator.getSlot(s) == EquipmentSlot.CHEST;
    }

    /** Take the elytra off and put a chest piece back on; with none to put back,
     *  the elytra goes into an empty inventory slot if there is one. */
    private void unequipElytra() {
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        // Returns at once unless an elytra is worn, so abort(), reset() and the glide exits can
        // all call this.
        if (!chest.is(Items.ELYTRA)) return;   // already off (or a different chest piece)
        Inventory inv = bot.getInventory();
        // No stash slot is known, for example when the elytra was already worn. The elytra goes to
        // the first empty slot and stays worn if there is none.
        if (chestStashSlot < 0 || chestStashSlot >= 36) {
            for (int i = 0; i < 36; i++)
                if (inv.getItem(i).isEmpty()) {
                    inv.setItem(i, chest.copy());
                    bot.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                    break;
                }
        } else {
            // The displaced piece normally sits at chestStashSlot; otherwise take
            // any chest piece in the inventory.
            int from = isChestPiece(inv.getItem(chestStashSlot)) ? chestStashSlot : -1;
            // Takes the first chest piece found.
            for (int i = 0; from < 0 && i < 36; i++)
                if (isChestPiece(inv.getItem(i))) from = i;
            if (from < 0) {
                // Nothing to trade back — stash the elytra in the inventory instead.
                for (int i = 0; i < 36; i++)
                    if (inv.getItem(i).isEmpty()) {
                        inv.setItem(i, chest.copy());
                        bot.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                        break;
                    }
                chestStashSlot = -1;
                return;
            }
            ItemStack stashed = inv.getItem(from).copy();
            inv.setItem(from, chest.copy());
            bot.setItemSlot(EquipmentSlot.CHEST, stashed);
        }
        chestStashSlot = -1;
    }

    private void faceTarget(LivingEntity target) {
        // A gliding bot steers by its look direction, so pitch toward the target too.
        float[] look = BotMath.diveLookAngles(
                bot.getYRot(),
                target.getX() - bot.getEyePosition().x,
                target.getY() - bot.getEyeY(),
                target.getZ() - bot.getEyePosition().z,
                bot.isFallFlying());
        float yaw = look[0], pitch = look[1];
        bot.setYRot(yaw);
        bot.setXRot(pitch);
        bot.yHeadRot = yaw;
    }

    private void driftToward(LivingEntity target) {
        String      name = bot.getScoreboardName();
        double dist = bot.distanceTo(target);
        // Within 1.5 blocks movement stops. Sprinting is used only beyond 3 blocks.
        if (dist > 1.5) {
            BotCommands.moveToward(server, bot,
                    target.getX() - bot.getX(),
                    target.getZ() - bot.getZ());
            bot.setSprinting(dist > 3.0);
        } else {
            BotCommands.stopMoving(server, name);
            bot.setSprinting(false);
        }
    }

}
