/*
 * Decides each server tick whether a bot player should stop to heal, and then runs the heal. A
 * trigger check in tick weighs HP, hunger, the target's HP and distance, and any pending request.
 * enterHealing then arms a bite, and every later tick runs an exit test, a movement mode and the
 * eat scheduler. Movement is either a ground retreat (flee, or follow back to a hold distance,
 * with ledge, lava and step checks) or an air heal that launches with a wind charge and can end in
 * a mid-fall mace strike. The eat scheduler keeps the food slot selected, starts vanilla use,
 * forces the bite through after a delay and detects completion by the stack shrinking. Every exit
 * goes through exitHealing, and a re-entry cooldown plus a press window after a heal keep the bot
 * from flicking straight back into healing.
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.LavaRisk;
import tellarix.util.LedgeGuard;
import tellarix.util.SwapEngine;
import tellarix.util.VexLog;
import tellarix.voice.VoiceLines;

/**
 * One instance holds all heal state for a single bot. tick is the driver; the public methods only
 * set flags or end the heal, and nothing here is synchronized.
 */
public final class HealingController {

    // ── Constants ────────────────────────────────────────────
    private static final float SAFE_HP = 14.0f; // Minimum HP a heal tops back up to.

    private static final int HUNGER_EAT_THRESHOLD = 10; // Eat at or below this hunger even if HP is safe.
    private static final int STARVING_LEVEL = 6; // At or below this hunger the bot counts as starving.
    private static final int HUNGER_FULL_THRESHOLD = 16;

    // While the shield is disabled, the retreat-HP threshold is raised by a flat bonus
    // so the bot heals earlier.
    private boolean shieldBroken = false;
    private static final double RETREAT_SAFE_DIST = 12.0;
    private static final int FORCE_CONSUME_TICKS = 40; // 2 s before the bite is forced to finish.
    private static final int EAT_TIMEOUT = 80; // 4 s hard-cap before escalating to fallback.
    private static final int EAT_COOLDOWN_TICKS = 20; // pause between bites when HP is still low.
    /**
     * Compared against healTicks each tick; going past it ends the heal with a 60-tick re-entry
     * lockout.
     */
    private static final int MAX_HEAL_TICKS = 400; // hard cap on one heal session.

    /**
     * Only toggles the bonus. It takes effect on the next threshold check and neither starts nor
     * ends a heal by itself.
     */
    public void setShieldBroken(boolean v) {
        shieldBroken = v;
    }

    private float shieldBrokenBonus() {
        return shieldBroken ? 4.0f : 0f;
    }

    private float lowHpThreshold() {
        return lowHpThreshold(0f);
    }

    /**
     * Sums the configured retreat HP, the shield bonus and the caller's extra, then caps the
     * result at max health minus one. For example, retreat 10 with a broken shield and a lead of 2
     * gives 16, which stays 16 at max health 20, while a sum of 22 would become 19.
     */
    private float lowHpThreshold(float extraTarget) {
        float want = EffectiveSettings.of(botName).retreatHp(bot) + shieldBrokenBonus() + extraTarget;
        // Never above max health minus one, so the threshold stays reachable.
        return Math.min(want, bot.getMaxHealth() - 1f);
    }

    /**
     * Takes at least SAFE_HP and at least four above the plain retreat threshold, never above max
     * health. A threshold of 8 gives max(14, 12) = 14, a threshold of 12 gives 16, and at max
     * health 12 the result is 12.
     */
    private float safeHp() {
        // We want to bite back to a safe level, but not wait until full health
        return Math.min(Math.max(SAFE_HP, lowHpThreshold() + 4f), bot.getMaxHealth());
    }

    // Shared randomness for the eat particles and sounds.
    private static final java.util.Random RNG = new java.util.Random();

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    /**
     * True between enterHealing and exitHealing; the per-heal fields below only mean something
     * while it is set.
     */
    private boolean isHealing = false;
    /**
     * Set when hunger alone started the heal. It switches the exit test to the hunger level and
     * makes the food search try non-golden food first.
     */
    private boolean hungerOnlyHeal = false;
    private boolean oneGapMode = false; // bite ONE food to get back in the fight, then press.
    /**
     * Chosen at heal start. When false, the ground branch stands still while eating instead of
     * fleeing or following.
     */
    private boolean retreatEnabled = false;
    private int healTicks = 0;
    /**
     * Inventory slot of the bite in progress, or -1 when no bite is armed; tickEating arms a new
     * bite whenever it is -1.
     */
    private int eatingSlot = -1;
    /**
     * Consecutive ticks spent shield-blocking instead of eating; past EAT_TIMEOUT the heal is
     * abandoned.
     */
    private int shieldStallTicks = 0;
    /**
     * Ticks spent on the current bite, which drive the force-consume and hard-timeout checks.
     */
    private int eatingTicks = 0;
    private int eatingStartCount = 0;    // stack size when eating started — a bite is done when count dips below this
    private int reentryCd  = 0;    // exit-with-health cooldown to prevent flicker
    private boolean forceConsumed = false;  // we already force-ate this bite
    private int eatCooldownLeft = 0;        // ticks to wait before arming the next bite

    public HealingController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    public boolean isHealing() { return isHealing; }

    // Asks for a heal on the next tick; it starts only if HP is more than 2 below max.
    public void requestSyncHeal() { syncHealRequested = true; }
    /**
     * Used as an override throughout tick: a starving bot ignores the crystal, re-entry,
     * mace-combo and press guards.
     */
    public boolean starving() { return bot.getFoodData().getFoodLevel() <= STARVING_LEVEL; }

    /**
     * Read and cleared at the start of each tick, so a request counts for exactly one trigger
     * check; exitHealing also clears it.
     */
    private boolean syncHealRequested = false;

    private static final int AIR_HEAL_MAX_LAUNCHES = 8;
    private static final double AIR_HEAL_RANGE = 40.0;

    // Press window after a heal: for a while the bot keeps fighting instead of healing again,
    // unless a totem pops, it stops holding a totem offhand or loses too much HP.
    private static final int AIR_PRESS_TICKS = 60;
    private static final float PRESS_HIT_HP = 4.0f;
    // One tick of standing still before the wind-charge launch.
    private static final int AIR_PREP_TICKS = 1;
    private static final int BITE_TICKS = 32; // foods finish in 32 use-ticks.

