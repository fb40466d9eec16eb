package tellarix.bot.ai;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.bot.perf.BotAiTier;
import tellarix.compat.McCompat;
import tellarix.march.TeamMarch;
import tellarix.march.TeamMine;
import tellarix.march.TeamSurround;
import tellarix.nullsys.NullGrief;
import tellarix.path.PathWalker;
import tellarix.util.BotCommands;
import tellarix.util.EquipmentSync;

/**
 * Per-bot combat controller: survival, idle behaviour and special techniques.
 */
public class SwordPvpController {

    // ---- Survivability & tuning ----
    private double attackRange = 3.0;
    // ---- Collaborators ----
    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final PathFollower pathFollower;
    private final ArmorManager armorManager;
    private final OffhandManager offhandManager;
    private final ShieldController shieldController;
    private final WeaponSelector weaponSelector;
    private final RangedController rangedController;
    private final HealingController healingController;
    private final FightState fightState = new FightState();
    private final BunnyHopController bunnyHopController;
    private final ChorusEscapeController chorusEscapeController;
    private final BubbleWebController bubbleWebController;
    private final RocketlessElytraController rocketlessElytraController;
    private final CobwebTrapController cobwebTrapController;
    private final ElytraMaceController elytraMaceController;
    private final ElytraSpearController elytraSpearController;
    private final WindBurstElytraController windBurstElytraController;
    private final TridentMaceController tridentMaceController;
    private final RiptideChaseController riptideChaseController;
    private final SpearDashController spearDashController;
    private final MaceController maceController;
    private final SpearMaceController spearMaceController;
    private final PearlCatchController pearlCatchController;
    private final PredictionWebController predictionWebController;
    private final HeadWebController headWebController;
    private final ScaffoldController scaffoldController;
    private final BoatTravelController boatTravelController;
    private final TunnelController tunnelController;
    private final OrbitalStrikeController orbitalStrikeController;
    private final SpearBrace spearBrace;
    private final CartController cartController;
    private final SwapTechniques swapTechniques;
    private int idleNavTick = Integer.MIN_VALUE;
    private final CrossbowChargeController crossbowChargeController;
    private final CrystalPvpController crystalPvpController;
    private final AnchorPvpController anchorPvpController;
    private final EnderPearlController enderPearlController;
    private final ComboBreakController comboBreakController;
    private final RestockController restockController;
    private final ShulkerRaidController shulkerRaidController;
    private final WanderController wanderController;
    // ---- State ----
    private LivingEntity target;
    private int tickCount;
    private LivingEntity lastCombatTarget = null;

    private int killLootTicks = 0;

    private boolean jumpedForCrit = false;

    private int critSwingHold = 0;

    private final AxeController axeController;
    private int healPunishWindow = 0;
    private int sprintHitHold = 0;

    // ---- hit-combo cadence ----
    private boolean inCombo = false;
    private int comboHitsLeft = 0;

    private int critChainWindow = 0;
    private int comboLockHits = 0;

    private final String botName;

    // ---- Per-tick scratch ----
    private EffectiveSettings effectiveSettings;
    private BotAiTier aiTier = BotAiTier.FULL;
    private double dist;
    private boolean specialExecuting;
    private boolean cpvpMode;
    private boolean elytraOffense;
    private boolean healing;
    private boolean cartHealthOk;

    // Ticks left in the spacing hold after a cart insta move; 0 = inactive.
    private int cartSpaceTicks = 0;

    private enum CpvpPick { CHAIN, ANCHOR, CRYSTAL }
    // Tick until which crystals follow a finished anchor chain.
    private int crystalAfterChainUntil = 0;
    private boolean anchorAfterCrystal = false;

    // Tick at which the bot's own anchor play was last active.
    private int lastAnchorActiveTick = -10000;

    private boolean atStandoff = false;
    private boolean holdingStandoff;

