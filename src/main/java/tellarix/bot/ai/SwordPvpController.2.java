package tellarix.bot.ai;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.bot.perf.BotAiTier;
import tellarix.bot.perf.BotAiTierResolver;
import tellarix.util.BotCommands;
import tellarix.util.BrainLanes;
import tellarix.util.LedgeGuard;
import tellarix.voice.VoiceLines;

public class SwordPvpController {
    private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix-AI");
    private double attackRange = 3.0;
    // bot and minecraft controlled instance
    private final ServerPlayer bot;
    private final MinecraftServer server;

    // all our bot controllers + controller sub classes ...
    private final ArmorManager armorManager;
    private final OffhandManager offhandManager;
    private final ShieldController shieldController;
    private final RangedController rangedController;
    private final HealingController healingController;
    private final LoadoutManager loadoutManager;
    private final FightState fightState = new FightState();
    private final PotionController potionController;
    private final CobwebEscapeController cobwebEscapeController;
    private final ChorusEscapeController chorusEscapeController;
    private final BubbleWebController bubbleWebController;
    private final RocketlessElytraController rocketlessElytraController;
    private final FireEscapeController fireEscapeController;
    private final WaterBucketClutchController waterBucketClutchController;
    private final WebDrainController webDrainController;
    private final ElytraMaceController elytraMaceController;
    private final ElytraSpearController elytraSpearController;
    private final WindBurstElytraController windBurstElytraController;
    private final TridentMaceController tridentMaceController;
    private final RiptideChaseController riptideChaseController;
    private final SpearDashController spearDashController;
    private final MaceController maceController;
    private final SpearMaceController spearMaceController;
    private final PearlCatchController pearlCatchController;
    private final MendingController mendingController;

    // mend disengage state
    private int mendDisengageTicks = 0;
    private int mendDisengageCooldown = 0;
    private boolean mendIntent = false;

    private boolean waitsForDive = false;
    private final MaceDiveForecast diveForecast;

    private final MaceTotemGuard maceTotemGuard;
    private final SpearBrace spearBrace;
    private LivingEntity fallDiver = null;
    private boolean maceTotemUp = false;
    private final CartController cartController;
    private final CrystalPvpController crystalPvpController;
    private final AnchorPvpController anchorPvpController;
    private final EnderPearlController enderPearlController;
    private final RestockController restockController;
    private LivingEntity target;

    private int tickCount;
    private boolean prevMacePvpActive = false;

    // whether the offhand should hold a shield this tick
    private boolean offhandWantShield = false;

    // offhand state flag
    private boolean offhandShieldMode = true;
    // name of the revenge target
    private volatile String revengeTargetName = null;

    // fight + movement state
    private boolean jumpedForCrit = false;
    private int dodgeTicksLeft = 0;
    private int fallShieldTicksLeft = 0;
    private boolean fallDiveActive = false;
    private int fallShieldHoldTicks = 0;

    // uppercut roll for the current chain; reset to -1 when we are no longer being comboed
    private int uppercutRolledChain = -1;
    private int noKbHoldW = 0;
    private int releaseAfterHit = 0;
    private int sprintHitHold = 0;
    private int prevHurtTime = 0;
    // single-shot jump-reset pulse
    private boolean jumpResetPending = false;
    private int crouchDodgeTicks = 0;
    // short window after taking a hit
    private int kbYieldWindow = 0;
    // counter-stun window opened on a hard incoming hit
    private int counterStunWindow = 0;
    // recent hits taken in a row (decays when idle)
    private int comboLockHits = 0;
    // ticks until comboLockHits decays back to neutral
    private int comboLockDecay = 0;
    private final String botName;
    private EffectiveSettings effectiveSettings;
    private BotAiTier aiTier = BotAiTier.FULL;
    private double dist;
    // any special move executing
    private boolean specialExecuting;
    private boolean cpvpMode;
    private boolean fireEscapeBusy;
    private boolean pureSwordKit;
    private int hitReact = 0;
    private int hitReactTicks = 0;