    /**
     * Reports any active heal, including air heals and heals with retreat disabled.
     */
    public boolean isRetreating() { return isHealing; }

    /**
     * Ends the heal without setting a re-entry cooldown, so the very next tick may start another
     * one.
     */
    public void abortHealing() {
        exitHealing();
    }

    // Abort + put the bot on re-entry cooldown so combat doesn't just snap it
    // back into healing the same tick.
    public void forceAbortWithLockout(int ticks) {
        // Math.max keeps a longer lockout that is already running instead of shortening it.
        reentryCd = Math.max(reentryCd, ticks);
        exitHealing();
    }

    /**
     * Runs one tick of heal logic and returns true while a heal is still in progress after this
     * tick. False hands control back to the caller, including on the tick when a mace strike ended
     * the heal.
     */
    public boolean tick(boolean inCombat, LivingEntity target, boolean crystalling) {
        float hp   = bot.getHealth();
        int   food = bot.getFoodData().getFoodLevel();
        // Taken and cleared up front, so a request never survives past the tick it was read on.
        boolean syncReq = syncHealRequested;
        syncHealRequested = false;

        // Both countdowns run before any early return, so they keep falling on every call, even
        // while crystalling.
        if (gapBuyCooldown > 0) gapBuyCooldown--;
        if (pressTicks > 0) pressTicks--;

        // While crystalling with at least one totem and not starving, healing is suppressed
        // entirely and any heal in progress is ended.
        if (crystalling && countTotems() >= 1 && !starving()) {
            if (isHealing) exitHealing();
            return false;
        }

        // Tick down the re-entry lock.
        if (reentryCd > 0) reentryCd--;

        // ── Trigger check (skip if already healing) ─────────
        if (!isHealing) {
            // The lockout holds only while HP is above 6 and the bot is not starving; at 6 HP or
            // less a new heal can start at once.
            if (reentryCd > 0 && hp > 6f && !starving())return false;
            // Airborne in a mace combo and about to land: don't interrupt it unless starving.
            if (maceComboAirborne && !bot.onGround() && !starving()
                    && ticksToGround() < 34) return false;
            // Press window: keep fighting while no totem was used, the offhand still holds
            // one and HP hasn't dropped more than 4 below where the press started.
            if (pressTicks > 0) {
                // A used totem, an offhand without a totem, or a drop of more than 4 HP below
                // pressHp ends the window early. For example, pressHp 15 keeps pressing at 11 HP
                // and stops at 10.5.
                if (!starving() && countTotems() >= pressTotems && hasOffhandTotem()
                        && hp >= pressHp - 4f) return false;
                // Cleared so that a broken press does not resume on later ticks, even if the
                // conditions recover.
                pressTicks = 0;
            }
            // Compare HP with the target: heal earlier when well behind, take a single
            // food when ahead.
            boolean near = false;
            // lead raises the threshold by 2 when the target is more than 4 HP ahead, for example
            // bot 8 vs target 13. near marks the bot leading by more than 2, for example 12 vs 9.
            float lead = 0f;
            if (target != null && target.isAlive()) {
                float tHp = target.getHealth();
                if (hp + 4f < tHp) lead = 2f;   // they lead us: bite earlier
                else if (hp > tHp + 2f) near = true;
            }
            // With retreat HP 8 and a lead of 2, the bot counts as low at 10 HP or less.
            boolean lowHp     = hp   <= lowHpThreshold(lead);
            boolean lowHunger = food <= HUNGER_EAT_THRESHOLD;
            boolean sync = syncReq && hp < bot.getMaxHealth() - 2f;
            // Target nearly dead: keep fighting unless hungry.
            if (target != null && target.isAlive() && target.getHealth() <= 4f && hp > 6F && !lowHunger) return false;
            // Target 10+ blocks away and we're hurt: use the distance to heal.
            boolean spaciousHeal = !lowHp && !lowHunger && !sync && target != null && target.isAlive()
                    && bot.distanceTo(target) >= 10.0 && bot.getHealth() <= bot.getMaxHealth() - 4.0f;
            // Any of the four reasons starts a heal, but only if a food slot is found; with no
            // food, nothing happens this tick.
            if (lowHp || lowHunger || sync || spaciousHeal) {
                // eatOnly means hunger is the sole reason. Such a heal never air-heals and eats
                // regular food before golden apples.
                boolean eatOnly = lowHunger && !lowHp && !sync;
                // canAirHeal can move a wind charge onto the hotbar as a side effect, even if no
                // heal ends up starting.
                boolean airChosen = !eatOnly && inCombat && canAirHeal(target);
                int slot = eatOnly ? findBestRegularFood(-1) : findBestFood(); // hunger: best regular food first.
                // Hungry with no regular food left — take a golden apple rather than starve.
                if (eatOnly && slot < 0) slot = findBestFood();
                if (slot >= 0) {
                    // Retreat needs low HP, the retreat setting and combat. Heals started only by
                    // hunger, a sync request or distance eat without retreating.
                    boolean retreat = lowHp && EffectiveSettings.of(botName).retreat() && inCombat;
                    hungerOnlyHeal = eatOnly;
                    // One food then back to the fight: when ahead, healing from distance,
                    // or air-healing with HP already safe.
                    oneGapMode     = (near || spaciousHeal || airChosen && hp >= safeHp()) && !eatOnly;
                    // Because && binds tighter than ||, the air case in oneGapMode needs both
                    // airChosen and HP already at safeHp. A deep heal is a retreating heal that is
                    // neither near nor spacious, and only this kind may try to buy a gap.
                    boolean deepHeal  = retreat && !near && !spaciousHeal;
                    if (deepHeal && !airChosen && !EffectiveSettings.of(botName).retreatOrdered()
                            && EffectiveSettings.of(botName).healingMode() == BotSettings.HealingMode.ADVANCED
                            && target != null) {
                        // Tried before enterHealing selects the food; the heal starts whatever
                        // this returns.
                        buyHealingGap(target);
                    }
                    enterHealing(slot, deepHeal);
                    // Set after enterHealing, and only exitHealing clears it, so this choice holds
                    // for the whole heal unless the mid-heal switch below turns it on.
                    airHeal = airChosen;
                }
            }
        }

        if (!isHealing) return false;

        // Counts from the heal start and is checked against MAX_HEAL_TICKS just after the exit
        // test.
        healTicks++;

        // ── Exit conditions ──────────────────────────────────
        if (hungerOnlyHeal ? (food > HUNGER_EAT_THRESHOLD)
                : oneGapMode && airHeal ? (hp >= bot.getMaxHealth())
                : (hp >= safeHp())) {
            // The exit test depends on the heal kind. A hunger heal ends once food is above 10, a
            // one-food air heal only at full HP, and every other heal at safeHp.
            exitHealing();
            return false;
        }
        // Hard timeout — if a heal hasn't finished after this long it's wedged. Bail with
        // a cooldown so we don't just loop straight back into healing.
        if (healTicks > MAX_HEAL_TICKS) {
            TellaRix.LOGGER.warn("[TellaRix] '{}' heal timed out.", botName);
            // Like the other lockouts, this one is skipped at 6 HP or less or when starving.
            reentryCd = 60;
            exitHealing();
            return false;
        }

        // ── Launch decision ──────────────────────────────────
        // Switch to air-healing mid-heal once a wind charge is on the hotbar and the air heal is possible.
        if (!airHeal && !hungerOnlyHeal && inCombat && hotbarWindCharge() >= 0 && canAirHeal(target)) {
            // Once set, airHeal stays on until the heal ends; tickAirHeal falls back to the ground
            // retreat itself whenever no launch is possible.
            airHeal = true;
        }

        // ── Tick the active action ──────────────────────────
        if (airHeal && airSmash(target)) return false; // strike phase — healing was ended for the swing.
        // When airSmash returns true it has already ended the heal, so neither movement nor eating
        // runs on that tick.
        if (airHeal) tickAirHeal(target);
        else {
            tickRetreat(target);
        }
        // Eating runs after movement every tick in both modes. It can end the heal itself, which
        // is why the return reads isHealing again.
        tickEating();

        return isHealing;
    }