    /**
     * Runs the survival steps in priority order and returns true as soon as one of them has used
     * the tick. Later steps, including all offense, are skipped for that tick.
     */
    private boolean tickSurvival() {
        boolean inCombat = (target != null);
        boolean crystalling = crystalPvpController.isExecuting() || cpvpMode;
        boolean safeStyle = effectiveSettings.playStyle() == BotSettings.PlayStyle.SAFE;
        // A bad spot is three or more combo-lock hits, or health at or below the retreat
        // threshold.
        boolean bubbleBadSpot = comboLockHits >= 3
                || bot.getHealth() <= effectiveSettings.retreatHp(bot);
        // A running bubble web always keeps ticking. A new one starts only in SAFE play style,
        // against a target, outside crystal PvP.
        if (bubbleWebController.isActive()
                || (target != null && !cpvpMode && !crystalling && safeStyle
                    && bubbleBadSpot && bubbleWebController.canStart())) {
            if (bubbleWebController.tick(target, healingController,
                    enderPearlController)) {
                return true;
            }
        }

        // Elytra offense holds healing back while a totem is in the offhand.
        boolean comboLocked = comboLockHits >= 3;
        boolean elytraExecuting = elytraMaceController.isExecuting()
                || windBurstElytraController.isExecuting()
                || rocketlessElytraController.isExecuting()
                || elytraSpearController.isExecuting();
        // Elytra offense needs the FULL AI tier, no crystal PvP, and the elytra-mace setting.
        // Either an elytra technique is already running, or the bot is combo-locked with gear for
        // the combo.
        elytraOffense = target != null
                && aiTier == BotAiTier.FULL
                && !cpvpMode
                && effectiveSettings.useElytraMace()
                && (elytraExecuting
                    || (comboLocked && elytraMaceController.hasGearForCombo()));
        // Healing is held back only with a totem in the offhand and never while starving. Before a
        // technique is running, it is also held back only when the target is not eating.
        boolean holdHealForOffense = elytraOffense
                && offhandManager.hasTotemInOffhand()
                && (elytraExecuting || !targetIsEating())
                && !healingController.starving();
        float retreatHp = effectiveSettings.retreatHp(bot);

        // ---- Combo break ----
        if (target != null
                && !crystalling
                && comboBreakController.tick(target, fightState,
                    effectiveSettings, enderPearlController)) {
            return true;
        }

        // Low HP: pearl away, unless the elytra offense holds healing and HP is not yet critical.
        boolean criticalHp = bot.getHealth() <= 6.0f;
        if (target != null
                && !crystalling
                && (!holdHealForOffense || criticalHp)
                && bot.getHealth() <= retreatHp
                && !targetIsEating()
                && !totemSacrificeActive(target)
                && effectiveSettings.useEnderPearl()
                && enderPearlController.tryThrow(target)) {
            shieldController.reset();
            healingController.requestSyncHeal();
            return true;
        }

        // Follow-up chosen by the cart controller after an insta move.
        CartController.PostInsta afterInsta = target != null && !crystalling
                ? cartController.takePostInstaMove()
                : CartController.PostInsta.NONE;
        if (afterInsta == CartController.PostInsta.HEAL) {
            healingController.requestSyncHeal();
            if (effectiveSettings.useEnderPearl() && !targetIsEating()
                    && enderPearlController.tryThrow(target)) {
                shieldController.reset();
                return true;
            }
        } else if (afterInsta == CartController.PostInsta.SPACE) {
            // Starts a spacing hold of up to 30 ticks.
            cartSpaceTicks = 30;
        }

        // Cart spacing hold: back off from a close target; the hold ends unless backing off took the tick.
        if (cartSpaceTicks > 0) {
            // The hold survives only while meleeBack keeps taking the tick. With no target, off
            // the ground, at 5 blocks or more, or when backing off fails, it ends at once.
            cartSpaceTicks--;
            if (target != null && bot.onGround()
                    && bot.distanceTo(target) < 5.0) {
                lookAtTarget();
                bot.setSprinting(false);
                if (meleeBack(botName)) return true;
            }
            cartSpaceTicks = 0;
        }

        boolean targetHealingNow = target != null && targetIsEating();

        // ---- Heal-punish ----
        healPunishWindow = 0;
        if (targetHealingNow && !crystalling && !holdHealForOffense) {
            if (bot.getHealth() > 18.0f) {
                healPunishWindow = 6;
            } else {
                healingController.requestSyncHeal();
            }
        }

        // ---- Emergency defensive web ----
        if (target != null && !crystalling && !holdHealForOffense
                && bot.getHealth() <= retreatHp
                && !targetHealingNow && target.getHealth() >= 16.0f
                && !healingController.isHealing()) {
            cobwebTrapController.tryEmergencyWeb(target);
        }

        // Panic web while at low HP or healing.
        if (target != null && !crystalling
                && (bot.getHealth() <= retreatHp || healingController.isHealing())) {
            cobwebTrapController.tryPanicWeb(target);
        }

        // A starving bot with food drops every airborne/offense technique first.
        if (healingController.starving()
                && !healingController.isHealing()
                && hasFoodInInventory()) {
            spearMaceController.reset();
            spearBrace.reset();
            elytraMaceController.reset();
            windBurstElytraController.reset();
            rocketlessElytraController.reset();
            elytraSpearController.reset();
            pearlCatchController.reset();
            maceController.reset();
        }

        // The offense hold and an active totem sacrifice both skip the healing tick.
        // holdHealForOffense already excludes starving, so a starving bot always reaches the heal
        // tick.
        if (holdHealForOffense) {
            healingController.abortHealing();
            healing = false;
        } else if (totemSacrificeActive(target) && !healingController.starving()) {
            healingController.abortHealing();
            healing = false;
        } else {
            // Flags a mace-combo heal only while airborne with one of these techniques running.
            healingController.setMaceComboAirborne(!bot.onGround()
                    && (spearMaceController.isExecuting()
                        || maceController.isExecuting()
                        || pearlCatchController.isExecuting()
                        || tridentMaceController.isExecuting()));
            healing = healingController.tick(inCombat && !crystalling, target, crystalling);
        }
        if (healing) {
            shieldController.reset();
        }
        // Retreat-healing takes the whole tick: hop to keep moving, cancel any bow draw, drop the
        // shield.
        if (healing && healingController.isRetreating() && !crystalling) {
            // Keep moving while retreating to heal.
            bunnyHopController.tick(true);
            rangedController.cancelDraw();
            shieldController.reset();
            return true;
        }

        // Team-march orders.
        if (TeamMarch.hasOrder(botName)
                && viaNav(() -> TeamMarch.tick(bot, server, pathFollower::chase), true)) {
            return true;
        }

        // Team surround.
        if (TeamSurround.tick(bot, server, pathFollower::chase)) {
            return true;
        }

        // Restock first; shulker raids only when not restocking.
        if (target != null && restockController.isExecuting()) {
            if (restockController.tick(target)) return true;
        } else if (target != null && !healing && !crystalling) {
            if (restockController.tick(target)) return true;
            if (!restockController.isExecuting()
                    && shulkerRaidController.tick(target)) return true;
        }
        // Stops a running raid once healing, crystalling or a restock takes priority.
        if (shulkerRaidController.isExecuting()
                && (healing || crystalling || restockController.isExecuting())) {
            shulkerRaidController.reset();
        }

        return false;
    }