    /**
     * Refreshes settings, offhand mode, target and hit-reaction state, then runs the escape controllers.
     *
     * @return true if the caller should stop the main for-loop this tick
     */
    private boolean tickReadAndEscape() {
        // Settings are re-read every tick, so attack range and reach follow live changes to this
        // bot's settings.
        effectiveSettings = EffectiveSettings.of(botName);
        attackRange = effectiveSettings.attackRange();
        applyReachAttribute();

        // offhand shield/totem choice with a 4 HP hysteresis
        float offhandHp = bot.getHealth();
        BotSettings.OffhandPreference offhandPref = effectiveSettings.offhandPreference();
        if (offhandPref == BotSettings.OffhandPreference.TOTEM) {
            offhandShieldMode = false;
            offhandWantShield = false;
        } else if (offhandPref == BotSettings.OffhandPreference.SHIELD) {
            // Hearts convert to health points, e.g. 3 hearts give 6 HP. The shield drops at or
            // below 6 HP and returns only at 10 HP, so health near the line does not flip the
            // offhand every tick.
            float totemHp = (float) (effectiveSettings.offhandTotemHearts() * 2.0);
            if (offhandShieldMode) {
                if (offhandHp <= totemHp) {
                    offhandShieldMode = false;
                }
            } else {
                if (offhandHp >= totemHp + 4.0f) {
                    offhandShieldMode = true;
                }
            }
            offhandWantShield = offhandShieldMode;
        } else {
            // With neither preference fixed, the retreat health is the switch point, and the
            // shield is wanted only for a pure sword kit.
            float offhandLowHp = effectiveSettings.retreatHp(bot);
            if (offhandShieldMode) {
                if (offhandHp <= offhandLowHp) {
                    offhandShieldMode = false;
                }
            } else {
                if (offhandHp >= offhandLowHp + 4.0f) {
                    offhandShieldMode = true;
                }
            }
            offhandWantShield = offhandShieldMode && pureSwordKit();
        }

        // The totem upkeep runs only on ticks when no shield is wanted in the offhand.
        if (!offhandWantShield) {
            offhandManager.tickTotem();
        }

        enderPearlController.tickPearlState(target);

        // sleeping bots with no target and no damage only rescan every fourth tick
        boolean sleepSkip = aiTier == BotAiTier.SLEEP
                && target == null
                && bot.hurtTime == 0
                && (tickCount & 3) != 0;

        if (!sleepSkip) {
            LivingEntity before = target;
            target = findTarget();

            // announce the start of a fight
            if (target != null && before == null) {
                VoiceLines.say(bot, VoiceLines.Event.FIGHT);
            }
        }
        // With no target the distance is the largest double, so every range check below fails.
        dist = target != null ? bot.distanceTo(target) : Double.MAX_VALUE;
        fightState.tick(bot, target);
        if (!fightState.beingCombod()) {
            uppercutRolledChain = -1;
        }

        // true whenever the mace bot is executing something
        boolean macePvpActive = maceController.isExecuting()
                || elytraMaceController.isExecuting()
                || tridentMaceController.isExecuting()
                || elytraSpearController.isExecuting()
                || spearMaceController.isExecuting()
                || pearlCatchController.isExecuting()
                || rocketlessElytraController.isExecuting()
                || windBurstElytraController.isExecuting();
        // This covers every mace move plus cart, crystal, anchor, riptide and spear-dash moves, so
        // it is true whenever macePvpActive is.
        specialExecuting = macePvpActive
                || cartController.isExecuting()
                || crystalPvpController.isExecuting()
                || anchorPvpController.isExecuting()
                || spearMaceController.isExecuting()
                || elytraMaceController.isExecuting()
                || windBurstElytraController.isExecuting()
                || tridentMaceController.isExecuting()
                || pearlCatchController.isExecuting()
                || riptideChaseController.isExecuting()
                || spearDashController.isExecuting();
        if (!sleepSkip) {
            // resolve the AI tier for this tick
            aiTier = BotAiTierResolver.resolve(bot, target, dist, macePvpActive, specialExecuting);
        }

        // Crystal PvP mode only runs at the FULL tier.
        cpvpMode = aiTier == BotAiTier.FULL && inCrystalPvpMode(target);

        // a rising hurtTime means we just took a hit: pick a hit reaction
        boolean freshHit = bot.hurtTime > prevHurtTime;
        prevHurtTime = bot.hurtTime;
        if (freshHit) {
            noteBlastFrom(target);

            kbYieldWindow = 1;
            comboLockHits++;
            // Each hit keeps the combo count alive for 40 more ticks (2 s at 20 TPS).
            comboLockDecay = 40;
            chooseHitReaction(cpvpMode, specialExecuting);

            // A counter-stun is tried only when no hit reaction was picked and no counter window
            // is already open.
            if (hitReact == 0 && counterStunWindow == 0 && isHardIncomingHit()
                    && EffectiveSettings.of(botName).rollCounterStun()) {
                // The 8-tick window clears the sprint-hit timers and turns sprint off, so the jump
                // from the ground sets up a crit.
                counterStunWindow = 8;
                sprintHitHold = 0;
                releaseAfterHit = 0;
                sprintOffForCrit();
                if (bot.onGround()) {
                    BotCommands.jumpOnce(server, botName);
                }
            }
        } else if (kbYieldWindow > 0) {
            kbYieldWindow--;
        }

        if (counterStunWindow > 0) {
            counterStunWindow--;
        }

        // The pre-decrement clears the reaction on the tick the counter reaches zero. A counter
        // already at zero leaves hitReact as it is.
        if (hitReactTicks > 0 && --hitReactTicks == 0) {
            // window elapsed without another hit: back to neutral
            hitReact = 0;
        }

        // The no-knockback hold only counts down once the knockback yield window has closed.
        if (noKbHoldW > 0 && kbYieldWindow == 0) {
            noKbHoldW--;
        }

        if (comboLockDecay > 0) {
            comboLockDecay--;
        } else {
            // out of combat: erase the combo-lock memory
            comboLockHits = 0;
        }

        // The jump-reset flag is cleared every tick, so a pulse set later lasts at most one tick.
        jumpResetPending = false;

        // no crouch dodging during crystal pvp or special moves
        if (cpvpMode || specialExecuting) {
            crouchDodgeTicks = 0;
        }

        // Hiding can also force a crouch. The shift state is written only when it changes.
        boolean crouch = crouchDodgeTicks > 0 || BotHide.crouching(botName);
        if (bot.isShiftKeyDown() != crouch) {
            bot.setShiftKeyDown(crouch);
        }

        if (crouchDodgeTicks > 0) {
            crouchDodgeTicks--;
        }

        // Detailed logs print once every 100 ticks (5 s) and never for sleeping bots.
        if (aiTier != BotAiTier.SLEEP
                && tickCount % 100 == 0
                && BotSettings.gameLogs == BotSettings.GameLogs.DETAILED) {
            LivingEntity lastHurtBy = bot.getLastHurtByMob();
            LOGGER.info("[TellaRix-AI] {} | hp={} | tier={} | revengeTarget={} | autoTarget={} | lastHurtBy={} | playerCount={}",
                    botName, bot.getHealth(), aiTier, revengeTargetName, effectiveSettings.autoTarget(),
                    lastHurtBy != null ? lastHurtBy.getName().getString() : "null", bot.level().players().size());
        }

        // This fires only on the tick a mace move stops.
        if (prevMacePvpActive && !macePvpActive) {
            // a mace move just ended; the clutch stays out of the fall that follows
            waterBucketClutchController.suppressThisFall();
        }

        prevMacePvpActive = macePvpActive;
        // The water-bucket clutch is skipped during mace moves and crystal PvP.
        if (!macePvpActive && !cpvpMode && waterBucketClutchController.tick()) {
            return true;
        }
        // A busy fire escape ends the tick even before the fire controller runs.
        if (fireEscapeBusy) {
            return true;
        }

        if (effectiveSettings.fireEscape() && fireEscapeController.tick()) {
            return true;
        }
        // Chorus and cobweb escapes wait while a bubble web is active.
        if (!bubbleWebController.isActive() && chorusEscapeController.tick()) {
            return true;
        }
        if (!bubbleWebController.isActive() && cobwebEscapeController.tick()) {
            shieldController.reset();
            return true;
        }

        return false;
    }