    /**
     * Unlike abortHealing, also drops any press window, so the next trigger check is not held back
     * by it.
     */
    public void reset() {
        pressTicks = 0;
        exitHealing();
    }

    // Total totems in inventory + offhand.
    private int countTotems() {
        net.minecraft.world.entity.player.Inventory inv = bot.getInventory();
        int count = 0;
        // Slots 0 through 40 cover the main inventory, the armor slots and the offhand at 40. Each
        // matching slot counts once, whatever its stack size.
        for (int i = 0; i <= 40; i++) {
            if (inv.getItem(i).is(net.minecraft.world.item.Items.TOTEM_OF_UNDYING)) count++;
        }
        return count;
    }

    // ── Air-heal state (persists across ticks) ────────────────
    // True while the mace combo holds the bot airborne; healing doesn't start then unless it is about to land.
    private boolean maceComboAirborne = false;

    /**
     * While set and the bot is airborne, tick starts no heal if landing is less than 34 simulated
     * ticks away, unless the bot is starving.
     */
    public void setMaceComboAirborne(boolean v) { maceComboAirborne = v; }

    private boolean airHeal         = false;
    private int     airLaunches     = 0;   // launches used this heal

    private int   airPrepTicks  = 0;       // tick counter for stop-then-launch prep

    private int   pressTicks    = 0;       // press window remaining (0 = off)


    private int   pressTotems   = 0;       // totem count when the press started
    private float pressHp       = 0;       // health baseline while pressing
    private static final double AIR_SMASH_FALL = 1.5; // air smash only with real fall distance.
    private static final int    SAFE_DROP       = 4;     // max drop the ledge guard allows.
    // Retreat: flee while the target is close and not running away. Once it is beyond
    // PURSUE_FAR_DIST or has been running away for FLEE_CONFIRM_TICKS, follow it back to
    // PURSUE_HOLD_DIST and stand there.
    private static final double PURSUE_HOLD_DIST = 6.0;
    private static final double PURSUE_FAR_DIST  = 12.0;
    private static final int    FLEE_CONFIRM_TICKS = 4;

    // Arm the press window (air-heal with an offhand totem only).
    private void startPress() {
        // Must be called before exitHealing, because exitHealing clears airHeal and the window
        // would then never arm; both callers keep that order.
        if (airHeal && hasOffhandTotem()) {
            pressTicks  = AIR_PRESS_TICKS;
            pressTotems = countTotems();
            pressHp     = bot.getHealth();
        }
    }

    private boolean hasOffhandTotem() {
        return bot.getOffhandItem().is(net.minecraft.world.item.Items.TOTEM_OF_UNDYING);
    }

    public boolean isAirHealing() { return isHealing && airHeal; }

    // ── Air-heal checks ──────────────────────────────────────
    private boolean canAirHeal(LivingEntity target) {
        // Needs a live target within 40 blocks, no water, lava, elytra flight or riding, a mace
        // and a wind charge somewhere in the 36 main slots, and clear blocks above head height.
        if (target == null || !target.isAlive()) return false;    // no current threat
        if (bot.distanceTo(target) > AIR_HEAL_RANGE) return false;
        if (bot.isInWater() || bot.isInLava() || bot.isFallFlying() || bot.isPassenger()) return false;
        Inventory inv = bot.getInventory();
        int maceSlot = -1, charge = -1;
        for (int i = 0; i < 36; i++) {
            net.minecraft.world.item.ItemStack s = inv.getItem(i);
            if (maceSlot < 0 && s.is(Items.MACE)) maceSlot = i;
            if (charge  < 0 && s.is(Items.WIND_CHARGE)) charge = i;
        }
        if (maceSlot < 0 || charge < 0) return false; // needs both a mace and a wind charge.
        if (!roomAbove()) return false;

        // Only a wind charge found outside the hotbar (slot 9 or higher) is moved, so that
        // hotbarWindCharge can find it later; the move happens during the check itself.
        if (charge > 8) InventoryUtils.moveToHotbarSafe(inv, charge); // move wind-charges to hotbar if possible
        return true;
    }

    private boolean roomAbove() {
        // Checks the three blocks from two to four above the feet block. Any collision shape
        // there, even a slab or fence, refuses the launch.
        BlockPos head = bot.blockPosition().above(2);
        for (int up = 0; up < 3; up++) {
            BlockPos p = head.above(up);
            if (!bot.level().getBlockState(p).getCollisionShape(bot.level(), p).isEmpty()) return false;
        }
        return true;
    }