    /**
     * With no target this always returns true, having used the tick for idle work. It returns
     * false only when a target exists.
     */
    private boolean tickNoTarget() {
        // In the SLEEP tier, idle tasks run in the order below, and the first one that returns
        // true takes the tick.
        if (aiTier == BotAiTier.SLEEP && target == null) {
            if (idleNavTick != tickCount - 1) breatheWhileIdle();

            // Sleeping bots that stand still skip three ticks out of four.
            if ((tickCount & 3) != 0
                    && bot.hurtTime == 0
                    && idleNavTick != tickCount - 1
                    && !restockController.isExecuting()
                    && killLootTicks <= 0
                    && bot.onGround()
                    && bot.getDeltaMovement().horizontalDistanceSqr() < 1.0E-4) {
                return true;
            }
            inCombo = false;
            comboHitsLeft = 0;
            critChainWindow = 0;
            axeController.reset();
            jumpedForCrit = false;
            critSwingHold = 0;
            sprintHitHold = 0;
            releaseHotbarShield();
            elytraMaceController.reset();
            windBurstElytraController.reset();
            rocketlessElytraController.reset();
            elytraSpearController.reset();
            tridentMaceController.reset();
            riptideChaseController.reset();
            spearDashController.reset();
            maceController.reset();
            spearMaceController.reset();
            spearBrace.reset();
            pearlCatchController.reset();
            cartController.reset();
            swapTechniques.reset();
            crystalPvpController.reset();
            anchorPvpController.reset();
            shieldController.reset();
            rangedController.reset();
            cobwebTrapController.reset();
            predictionWebController.reset();
            headWebController.reset();
            chorusEscapeController.reset();
            bubbleWebController.reset();
            scaffoldController.reset();
            boatTravelController.reset();
            tunnelController.reset();
            comboBreakController.reset();
            orbitalStrikeController.reset();
            shulkerRaidController.reset();
            // The path is kept when idle navigation ran on the previous tick, so a route spanning
            // consecutive ticks is not restarted.
            if (idleNavTick != tickCount - 1) pathFollower.reset();

            if (idleNav(NullGrief.tick(bot, server, pathFollower::chase))) return true;

            if (tickLootThenRestock()) return true;
            if (idleNav(tickContainerPickup())) return true;
            if (restockController.tryPackLoot()) return true;

            if (idleNav(TeamSurround.tick(bot, server, pathFollower::chase))) return true;
            if (idleNav(viaNav(
                    () -> TeamMarch.tick(bot, server, pathFollower::chase), true))) return true;

            if (idleNav(TeamMine.tick(bot, server, pathFollower::chase))) return true;
            if (idleNav(PathWalker.tick(bot, server, pathFollower::chase))) return true;
            boolean fetchingArmor = armorManager.tickNavigation();
            if (!fetchingArmor) idle();
            return true;
        }
        // Outside the SLEEP tier, all combat state is dropped before the idle tasks run. The
        // crossbow is pre-charged only when carting is enabled.
        if (target == null) {
            // Drop all combat state.
            inCombo = false;
            comboHitsLeft = 0;
            critChainWindow = 0;
            axeController.reset();
            jumpedForCrit = false;
            critSwingHold = 0;
            sprintHitHold = 0;
            releaseHotbarShield();
            elytraMaceController.reset();
            windBurstElytraController.reset();
            rocketlessElytraController.reset();
            elytraSpearController.reset();
            tridentMaceController.reset();
            riptideChaseController.reset();
            spearDashController.reset();
            maceController.reset();
            spearMaceController.reset();
            spearBrace.reset();
            pearlCatchController.reset();
            cartController.reset();
            swapTechniques.reset();
            crystalPvpController.reset();
            anchorPvpController.reset();
            shieldController.reset();
            rangedController.reset();
            cobwebTrapController.reset();
            predictionWebController.reset();
            headWebController.reset();
            chorusEscapeController.reset();
            bubbleWebController.reset();
            scaffoldController.reset();
            boatTravelController.reset();
            tunnelController.reset();
            orbitalStrikeController.reset();
            shulkerRaidController.reset();
            if (idleNavTick != tickCount - 1) pathFollower.reset();
            if (tickLootThenRestock()) return true;
            if (idleNav(tickContainerPickup())) return true;
            if (restockController.tryPackLoot()) return true;
            if (effectiveSettings.useCarting()
                    && crossbowChargeController.tick()) {
                return true;
            }
            if (idleNav(TeamSurround.tick(
                    bot, server, pathFollower::chase))) {
                return true;
            }
            if (idleNav(viaNav(
                    () -> TeamMarch.tick(bot, server, pathFollower::chase), true))) return true;
            if (idleNav(NullGrief.tick(bot, server, pathFollower::chase))) return true;
            if (idleNav(TeamMine.tick(bot, server, pathFollower::chase))) return true;
            if (idleNav(PathWalker.tick(bot, server, pathFollower::chase))) return true;
            // Fetch armor if any; otherwise idle.
            boolean fetchingArmor = armorManager.tickNavigation();
            if (!fetchingArmor) idle();
            return true;
        }
        return false;
    }