    // cached mending checks, refreshed every few ticks
    private final BrainLanes.Slot mendSlot = new BrainLanes.Slot();
    private boolean mendCritical;
    private boolean mendWanted;
    // throttles loadout sweeps
    private final BrainLanes.Slot loadoutSlot = new BrainLanes.Slot();

    /**
     * Runs mending, gear upkeep, potions and the mace-dive defence.
     *
     * @return true if the caller should stop the main for-loop this tick
     */
    private boolean tickUpkeep() {
        // This flag is cleared every tick and set again only below, when a dive is being tracked.
        waitsForDive = false;
        // drain a stuck web safely
        if (webDrainController.tick(target)) {
            return true;
        }
        if (aiTier != BotAiTier.SLEEP) {
            crystalPvpController.tickDetap(target);
        }

        // The mending checks refresh every 4 ticks. The cached values are used in between.
        if (mendSlot.due(bot, 4)) {
            mendCritical = mendingController.hasCriticalPiece();
            mendWanted = mendingController.wantsToMend();
        }
        boolean criticalArmour = mendCritical;

        // 12 HP is 6 hearts. The bot does not plan to mend during crystal fights.
        mendIntent = mendWanted
                && bot.getHealth() >= 12.0F
                && !cpvpMode
                && !crystalPvpController.isExecuting();

        // count-down decays for the disengage
        if (mendDisengageTicks > 0) {
            mendDisengageTicks--;
        }

        if (mendDisengageCooldown > 0) {
            mendDisengageCooldown--;
        }

        // open a back-off window when the bot wants to mend near its target
        if (mendIntent
                && target != null
                && target.isAlive()
                && dist < 5
                && bot.getHealth() >= 12.0F
                && !specialExecuting
                && !mendingController.isMending()
                && mendDisengageTicks == 0
                && mendDisengageCooldown == 0) {
            // The bot backs off for 30 ticks, then waits 200 ticks (10 s) before it can back off
            // again.
            mendDisengageTicks = 30;
            mendDisengageCooldown = 200;
        }

        // back away from the target to make room for mending
        if (mendDisengageTicks > 0
                && target != null
                && target.isAlive()
                && dist < 5
                && bot.getHealth() >= 10.0F
                && !cpvpMode
                && !crystalPvpController.isExecuting()
                && !specialExecuting) {
            double awayX = bot.getX() - target.getX();
            double awayZ = bot.getZ() - target.getZ();
            // When both bots stand on nearly the same column (under 0.01 blocks apart), there is
            // no direction to flee.
            if (awayX * awayX + awayZ * awayZ > 0.0001D) {
                // This uses Minecraft yaw, where facing is (-sin yaw, cos yaw). E.g. away (1, 0)
                // gives atan2(-1, 0) = -90 degrees, and the look vector is (1, 0).
                float awayYaw = (float) Math.toDegrees(Math.atan2(-awayX, awayZ));
                double lookX = -Math.sin(Math.toRadians(awayYaw));
                double lookZ = Math.cos(Math.toRadians(awayYaw));
                // only back off if it doesn't walk us off a dangerous drop
                if (!LedgeGuard.wouldFallDangerously(bot, lookX, lookZ, 3)) {
                    bot.setYRot(awayYaw);
                    bot.yHeadRot = awayYaw;
                    bot.setXRot(0f);
                    BotCommands.setSprinting(server, botName, true);
                    BotCommands.moveForward(server, botName);
                    return true;
                }
            }

            // If backing off is blocked by a drop or by zero separation, the window ends at once.
            mendDisengageTicks = 0;
        }

        // Critical armour lets mending start closer and at lower health: 4 blocks and 10 HP
        // instead of 5 and 12. It is aborted under 3 blocks or 6 HP instead of 3.5 or 8. The gap
        // between start and abort keeps mending from flickering.
        double mendGap = criticalArmour ? 4.0D : 5.0D;
        float mendHp = criticalArmour ? 10.0F : 12.0F;
        double abortGap = criticalArmour ? 3.0D : 3.5D;
        float abortHp = criticalArmour ? 6.0F : 8.0F;
        boolean combatMendLull = target != null
                && target.isAlive()
                && dist >= mendGap
                && bot.getHealth() >= mendHp
                && !specialExecuting;
        // With no live target, mending runs freely.
        if (target == null || !target.isAlive() || combatMendLull) {
            if (mendingController.tick(target)) {
                return true;
            }

            // target still in the fight: abort mending if it is too close or we are low
        } else if (mendingController.isMending()
                && (dist < abortGap || bot.getHealth() < abortHp)) {
            mendingController.abortMending();
        }

        tickStanceWatchdog();
        // Gear upkeep waits while healing, during any special move, while splashing or during a
        // crit jump, and during a restock while gliding.
        if (!healingController.isHealing()
                && !cartController.isExecuting()
                && !crystalPvpController.isExecuting()
                && !anchorPvpController.isExecuting()
                && !spearMaceController.isExecuting()
                && !elytraMaceController.isExecuting()
                && !windBurstElytraController.isExecuting()
                && !rocketlessElytraController.isExecuting()
                && !elytraSpearController.isExecuting()
                && !tridentMaceController.isExecuting()
                && !pearlCatchController.isExecuting()
                && !(restockController.isExecuting() && bot.isFallFlying())
                && !potionController.isSplashing()
                && !jumpedForCrit) {
            // replace missing gear every 20 ticks (1s)
            if (tickCount % 20 == 0) {
                armorManager.equipFromInventory();
            }
            if (tickCount % 20 == 0) {
                craftWindChargesFromBreezeRods();
            }
            // Plank crafting runs at offset 10, so it never shares a tick with the armour and
            // wind-charge work.
            if (tickCount % 20 == 10) {
                craftPlanksFromLogs();
            }

            offhandManager.tick(offhandWantShield);
            if (loadoutSlot.due(bot, 10)) {
                loadoutManager.tick();
            }
        }

        boolean isHealingNow = healingController.isHealing();
        double potDist = target != null ? bot.distanceTo(target) : Double.MAX_VALUE;
        boolean potDrinking = potionController.tick(target, potDist, !isHealingNow);
        // A drink that is not part of healing takes over the tick and drops ranged and shield use.
        if (potDrinking && !isHealingNow) {
            rangedController.reset();
            shieldController.reset();
            return true;
        }

        boolean shieldDiveEnabled = effectiveSettings.shieldOnMaceDive();
        boolean movementFrozen = BotSettings.movementFrozen;
        MaceDiveForecast.Dive dive = diveForecast.soonest();
        // Without a forecast, the overhead smash check is the fallback.
        Player smash = dive != null ? dive.diver() : smashOverhead(target);
        // ignore a distant dive (rising or with no shield at hand) while we can still go up
        if (smash != null
                && !spearBrace.active()
                && (dive == null || (dive.ticks() > 14
                && (dive.rising() || !hasShieldForDive())))
                && canGoUpNow()) {
            smash = null;
        }

        if (smash != null || spearBrace.active()) {
            boolean shield = hasShieldForDive();
            waitsForDive = shieldDiveEnabled && smash != null && (shield || spearBrace.hasSpear());
            // Bracing is only an option without a shield, at FULL tier, above 8 HP and outside
            // other moves.
            boolean mayBrace = shieldDiveEnabled
                    && !shield
                    && !maceTotemUp
                    && aiTier == BotAiTier.FULL
                    && !cpvpMode
                    && !specialExecuting
                    && !healingController.isHealing()
                    && bot.getHealth() > 8.0F;
            // While braced, all dive shielding and dodging is cleared and the bot stands still.
            if (spearBrace.tick(smash, mayBrace)) {
                fallDiveActive = false;
                fallShieldTicksLeft = 0;
                dodgeTicksLeft = 0;
                stopFallAttackShield();
                if (!movementFrozen) {
                    meleeMove(botName, 0.0F, 0.0F);
                }
                bot.setSprinting(false);
                return true;
            }
        }

        // a forecast dive within 10 ticks counts as incoming
        boolean diveSoon = dive != null && dive.ticks() <= 10;

        // others fall back to the point-blank fall-diver check
        if (diveSoon || (target != null && isIncomingFallAttack(target))) {
            fallDiver = diveSoon ? dive.diver() : target;
            fallDiveActive = true;
            fallShieldHoldTicks = 0;
            // dodge only when no shield or spear can be used against the dive
            if (!movementFrozen && dodgeTicksLeft <= 5
                    && (!shieldDiveEnabled || (!hasShieldForDive() && !spearBrace.hasSpear()))) {
                startMaceDodge(fallDiver);
            }
        }

        // keep the shield up while the dive lasts, for at most 80 ticks
        if (fallDiveActive) {
            if (fallDiver == null || !fallDiver.isAlive()) {
                fallDiver = target;
            }
            // Each qualifying tick refills the shield window to 10 ticks. The hold is capped at 80
            // ticks, after which the window runs out.
            if (shieldDiveEnabled
                    && shouldHoldFallShield(fallDiver)
                    && ++fallShieldHoldTicks <= 80) {
                fallShieldTicksLeft = 10;
            } else {
                fallDiveActive = false;
                fallShieldHoldTicks = 0;
            }
        }

        boolean diveShieldUp = false;
        boolean comboDropped = false;
        if (!shieldDiveEnabled) {
            fallShieldTicksLeft = 0;
            stopFallAttackShield();
        } else if (fallShieldTicksLeft > 0) {
            // Air combos are dropped for the shield when the diver is over 1 block above. Cart,
            // crystal and anchor moves are never cut.
            if (specialExecuting
                    && fallDiver != null
                    && fallDiver.getY() - bot.getY() > 1.0D
                    && hasShieldForDive()
                    && !cartController.isExecuting()
                    && !crystalPvpController.isExecuting()
                    && !anchorPvpController.isExecuting()) {
                spearMaceController.reset();
                elytraMaceController.reset();
                windBurstElytraController.reset();
                rocketlessElytraController.reset();
                elytraSpearController.reset();
                pearlCatchController.reset();
                maceController.reset();
                comboDropped = true;
            }

            if (fallDiver != null) {
                faceEntity(fallDiver);
            } else if (target != null) {
                lookAtTarget();
            }
            tickFallAttackShield();
            fallShieldTicksLeft--;
            // This counts only a shield that is actually raised, not one merely requested.
            diveShieldUp = bot.isUsingItem() && bot.getUseItem().is(Items.SHIELD);
        }

        if (!shieldDiveEnabled || fallShieldTicksLeft <= 0) {
            stopFallAttackShield();
        }

        // the mace totem guard holds unless the shield is raised in the main hand
        boolean mainHandShieldUp = diveShieldUp && bot.getUsedItemHand() == InteractionHand.MAIN_HAND;
        // While the mace totem guard is up, the tick does nothing but dodge and reassert the
        // totem, unless the main hand holds a raised shield.
        if (maceTotemUp && !mainHandShieldUp) {
            if (dodgeTicksLeft > 0 && !movementFrozen) {
                tickMaceDodgeMovement();
                dodgeTicksLeft--;
            }
            maceTotemGuard.reassert();
            return true;
        }

        // shield is up against the dive: stand still
        if (diveShieldUp && (!specialExecuting || comboDropped)) {
            dodgeTicksLeft = 0;
            if (!movementFrozen) {
                meleeMove(botName, 0.0F, 0.0F);
            }
            bot.setSprinting(false);
            return true;
        }

        if (dodgeTicksLeft > 0 && !movementFrozen) {
            tickMaceDodgeMovement();
            dodgeTicksLeft--;
            return true;
        }

        return false;
    }
}