    private int ticksToGround() {
        // Simulates the fall tick by tick from the current Y and vertical speed: each step
        // subtracts 0.08 from the speed and then multiplies it by 0.98, until Y reaches the top
        // motion-blocking height of this column. Only the column under the bot is used, and 60
        // means no landing within 59 steps or already below that height.
        double ground = bot.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, bot.blockPosition()).getY();
        double y = bot.getY(), vy = bot.getDeltaMovement().y;

        if (y < ground) return 60;
        for (int step = 1; step < 60; step++) {
            vy = (vy - 0.08) * 0.98;
            y += vy;
            if (y <= ground) return step;
        }
        return 60;
    }

    // First hotbar slot holding a wind charge, or -1.
    private int hotbarWindCharge() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(Items.WIND_CHARGE)) return i;
        }
        return -1;
    }

    // Mid-fall: select the mace and hit the target. Returns true when the strike happened.
    private boolean airSmash(LivingEntity target) {
        // Strikes only when falling with more than 1.5 blocks of fall distance, when
        // MaceSmashGates allows the fall bonus, within attack range, in line of sight and with a
        // mace on the hotbar. The first failed check returns false and the heal carries on.
        if (bot.onGround() || target == null || !target.isAlive()) return false;
        if (bot.getDeltaMovement().y >= 0 || bot.fallDistance <= AIR_SMASH_FALL) return false; // rising or short fall

        if (!MaceSmashGates.botMayUseSmashFallBonus(bot)) return false;

        if (bot.distanceTo(target) > EffectiveSettings.of(botName).attackRange()) return false;       // can't reach yet — keep falling into it
        if (!bot.hasLineOfSight(target)) return false;

        Inventory inv = bot.getInventory();
        int maceSlot = -1;
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(Items.MACE)) { maceSlot = i; break; }
        }
        if (maceSlot < 0) return false;

        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' drops the bite to smash {} (fall {}).",
                botName, target.getScoreboardName(), String.format("%.1f", bot.fallDistance));
        // The press window takes its HP baseline and totem count from the moment of the strike.
        startPress();
        exitHealing();             // stop eating for the swing.
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ(),
               dy = target.getEyeY() - bot.getEyeY();
        // Yaw uses atan2(-dx, dz), the game's convention in which yaw 0 faces +Z. Pitch aims from
        // the bot's eyes to the target's eyes.
        float yaw = (float)Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(yaw); bot.yHeadRot = yaw;
        bot.setXRot((float)-Math.toDegrees(Math.atan2(dy, Math.sqrt(dx*dx + dz*dz))));
        // The slot change is followed by syncNow before the attack, so the hit is made with the
        // mace selected.
        InventoryUtils.select(inv, maceSlot);
        EquipmentSync.syncNow(bot);
        bot.attack(target);                                 // mid-fall mace hit.
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
        return true;
    }

    private void tickAirHeal(LivingEntity target) {
        // On the ground it launches up to 8 times per heal from a hotbar wind charge, standing
        // still for one prep tick first. In the air it steers over the target and leaves the
        // strike to airSmash.
        if (bot.onGround()) {
            int charge = airLaunches < AIR_HEAL_MAX_LAUNCHES && roomAbove() ? hotbarWindCharge() : -1;
            if (charge < 0) {
                // No launch possible: fall back to the ground retreat.
                tickRetreat(target);
                return;
            }
            // The check uses the stack in the hotbar slot, so it reflects the wind-charge item's
            // shared cooldown.
            if (bot.getCooldowns().isOnCooldown(bot.getInventory().getItem(charge))) {
                // Wind charge on cooldown: keep away from the target meanwhile.
                if (target != null && target.isAlive()) fleeFrom(target);
                else BotCommands.stopMoving(server, this.botName);
                airPrepTicks = 0;
                return;
            }
            BotCommands.stopMoving(server, botName); // stand still for the launch.
            clearSprint();
            // The first grounded tick only raises airPrepTicks to 1 and returns; the launch fires
            // on the next tick, after the bot has been told to stop.
            if (airPrepTicks++ < AIR_PREP_TICKS) return;
            // Reset whether the launch fires or not, so a refused launch waits another prep tick
            // before retrying.
            airPrepTicks = 0;
            if (SwapEngine.sameTickJumpAndWc(server, bot, charge)) {
                airLaunches++; // counted only on a fired launch.
            } else {
                VexLog.detail(TellaRix.LOGGER,
                        "[TellaRix] '{}' air-heal launch refused (aim).", botName);
            }
            return;
        }
        // Reset while airborne, so the next landing starts again with a fresh prep tick.
        airPrepTicks = 0;
        if (target == null || !target.isAlive()) {
            BotCommands.stopMoving(server, botName);
            return;
        }
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        float yaw = (float)Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(yaw); bot.yHeadRot = yaw;
        // 2.25 is 1.5 squared: the bot steers forward until its horizontal distance to the target
        // is 1.5 blocks or less.
        if (dx * dx + dz * dz > 2.25) {
            BotCommands.moveForward(server, botName);
        } else {
            // Above the target: stop steering.
            BotCommands.stopMoving(server, botName);
        }
    }

    private void tickRetreat(LivingEntity target) {
        if (!retreatEnabled || target == null) {
            // No retreat: stand still while eating.
            BotCommands.stopMoving(server, botName);
            clearSprint();
            return;
        }
        // Counts consecutive ticks on which the target moves away; any other tick resets the
        // streak.
        if (isTargetFleeing(target)) targetFleeingTicks++;
        else targetFleeingTicks = 0;
        double dist = bot.distanceTo(target);
        //   target close and not running away → flee from it
        //   target far, or running away        → close to PURSUE_HOLD_DIST, then stand
        boolean fleeing = dist > PURSUE_FAR_DIST || targetFleeingTicks >= FLEE_CONFIRM_TICKS;
        // When the target is near and not running, the bot backs away from it through fleeFrom.
        if (!fleeing) {
            if (dist >= PURSUE_FAR_DIST) {
                BotCommands.stopMoving(server, botName);
                clearSprint();
            } else {
                fleeFrom(target);
            }
            return;
        }
        // Once the target is far away or has run for 4 ticks, the bot follows it until it is
        // within 6 blocks and then stands.
        if (dist > PURSUE_HOLD_DIST) {
            pursueToward(target);
        } else {
            BotCommands.stopMoving(server, botName);
            clearSprint();
        }
    }

    private int targetFleeingTicks = 0;

    private boolean isTargetFleeing(LivingEntity target) {
        net.minecraft.world.phys.Vec3 v = target.getDeltaMovement();
        // Requires a horizontal speed of at least 0.08 blocks per tick, and a cosine above 0.5
        // between the target's velocity and the bot-to-target direction. That means heading within
        // 60 degrees of straight away: moving directly away gives 1, and a pure sideways strafe
        // gives 0.
        double speed = Math.hypot(v.x, v.z);
        if (speed < 0.08) return false;                              // standing still ≠ fleeing
        double vx = target.getX() - bot.getX(), vz = target.getZ() - bot.getZ();
        double horiz = Math.hypot(vx, vz);
        // Guards the division when both stand at the same X and Z.
        if (horiz < 0.01) return false;
        double dot = (v.x * vx + v.z * vz) / (speed * horiz);        // unit velocity · unit away-from-bot
        return dot > 0.5;                                            // moving away (not strafing)
    }

    // Walk toward the target with the same ledge veto and step-jump as fleeFrom.
    private void pursueToward(LivingEntity target) {
        clearSprint();
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        float yaw = (float)Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(yaw); bot.yHeadRot = yaw;
        // A dangerous drop ahead just stops the bot; unlike fleeFrom, it does not search for
        // another direction.
        if (LedgeGuard.wouldFallDangerously(bot, dx, dz, SAFE_DROP)) { BotCommands.stopMoving(server, botName); return; }
        maybeStepJump(yaw);
        BotCommands.moveForward(server, botName);
    }

    // Escape yaw candidates (deg off the direct away-yaw), tried in order until one is open.
    private static final float[] FLEE_OFFSETS = {0f, 25f, -25f, 50f, -50f, 75f, -75f, 105f, -105f, 135f, -135f};
    private static final int OFFHAND_SLOT = 40; // vanilla offhand inventory index

    private void fleeFrom(LivingEntity threat) {
        clearSprint();
        // Tries the straight-away yaw first, then alternates sides in widening steps up to 135
        // degrees off, and uses the first open one. If none is open, the bot faces the ideal yaw,
        // hops once if grounded and stops.
        double ax = bot.getX() - threat.getX(), az = bot.getZ() - threat.getZ();
        float idealYaw = (float)Math.toDegrees(Math.atan2(-ax, az)); // exact away-yaw from threat
        float chosen = idealYaw;
        boolean open = false;
        for (float off : FLEE_OFFSETS) {
            float yaw = idealYaw + off;
            if (isDirectionOpen(yaw)) { chosen = yaw; open = true; break; }
        }
        bot.setYRot(chosen); bot.yHeadRot = chosen;
        if (!open) {
            // Boxed in — hop once and stand.
            if (bot.onGround()) BotCommands.jumpOnce(server, botName);
            BotCommands.stopMoving(server, botName);
            return;
        }
        maybeStepJump(chosen);
        BotCommands.moveForward(server, botName);
    }

    // A direction is open if it has no dangerous drop, no open lava within two blocks,
    // and the next block is either walkable (feet and head clear) or a one-block step
    // with room above.
    private boolean isDirectionOpen(float yaw) {
        // Probes one block along the yaw, and two for lava. vx, vz is the unit step for that yaw:
        // yaw 0 gives (0, 1) and yaw 90 gives (-1, 0).
        double r = Math.toRadians(yaw), vx = -Math.sin(r), vz = Math.cos(r);
        if (LedgeGuard.wouldFallDangerously(bot, vx, vz, SAFE_DROP)) return false;
        Level lvl = bot.level();
        // The 0.001 nudge lets a Y a hair below a whole number, from floating error, floor to that
        // whole number.
        int feetY = (int) Math.floor(bot.getY() + 0.001);
        for (int s = 1; s <= 2; s++) {
            if (LavaRisk.openLava(lvl, (int) Math.floor(bot.getX() + vx * s), feetY, (int) Math.floor(bot.getZ() + vz * s)))
                return false;
        }
        BlockPos feet = BlockPos.containing(bot.getX() + vx, bot.getY(), bot.getZ() + vz);
        BlockPos head = feet.above();
        BlockPos sky  = feet.above(2);
        boolean feetSolid = isSolid(lvl, feet);
        boolean headSolid = isSolid(lvl, head);
        if (!feetSolid && !headSolid) return true;   // open
        return feetSolid && !headSolid && !isSolid(lvl, sky); // step: low cover, head clears, air above so we don't head-bonk
    }

    // Step-up: jump if a ONE-block wall is directly in the probe path AND has a clear landing one
    // block up (not a 2-block pillar — the jump couldn't clear it). Same probe as isDirectionOpen.
    private void maybeStepJump(float yaw) {
        // Uses the same one-block probe as isDirectionOpen. It jumps only when grounded, the feet
        // block is solid and the block above it is not; unlike isDirectionOpen, it does not check
        // the third block.
        if (!bot.onGround()) return;
        double r = Math.toRadians(yaw), vx = -Math.sin(r), vz = Math.cos(r);
        Level lvl = bot.level();
        BlockPos feet = BlockPos.containing(bot.getX() + vx, bot.getY(), bot.getZ() + vz);
        if (isSolid(lvl, feet) && !isSolid(lvl, feet.above())) BotCommands.jumpOnce(server, botName);
    }

    private static boolean isSolid(Level lvl, BlockPos p) {
        // Any non-empty collision shape counts as solid, so slabs, fences and panes do, while
        // water and plants do not.
        return !lvl.getBlockState(p).getCollisionShape(lvl, p).isEmpty();
    }

    private void clearSprint() {
        // Clears sprint on the entity and also through BotCommands.
        bot.setSprinting(false);
        BotCommands.setSprinting(server, botName, false);
    }

    // ── Eat scheduler ────────────────────────────────────────
    private void tickEating() {
        // Order per tick: detect a finished bite, wait out the between-bite pause, arm a bite if
        // none, hold while shield-blocking, show effects, then the 80-tick timeout, the 40-tick
        // force-consume and finally make sure vanilla use is running.
        Inventory inv  = bot.getInventory();
        // When vanilla is already showing the eat, we skip our own particles and sounds.
        boolean usingFoodVisual = bot.isUsingItem()
            && isFoodItem(bot.getUseItem());
        // Reselects the bite's slot every tick, undoing any slot change made elsewhere during the
        // heal; slots of 9 or more cannot be selected and are left alone.
        if (eatingSlot >= 0 && eatingSlot < 9) InventoryUtils.select(inv, eatingSlot);
        net.minecraft.world.item.ItemStack held = inv.getSelectedItem();
        // A bite finished: the held stack is no longer food or has shrunk.
        boolean finishedByConsume = eatingSlot >= 0
            && (!isFoodItem(held)
                || held.getCount() < eatingStartCount);
        // For example, a bite started on a stack of 5 counts as finished when the held count
        // reaches 4, or when the slot is emptied or swapped to something that is not food.
        if (finishedByConsume) {
            playFinishEatSounds();
            stopEatAction();
            // A one-food heal ends after any finished bite, whatever the HP.
            if (oneGapMode) {
                VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' one-gap heal done \u2014 back to pressure.", botName);
                startPress();
                exitHealing();
                return;
            }
            // Counts pending saturation healing, the remaining regeneration and absorption, so a
            // golden apple can end the heal before HP has actually risen.
            float predictedHp = predictHpFromEffects();
            if (predictedHp >= safeHp()) {
                VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' food consumed, predicted hp={} \u2014 re-engaging.",
                    botName, predictedHp);
                startPress();
                exitHealing();
                return;
            }
            // HP still low after this bite: pause briefly, then arm the next one.
            eatCooldownLeft = EAT_COOLDOWN_TICKS;
            return;
        }
        if (eatCooldownLeft > 0) { eatCooldownLeft--; return; }
        if (eatingSlot < 0) {
            // Arm a bite.
            int next = hungerOnlyHeal ? findBestRegularFood(-1) : findBestFood();
            if (hungerOnlyHeal && next < 0) next = findBestFood(); // hungry but only golden apples left → eat one.
            if (next < 0) {
                VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' out of food (hp={}).", botName, bot.getHealth());
                // A 100-tick lockout, lifted early only at 6 HP or less or when starving.
                reentryCd = 100;
                exitHealing();
                return;
            }
            beginEatSlot(next, inv);
            return;
        }
        // Blocking with a shield instead of eating: hold the bite timer.
        if (bot.isUsingItem() && bot.getUseItem().has(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS)) {
            // Zeroed so that the eat timeout and force-consume count only ticks actually spent
            // eating.
            eatingTicks = 0;
            // Stuck behind the shield past EAT_TIMEOUT ticks: abort the heal with a cooldown.
            if (++shieldStallTicks > EAT_TIMEOUT) {
                shieldStallTicks = 0;
                stopEatAction();
                reentryCd = 60;
                exitHealing();
            }
            return;
        }
        shieldStallTicks = 0;
        eatingTicks++;
        // Eat particles and sounds while vanilla isn't showing the eat itself.
        if (!usingFoodVisual && eatingTicks % 4 == 0 && !held.isEmpty()
                && bot.level() instanceof ServerLevel sl) {
            // Runs on every 4th eating tick: three item particles at eye height minus 0.15 with up
            // to 0.15 blocks of horizontal jitter, plus an eat sound at volume 0.5 to 1.0 and
            // pitch 0.8 to 1.2.
            ItemParticleOption particle = McCompat.itemParticle(held.copy());
            sl.sendParticles(particle,
                    bot.getX() + (RNG.nextDouble() - 0.5) * 0.3,
                    bot.getEyeY() - 0.15,
                    bot.getZ() + (RNG.nextDouble() - 0.5) * 0.3,
                    3, 0.05, 0.05, 0.05, 0.05);
            float vol   = 0.5f + (float)(RNG.nextDouble() * 0.5);
            float pitch = 0.8f + (float)(RNG.nextDouble() * 0.4f);
            sl.playSound(null, bot.getX(), bot.getY(), bot.getZ(),
                    SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, vol, pitch);
        }
        // Hard timeout. If a bite hasn't resolved in EAT_TIMEOUT ticks the held stack is stuck — fall
        // back to the best food in another slot, or give up with a cooldown.
        if (eatingTicks > EAT_TIMEOUT) {
            // Reached only if the forced bite at tick 40 did not end the bite. The stuck slot is
            // left out of the next food search, and if nothing else is found the heal ends with a
            // 60-tick lockout.
            TellaRix.LOGGER.warn("[TellaRix] '{}' eat hard-timeout on {}.",
                    botName, held.getHoverName().getString());
            int stuck = eatingSlot;
            stopEatAction();
            int alt = findBestFoodExcl(stuck);
            if (alt < 0) {
                reentryCd = 60;
                exitHealing();
                return;
            }
            beginEatSlot(alt, inv);
            return;
        }
        // Force-consume: if vanilla hasn't finished after FORCE_CONSUME_TICKS, finish the item directly.
        if (eatingTicks >= FORCE_CONSUME_TICKS && !forceConsumed) {
            VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' force-consuming {} (vanilla didn't eat).",
                    botName, held.getHoverName().getString());
            // forceConsumed blocks a second forced bite on the same slot. The shrink shows up as a
            // finished bite on the next tick.
            forceConsumeFood(held, inv);
            forceConsumed = true;
            return;
        }
        if (!bot.isUsingItem()) {
            // Restarts use through the game mode whenever the bot is not using an item;
            // startUsingItem is the fallback if that still did not start it.
            bot.gameMode.useItem(bot, bot.level(), held, InteractionHand.MAIN_HAND);
        }
        if (!bot.isUsingItem()) {
            bot.startUsingItem(InteractionHand.MAIN_HAND);
        }
    }

    private void forceConsumeFood(net.minecraft.world.item.ItemStack food, Inventory inv) {
        net.minecraft.world.food.FoodProperties fp = food.get(net.minecraft.core.component.DataComponents.FOOD);
        // Does nothing for a stack without food properties, and then forceConsumed still stops a
        // retry.
        if (fp == null) return;
        // finishUsingItem applies nutrition, saturation and the item's own effects, and shrinks the stack.
        // Falls back to a manual eat + shrink 1 if it throws.
        try {
            food.finishUsingItem(bot.level(), bot);
        } catch (Exception e) {
            // The fallback applies only the food's nutrition and saturation through FoodData.eat
            // and removes one item, without the item's own effects.
            bot.getFoodData().eat(fp);
            food.shrink(1);
            VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' force-consumed (fallback shrink).", botName);
        }
        playFinishEatSounds();
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' force-consumed food (hp={}, hunger={}).",
                botName, bot.getHealth(), bot.getFoodData().getFoodLevel());
    }

    // Estimate HP once saturation healing and the remaining regeneration have run,
    // plus current absorption.
    private float predictHpFromEffects() {
        // With hunger at 18 or more and saturation above 0, adds saturation up to the missing HP,
        // then regeneration, then absorption, capped at max plus absorption. For example, HP 10,
        // saturation 5, amplifier 1 for 100 ticks and 4 absorption give 10 + 5 + 4 + 4 = 23, under
        // the cap of 24.
        float hp        = bot.getHealth();
        int   hunger    = bot.getFoodData().getFoodLevel();
        float sat       = bot.getFoodData().getSaturationLevel();
        if (hunger >= 18 && sat > 0f) hp += Math.min(sat, bot.getMaxHealth() - hp);
        MobEffectInstance regen = bot.getEffect(MobEffects.REGENERATION);
        if (regen != null) {
            int ticks      = regen.getDuration();
            int amp        = regen.getAmplifier();
            // Integer division: amplifier 0 gives 50 ticks per HP, amplifier 1 gives 25 and
            // amplifier 4 gives 10. The max keeps the interval at least 1 for very high
            // amplifiers.
            int interval   = Math.max(1, 50 / (amp + 1));
            float hpPerTick = (float) ticks / interval;
            hp += hpPerTick;
        }
        float abs = bot.getAbsorptionAmount();
        hp += abs;
        return Math.min(bot.getMaxHealth() + abs, hp);
    }

    // Estimate HP after eating the given food: saturation healing plus fixed bonuses
    // for golden and enchanted golden apples.
    private float predictHpAfterEating(net.minecraft.world.item.ItemStack food) {
        // Models hunger and saturation after the food. For example, hunger 16 and saturation 2
        // with a food of nutrition 4 and saturation 9.6 give hunger 20 and saturation min(20,
        // 11.6) = 11.6, which is added to HP because hunger reaches 18. The result is capped at
        // max health plus 16.
        float hp = bot.getHealth();
        if (food.isEmpty()) return hp;
        net.minecraft.world.food.FoodProperties fp = food.get(net.minecraft.core.component.DataComponents.FOOD);
        if (fp == null) return hp;
        int curHunger = bot.getFoodData().getFoodLevel();
        float curSat = bot.getFoodData().getSaturationLevel();
        int newHunger = Math.min(20, curHunger + fp.nutrition());
        float newSat = Math.min(newHunger, curSat + fp.saturation());
        if (newHunger >= 18 && newSat > 0f) hp += newSat;
        if (food.is(Items.GOLDEN_APPLE)) { hp += 4f; hp += 4f; }       // golden apple = 8
        else if (food.is(Items.ENCHANTED_GOLDEN_APPLE)) { hp += 20f; hp += 8f; } // enchanted golden apple = 28
        return Math.min(bot.getMaxHealth() + 16f, hp);     // effects contribute absorption on top of maxHealth.
    }

    private void beginEatSlot(int slot, Inventory inv) {
        // Food outside the hotbar is moved there first so it can be selected.
        if (slot >= 9) slot = moveToHotbar(slot, inv);
        eatingSlot       = slot;
        eatingTicks      = 0;
        // Read after the move, so the count is that of the stack in its new slot; it is the
        // baseline for finish detection.
        eatingStartCount = inv.getItem(slot).getCount();
        forceConsumed    = false;
        InventoryUtils.select(inv, slot);
        // Any current use, such as a raised shield, is stopped before the food use starts.
        if (bot.isUsingItem()) bot.stopUsingItem();
        net.minecraft.world.item.ItemStack food = inv.getSelectedItem();
        bot.gameMode.useItem(bot, bot.level(), food, InteractionHand.MAIN_HAND);
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' eating {} (hp={}, hunger={}).",
                botName, inv.getSelectedItem().getHoverName().getString(),
                bot.getHealth(), bot.getFoodData().getFoodLevel());
    }

    /**
     * Called when a hit cancelled the current bite. Resets the eat state so the next
     * tickEating arms a new bite; no cooldown is set. Only acts while healing.
     */
    public void biteInterrupted() {
        // Outside a heal there is no bite to reset, so the call does nothing.
        if (isHealing) stopEatAction();
    }

    private void stopEatAction() {
        // Leaves eatCooldownLeft and shieldStallTicks untouched; only the bite itself is cleared.
        if (bot.isUsingItem()) bot.stopUsingItem();
        eatingSlot    = -1;
        eatingTicks   = 0;
        forceConsumed = false;
    }

    private void playFinishEatSounds() {
        // Plays an eat sound at volume 1.0 and pitch 0.6 to 1.4, then a burp at 0.5 and pitch 0.9
        // to 1.0; nothing plays outside a server level.
        if (bot.level() instanceof ServerLevel sl) {
            double x = bot.getX(), y = bot.getY(), z = bot.getZ();
            float eatPitch   = 0.6f + (float)(RNG.nextDouble() * 0.8f);   // 0.6 + 0.0-0.8
            sl.playSound(null, x, y, z, SoundEvents.GENERIC_EAT, SoundSource.NEUTRAL, 1.0f, eatPitch);
            float burpPitch = 0.9f + (float)(RNG.nextDouble() * 0.1f);    // 0.9 + 0.0-0.1
            sl.playSound(null, x, y, z, SoundEvents.PLAYER_BURP, SoundSource.PLAYERS, 0.5f, burpPitch);
        }
    }

    // ── Inventory helpers ────────────────────────────────────
    private int findBestFood() {
        return findBestFoodExcl(-1);
    }

    private int findBestFoodExcl(int exclude) {
        // Priority is enchanted golden apple, then golden apple, then the best regular food. Each
        // is searched hotbar first, then the main inventory, then the offhand; exclude skips one
        // slot, and -1 skips none.
        int it = findItemExcl(Items.ENCHANTED_GOLDEN_APPLE, exclude);
        if (it >= 0) return it;
        it = findItemExcl(Items.GOLDEN_APPLE, exclude);
        if (it >= 0) return it;
        return findBestRegularFood(exclude);
    }

    // Best non-golden food by saturation: hotbar first, then main inventory, then offhand.
    private int findBestRegularFood(int exclude) {
        // Ties keep the first slot because the comparison is strict. The main inventory is scanned
        // only when the hotbar has no regular food, and the offhand is a last resort that is not
        // compared by saturation.
        Inventory inv = bot.getInventory();
        int best = -1;
        float bestSat = -1f;
        for (int pass = 0; pass < 2; pass++) {
            int from = pass == 0 ? 0 : 9, to = pass == 0 ? 9 : 36;
            for (int i = from; i < to; i++) {
                if (i == exclude) continue;       // skip the stuck slot
                net.minecraft.world.item.ItemStack s = inv.getItem(i);
                if (!isFoodItem(s)) continue;
                if (s.is(Items.GOLDEN_APPLE) || s.is(Items.ENCHANTED_GOLDEN_APPLE)) continue;
                net.minecraft.world.food.FoodProperties fp = s.get(net.minecraft.core.component.DataComponents.FOOD);
                if (fp == null) continue;
                if (fp.saturation() > bestSat) { bestSat = fp.saturation(); best = i; }
            }
            if (best >= 0) break;
        }
        if (best < 0 && exclude != OFFHAND_SLOT) {
            net.minecraft.world.item.ItemStack off = inv.getItem(OFFHAND_SLOT);
            if (isFoodItem(off) && !off.is(Items.GOLDEN_APPLE) && !off.is(Items.ENCHANTED_GOLDEN_APPLE))
                best = OFFHAND_SLOT;
        }
        return best;
    }

    private int findItemExcl(Item item, int exclude) {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++) {
            if (i != exclude && inv.getItem(i).is(item)) return i;
        }
        for (int i = 9; i < 36; i++) {
            if (i != exclude && inv.getItem(i).is(item)) return i;
        }
        // The offhand at slot 40 is checked last, after all 36 main slots.
        if (exclude != OFFHAND_SLOT && inv.getItem(OFFHAND_SLOT).is(item)) return OFFHAND_SLOT;
        return -1;
    }

    private static boolean isFoodItem(net.minecraft.world.item.ItemStack stack) {
        // Food means a non-empty stack carrying the food component, which includes golden apples.
        return !stack.isEmpty()
            && stack.get(net.minecraft.core.component.DataComponents.FOOD) != null;
    }

    // ── Heal gap ────────────────────────────────────────────
    // Before a retreating heal, try to put distance between the bot and the target:
    // a pearl, a web, or a knockback hit at close range.
    //
    // Returns true if a gap was made this call or the target is already far away.
    private int gapBuyCooldown = 0;
    private EnderPearlController enderPearl;
    private CobwebTrapController cobwebTrap;

    /**
     * Either tool may be null; buyHealingGap then skips that option.
     */
    public void setGapTools(EnderPearlController pearl, CobwebTrapController cobweb) {
        this.enderPearl = pearl;
        this.cobwebTrap = cobweb;
    }

    /**
     * Tries a pearl, then a web, then a sprint knockback hit, and the first that works sets
     * gapBuyCooldown: 60 ticks, or 40 for the hit. A target more than 10 blocks away counts as a
     * gap already made.
     */
    private boolean buyHealingGap(LivingEntity target) {
        if (gapBuyCooldown > 0) return false;
        double d = bot.distanceTo(target);
        if (d > 10.0) return true;              // already far enough apart
        if (enderPearl != null && enderPearl.tryThrow(target)) {
            gapBuyCooldown = 60;
            VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' bought a heal gap with a short pearl.", botName);
            return true;
        }
        if (cobwebTrap != null && cobwebTrap.tryEmergencyWeb(target)) {
            gapBuyCooldown = 60;
            VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' bought a heal gap with a web.", botName);
            return true;
        }
        // Neither worked and the target is within 4 blocks: a sprint hit knocks it back.
        if (d <= 4.0 && bot.hasLineOfSight(target)) {
            double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
            // Aims at the middle of the target's bounding box rather than at its eyes.
            double dy = target.getY() + target.getBbHeight() * 0.5 - bot.getEyeY();
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
            bot.setYRot(yaw); bot.setXRot(pitch); bot.yHeadRot = yaw;
            EquipmentSync.syncNow(bot);
            // Sprinting when the attack lands gives the hit the game's extra sprint knockback.
            bot.setSprinting(true);  
            bot.attack(target);
            McCompat.swing(bot, InteractionHand.MAIN_HAND);
            gapBuyCooldown = 40;
            VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' bought a heal gap with a knockback hit.", botName);
            return true;
        }
        return false;
    }

    // ── Enter / exit ─────────────────────────────────────────
    private void enterHealing(int foodSlot, boolean retreat) {
        // Starts the heal and its first bite in the same call. Callers set hungerOnlyHeal and
        // oneGapMode before this call and airHeal after it.
        VoiceLines.say(bot, VoiceLines.Event.HEAL);
        isHealing          = true;
        retreatEnabled  = retreat;
        healTicks       = 0;
        // Any item already in use is stopped before the sprint is cleared and the food use starts.
        if (bot.isUsingItem()) bot.stopUsingItem();
        clearSprint();
        beginEatSlot(foodSlot, bot.getInventory());
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' heal start (hp={}, hunger={}, retreat={}).",
                botName, bot.getHealth(),
                bot.getFoodData().getFoodLevel(), retreat);
    }

    private void exitHealing() {
        // The first five resets run on every call, even with no heal active, so aborts also drop a
        // pending sync request and stale air-heal state. The rest run only when a heal was in
        // progress.
        oneGapMode       = false; // any exit fires a fresh decision
        syncHealRequested = false;
        airHeal       = false; // drop the air-heal decision so it doesn't linger
        airLaunches      = 0;
        airPrepTicks     = 0; // stop-then-launch state stale
        if (!isHealing) return;
        stopEatAction();
        isHealing          = false;
        retreatEnabled  = false;
        healTicks       = 0;
        eatCooldownLeft = 0;
        targetFleeingTicks = 0;
        BotCommands.stopMoving(server, botName);
        clearSprint();
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' heal done (hp={}, hunger={}).",
                botName, bot.getHealth(), bot.getFoodData().getFoodLevel());
    }

    // Moves the stack in an inventory slot to the hotbar and returns its new slot.
    private int moveToHotbar(int invSlot, Inventory inv) {
        // The returned slot replaces the original in beginEatSlot, which selects and eats from it.
        return InventoryUtils.moveToHotbarSafe(inv, invSlot);
    }

}