    /**
     * Expects a non-null target: the standoff, cart and crystal branches dereference it without a
     * check. Returns true when a special or movement step has taken the tick.
     */
    private boolean tickSpecials() {
        armorManager.resetNavigation();
        if (wanderController.isActive()) wanderController.reset();

        lastCombatTarget = target;
        updateAdaptiveStyle(target);

        // ---- Spread: hold a standoff position when one is assigned ----
        Vec3 standoff = SpreadOut.standoffFor(bot, botName, target);
        holdingStandoff = standoff != null;
        if (standoff != null) {
            aimAtTarget();
            double sdx = standoff.x - bot.getX(), sdz = standoff.z - bot.getZ();
            double sd = Math.sqrt(sdx * sdx + sdz * sdz);
            // Hysteresis: the bot arrives within 0.8 blocks and stays put until it drifts past
            // 1.4. This stops flipping between chase and stop near the edge.
            if (sd < (atStandoff ? 1.4 : 0.8)) {
                pathFollower.reset();
                atStandoff = true;
                bot.setSprinting(false);
            } else {
                atStandoff = false;
                pathFollower.chase(standoff, target.position());
            }
            return true;
        }
        atStandoff = false;

        // ---- Situational techniques ----
        boolean diveIncoming = maceDiveIncoming(target);
        if (!healing && !diveIncoming && effectiveSettings.useScaffolding() && scaffoldController.tick(target)) return true;
        if (!healing && boatTravelController.tick(target, dist)) return true;
        // Riptide and spear dash run when they are the special already executing, or when no
        // special is.
        if (!healing && !cpvpMode && (riptideChaseController.isExecuting() || !specialExecuting)
                && riptideChaseController.tick(target, dist)) return true;
        if (!healing && !cpvpMode && !diveIncoming
                && (spearDashController.isExecuting() || !specialExecuting)
                && spearDashController.tick(target, dist)) return true;
        // When the tunnel is stuck, try a pearl toward the target.
        if (!healing && effectiveSettings.techniques().pearlGrapple && effectiveSettings.pearlChasing()
                && tunnelController.stuck()
                && (enderPearlController.tryThrowToward(target)
                    || enderPearlController.tickDropIn(target))) {
            return true;
        }
        if (!healing && tunnelController.tick(target, dist)) return true;
        if (!healing && effectiveSettings.useOrbitalStrike() && orbitalStrikeController.tick(target, dist)) return true;
        if (aiTier == BotAiTier.FULL
                && !healing && !specialExecuting && !cpvpMode && target != null
                && swapTechniques.maybeSwapAttack(target, dist, effectiveSettings)) {
            if (swapTechniques.consumeLaunchFlag()) {
                windBurstElytraController.armAfterSmash();
            }
            return true;
        }
        // Health floor for carting.
        if (CartDoctrine.isGuideDoctrine(botName)) {
            // Guide doctrine counts absorption: 12 total in AGGRESSIVE style, 14 otherwise, or any
            // amount during a finish window. Other doctrines gate only SAFE style, on plain health
            // of at least 14.
            float floor = effectiveSettings.playStyle()
                    == BotSettings.PlayStyle.AGGRESSIVE ? 12.0f : 14.0f;
            cartHealthOk = bot.getHealth() + bot.getAbsorptionAmount() >= floor
                    || CartDoctrine.isFinishWindow(bot, target);
        } else {
            cartHealthOk = effectiveSettings.playStyle() != BotSettings.PlayStyle.SAFE
                    || bot.getHealth() >= 14.0f;
        }
        // Carting is player-only.
        boolean playerTarget = target instanceof Player;
        if (aiTier == BotAiTier.FULL
                && !healing && cartHealthOk && playerTarget
                && maySpecial(cartController.isExecuting())
                && cartController.tick(target, dist)) {
            return true;
        }
        if (anchorPvpController.takeChainEnded()) {
            // A finished anchor chain opens a 60-tick window in which crystals follow.
            crystalAfterChainUntil = tickCount + 60;
        }
        // ---- Crystal / anchor PvP ----
        if (aiTier == BotAiTier.FULL && !healing && playerTarget) {
            watchOpponentTool(target);
            // A running crystal or anchor cycle is finished before a new pick is made.
            if (crystalPvpController.isExecuting()) {
                // Finish the running crystal cycle before picking again.
                boolean busy = crystalPvpController.tick(target, dist);
                // Once the crystal cycle ends, an anchor may follow it, even on a tick where tick
                // still reported busy.
                if (!crystalPvpController.isExecuting()) anchorAfterCrystal = true;
                if (busy) {
                    if (crystalPvpController.isExecuting()
                            && !crystalPvpController.isRepositioning()) {
                        cpvpFootwork(target, dist);
                    }
                    return true;
                }
            } else if (anchorPvpController.isExecuting()) {
                lastAnchorActiveTick = tickCount;
                if (anchorPvpController.tick(target, dist, false)) return true;
            } else {
                // CRYSTAL tries crystals and falls back to anchors. Otherwise anchors go first,
                // with chain mode for CHAIN, and crystals run only when anchors are not cooling
                // down.
                CpvpPick pick = pickCpvp(target);
                if (pick == CpvpPick.CRYSTAL) {
                    if (crystalPvpController.tick(target, dist)) {
                        // Starting crystals closes any open post-chain window.
                        crystalAfterChainUntil = 0;
                        return true;
                    }
                    if (anchorPvpController.tick(target, dist, false)) {
                        lastAnchorActiveTick = tickCount;
                        anchorAfterCrystal = false;
                        return true;
                    }
                } else {
                    if (anchorPvpController.tick(target, dist, pick == CpvpPick.CHAIN)) {
                        lastAnchorActiveTick = tickCount;
                        anchorAfterCrystal = false;
                        return true;
                    }
                    if (!anchorPvpController.isCoolingDown()
                            && crystalPvpController.tick(target, dist)) {
                        return true;
                    }
                }
            }
        }
        // CPvP movement and melee against a non-blocking target.
        if (cpvpMode && !target.isBlocking()) {
            // A target above us: move to low ground near it first.
            Vec3 lowGround = target.getY() > bot.getY() + 0.5
                    ? findLowGroundNearTarget(target) : null;
            // The bot chases the low ground until within 1.5 blocks. From there it drops to the
            // melee branch even if the target is out of reach.
            if (lowGround != null
                    && bot.position().distanceTo(lowGround) > 1.5) {
                pathFollower.chase(lowGround, target.position());
                lookAtTarget();
                bot.setSprinting(true);
            } else if (lowGround == null && dist > attackRange) {
                // The pearl grapple needs 12 to 36 blocks, line of sight, no recent own web, and a
                // gap the spear mace cannot close.
                if (effectiveSettings.techniques().pearlGrapple && effectiveSettings.pearlChasing()
                        && !spearMaceController.canCloseGap(dist)
                        && dist > 12.0 && dist < 36.0
                        && bot.hasLineOfSight(target)
                        // Don't pearl into a web we just placed.
                        && !cobwebTrapController.placedWebRecently()
                        && enderPearlController.tryThrowToward(target)) {
                    lookAtTarget();
                    return true;
                }
                // Pearl down into a target sitting in a hole.
                if (effectiveSettings.useEnderPearl()
                        && crystalPvpController.targetInHole(target)
                        && bot.getY() > target.getY() + 0.5
                        && dist < 36.0 && bot.hasLineOfSight(target)
                        && enderPearlController.tryThrowToward(target)) {
                    lookAtTarget();
                    return true;
                }
                pathFollower.chase(target, target.position());
                lookAtTarget();
                bot.setSprinting(true);
            } else {
                pathFollower.reset();
                aimAtTarget();
                // Swing only when the attack is charged.
                if (!healing && dist <= attackRange && bot.hasLineOfSight(target)
                        && bot.getAttackStrengthScale(0.0f) >= 0.9f) {
                    // The distance given to weapon choice is capped at 7 blocks.
                    weaponSelector.selectWeapon(target, Math.min(dist, 7.0), target.isBlocking());
                    EquipmentSync.syncNow(bot);
                    // Sprint is on during the hit and cleared right after, giving a sprint hit
                    // without sprinting toward the target.
                    bot.setSprinting(true);
                    bot.attack(target);
                    McCompat.swing(bot, InteractionHand.MAIN_HAND);
                }
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
            }
            return true;
        }
        return false;
    }
}
