package tellarix.bot.ai;
import java.util.Random;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.bot.BotManager;
import tellarix.bot.perf.BotAiTier;
import tellarix.compat.McCompat;
import tellarix.settings.TechniqueConfig;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;
import tellarix.util.SwapEngine;

public class SwordPvpController {

    private double attackRange = 3.0;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final PathFollower pathFollower;
    private final OffhandManager offhandManager;
    private final ShieldController shieldController;
    private final WeaponSelector weaponSelector;
    private final RangedController rangedController;
    private final HealingController healingController;

    private final BunnyHopController bunnyHopController;
    private final RocketlessElytraController rocketlessElytraController;
    private final CobwebTrapController cobwebTrapController;

    private final ElytraMaceController elytraMaceController;
    private final ElytraSpearController elytraSpearController;

    private final WindBurstElytraController windBurstElytraController;
    private final TridentMaceController tridentMaceController;

    private final MaceController maceController;
    private final SpearMaceController spearMaceController;
    private boolean lastMaceComboWasSpear = false;
    private final PearlCatchController pearlCatchController;
    private final PredictionWebController predictionWebController;
    private final HeadWebController headWebController;
    private final CartController cartController;
    private int blockingTicks = 0;

    private int backstabTicks = 0;

    // hotbar-shield tracking state
    private int shieldHoldTicks = 0;
    private int shieldReraiseCd = 0;

    private final CrossbowChargeController crossbowChargeController;
    private final CrystalPvpController crystalPvpController;
    private final AnchorPvpController anchorPvpController;
    private final EnderPearlController enderPearlController;

    private LivingEntity target;
    private int tickCount;
    private boolean jumpedForCrit = false;
    private int critSwingHold = 0;     // ticks to keep sprint OFF after any crit-jump hit
    private boolean critThisCycle = true; // does this attack cycle get the jump-crit?
    private final AxeController axeController;
    private int armorPunishWindow = 0; // nearby target is missing armor -> punish it
    private int targetPingMs = 0;      // target ping (latency) read from the server
    private boolean targetHighPing = false;
    private int answerSwingWindow = 0; // target spent its melee charge -> swing back
    private float prevTargCharge = 0f; // target attack-charge last tick (drop detector)
    private int oppJumpResets = 0;     // observed opponent jump resets after being hit
    private int jrJitter = 0;
    private int noKbHoldW = 0;         // while >0, sustain full W through a knockdown (no-kb edge)
    private int prevTargetHurtTime = 0;
    private int targetHitObserve = 0;   // ticks left to watch the target's reaction to a fresh hit
    private float comboCadenceBoost = 0f; // learned from the target's reaction to hits
    private int sprintHitHold = 0;     // post-sprint-reach W hold
    private int shieldBaitCooldown = 0;
    private int overextendWindow = 0;   // BALANCED overextend window while ahead on health

    /**
     * Shared by every controller instance.
     */
    private static final Random RNG = new Random();

    private boolean inCombo = false;
    private int swingHold = 0;

    private boolean prevTargetOnGround = true;
    private net.minecraft.world.entity.LivingEntity readTarget = null;
    private int targetLandWindow = 0;

    private boolean prevTargetBlocking = false;
    private int mirrorPunishWindow = 0;

    private boolean prevShieldDisabled = false;
    private boolean shieldBrokenNow = false;

    private int autoCritWindow = 0;
    private int critFollowUpWindow = 0;
    private int critChainWindow = 0;
    private int crouchDodgeTicks = 0;
    private int knockbackTicks = 0;
    private int kbYieldWindow = 0;
    private int counterStunWindow = 0;

    private final String botName;
    private EffectiveSettings effectiveSettings;
    private BotAiTier aiTier = BotAiTier.FULL;

    private double dist;
    private boolean cpvpMode;
    private boolean elytraOffense;
    private boolean healing;
    private boolean cartHealthOk;
    private WeaponSelector.WeaponType weapon;
    private boolean spearMaceOffered;
    private boolean blocking;
    private boolean targetEating;

    private int hitReact = 0;

    /**
     * Picks the weapon for this tick and returns true when a branch has already acted. It sets
     * weapon and spearMaceOffered, which tickMeleeOpeners reads later, so this must run first.
     */
    private boolean tickWeaponChoice() {
        if (aiTier == BotAiTier.FULL
                && !healing && effectiveSettings.useCarting() && crossbowChargeController.tick()) return true;
        boolean seesShield = axeController.tickSeesShield(target);

        if (effectiveSettings.techniques().hotbarShieldTracking && !healing && target != null) {
            if (shieldReraiseCd > 0) shieldReraiseCd--;
            // Once every 20 ticks, and only with a sword in the hotbar, pull a shield from the
            // main inventory (slots 9-35) into the hotbar (slots 0-8) if none is there.
            if (tickCount % 20 == 0 && findHotbarTag(net.minecraft.tags.ItemTags.SWORDS) >= 0) {
                Inventory inv = bot.getInventory();
                boolean inHotbar = false;
                for (int i = 0; i < 9; i++) if (inv.getItem(i).is(Items.SHIELD)) { inHotbar = true; break; }
                if (!inHotbar) {
                    for (int i = 9; i < 36; i++) {
                        if (inv.getItem(i).is(Items.SHIELD)) { InventoryUtils.moveToHotbarSafe(inv, i); break; }
                    }
                }
            }
            int shieldSlot = -1;
            Inventory inv = bot.getInventory();
            for (int i = 0; i < 9; i++) { if (inv.getItem(i).is(Items.SHIELD)) { shieldSlot = i; break; } }
            boolean charging = dist <= 4.0 && target.isSprinting();
            // Raise the hotbar shield for 10 ticks when a sprinting target is within 4 blocks. It
            // is never started while another item is in use or during the re-raise cooldown.
            if (shieldSlot >= 0 && charging && !bot.isUsingItem() && shieldHoldTicks <= 0 && shieldReraiseCd <= 0) {
                InventoryUtils.select(inv, shieldSlot);
                bot.startUsingItem(InteractionHand.MAIN_HAND);
                shieldHoldTicks = 10;
                lookAtTarget();
                return true;
            } else if (shieldHoldTicks > 0) {
                shieldHoldTicks--;
                // Each expiry starts a 30-tick cooldown before the shield can be raised again.
                if (shieldHoldTicks == 0) shieldReraiseCd = 30;
                if (shieldHoldTicks == 0 && bot.isUsingItem()) bot.stopUsingItem();
                else if (charging) { lookAtTarget(); return true; }
            }
        } else {
            releaseHotbarShield();
        }

        if (target != null && target.isBlocking()) {
            blockingTicks++;
            TechniqueConfig tc = effectiveSettings.techniques();
            // Try the backstab only after 8 ticks of steady blocking. After 40 ticks of trying,
            // stop until the target lowers the shield, which resets both counters.
            if (tc.groundBackstab
                    && !tc.stunSlamEnabled()
                    && bot.onGround() && dist <= 4.5 && blockingTicks >= 8 && backstabTicks < 40) {
                backstabTicks++;
                Vec3 look = target.getLookAngle().normalize();
                Vec3 toBot = bot.position().subtract(target.position()).normalize();
                // Only the horizontal parts are compared. Below -0.17 the bot is more than about
                // 100 degrees off the target's facing, so it counts as behind the shield.
                double dot = look.x * toBot.x + look.z * toBot.z;
                // not yet behind the blocker: strafe around it
                if (!(dot < -0.17)) {
                    Vec3 cross = look.cross(new Vec3(0, 1, 0));
                    // The sign of the bot's offset along the target's side vector picks the strafe
                    // direction that circles the shorter way round.
                    boolean left = (cross.x * toBot.x + cross.z * toBot.z) > 0;
                    BotCommands.setMovement(server, botName, 0.6f, left ? 1.0f : -1.0f);
                    lookAtTarget();
                    return true;
                } else {
                    int sw = findHotbarTag(net.minecraft.tags.ItemTags.SWORDS);
                    // Swing only above 0.9 charge. Resetting backstabTicks restarts the 40-tick
                    // budget after each hit.
                    if (sw >= 0 && bot.getAttackStrengthScale(0.0f) > 0.9f) {
                        SwapEngine.syncedAttack(bot, sw, target);
                        backstabTicks = 0;
                        return true;
                    }
                }
            }
            // Waiting until invulnerableTime is 10 or less lets the axe hit land outside the hurt
            // cooldown.
            if (tc.shieldDrain && bot.onGround() && dist <= 3.0
                    && blockingTicks >= 15 && McCompat.invulnerableTime(target) <= 10) {
                int axe = findHotbarTag(net.minecraft.tags.ItemTags.AXES);
                if (axe >= 0) { SwapEngine.syncedAttack(bot, axe, target); return true; }
            }
        } else {
            blockingTicks = 0; backstabTicks = 0;
        }

        // Force the sword while healing, during a running combo, or mid crit jump, so the selector
        // cannot swap items under them.
        weapon = (healing || cartController.isExecuting() || crystalPvpController.isExecuting()
                          || anchorPvpController.isExecuting()
                          || spearMaceController.isExecuting() || tridentMaceController.isExecuting()
                          || cobwebTrapController.isPlacing() || jumpedForCrit)
                ? WeaponSelector.WeaponType.SWORD
                : weaponSelector.selectWeapon(target, dist, seesShield);
        // In FFA loot mode, a ranged pick is re-asked with distance capped at 7, so range alone
        // does not force the bow.
        if ((weapon == WeaponSelector.WeaponType.BOW || weapon == WeaponSelector.WeaponType.CROSSBOW)
                && BotManager.isInFfaLootMode(botName))
            weapon = weaponSelector.selectWeapon(target,
                    Math.min(dist, 7.0), seesShield);
        spearMaceOffered = false;
        // Offered only between 10 and 30 blocks. spearMaceOffered ensures the spear-mace
        // controller is ticked at most once per tick.
        if (aiTier == BotAiTier.FULL
                && !healing && !cpvpMode
                && dist > 10 && dist <= 30 && maySpecial(spearMaceController.isExecuting())) {
            spearMaceOffered = true;
            if (spearMaceController.tick(target, dist)) { lastMaceComboWasSpear = true; return true; }
        }
        if (aiTier == BotAiTier.FULL
                && cartHealthOk && !healing
                && cartController.wantsToChaseForCart(target, dist)) {
            rangedController.reset();
            pathFollower.chase(target, target.position());
            lookAtTarget();
            bot.setSprinting(true);
            bunnyHopController.tick(true);
            return true;
        }
        if (!healing && !cpvpMode
                && (weapon == WeaponSelector.WeaponType.BOW || weapon == WeaponSelector.WeaponType.CROSSBOW)) {
            shieldController.reset();
            rangedController.tick(target, weapon);
            manageRangedPosition(dist);
            return true;
        }
        return false;
    }

    private boolean tickMeleeOpeners() {
        // While healing, only a draw in progress is cancelled rather than resetting the ranged
        // state.
        if (healing) rangedController.cancelDraw();
        else rangedController.reset();
        if (targetIsInWeb() && !botIsInWeb()) {
            noKbHoldW = 0;   // mid-approach webs -> drop the knockdown edge; chase normally
            sprintHitHold = 0; // don't carry a reach hold into the web wall
        }

        if (!enderPearlController.suppressesWebs() && predictionWebController.tick(target)) return true;
        if (!enderPearlController.suppressesWebs() && headWebController.tick(target)) return true;
        if (cobwebTrapController.tick(target, critThisCycle,
                enderPearlController.suppressesWebs())) return true;

        if (hitReact != 0 && !elytraOffense && !tridentMaceController.isExecuting()
                && runHitReaction()) return true;

        // Yield to knockback for at most 10 consecutive ticks. After that the bot plays on even
        // while still being pushed.
        boolean knockedBack = knockbackTicks < 10
                && (kbYieldWindow > 0 || isKnockedBack())
                && !tridentMaceController.isExecuting()
                && !elytraOffense;
        if (knockedBack) {
            // While noKbHoldW lasts, keep full forward through the knock unless a hard hit is
            // coming. Sprint stays off during a crit swing hold.
            if (noKbHoldW > 0 && !isHardIncomingHit()) {
                noKbHoldW--;
                knockbackTicks++;
                inCombo = false;
                aimAtTarget();
                BotCommands.setMovement(server, botName, 1.0f, 0.0f);
                if (critSwingHold == 0) bot.setSprinting(true);
                return true;
            }
            knockbackTicks++;
            inCombo = false;
            swingHold = 0;
            targetLandWindow = 0;
            critFollowUpWindow = 0;
            maceController.reset();
            tridentMaceController.reset();
            pathFollower.reset();
            aimAtTarget();
            // Inside the counter-stun window, back off and drop sprint to set up a crit instead of
            // standing still.
            if (counterStunWindow > 0) {

                BotCommands.setMovement(server, botName, -1.0f, 0.0f);
                sprintHitHold = 0;
                sprintOffForCrit();
            } else {
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
            }
            return true;
        }
        knockbackTicks = 0;

        if (!cpvpMode) {
            tryJumpReset();
        }

        // Crouch for 3 ticks against an incoming crit dive, but only when the bot's own swing is
        // not ready (below 0.95).
        if (weapon == WeaponSelector.WeaponType.SWORD
                && !inCombo
                && bot.onGround()
                && crouchDodgeTicks == 0
                && bot.getAttackStrengthScale(0.0f) < 0.95f
                && dist <= attackRange + 0.5
                && incomingCritDive()) {
            crouchDodgeTicks = 3;
        }

        boolean fireworksForElytraMace = elytraMaceController.hasFireworksForCombo();
        // Skipped right after a spear combo, so the elytra combos below get a turn before the
        // spear-mace is offered again.
        if (aiTier == BotAiTier.FULL
                && !healing && !cpvpMode && !spearMaceOffered && !lastMaceComboWasSpear
                && maySpecial(spearMaceController.isExecuting())) {
            spearMaceOffered = true;
            if (spearMaceController.tick(target, dist)) { lastMaceComboWasSpear = true; return true; }
        }

        if (aiTier == BotAiTier.FULL
                && !healing && !cpvpMode && effectiveSettings.useElytraMace()
                && maySpecial(elytraMaceController.isExecuting())
                && elytraMaceController.tick(target, dist)) { lastMaceComboWasSpear = false; return true; }
        if (aiTier == BotAiTier.FULL
                && !healing && !cpvpMode && effectiveSettings.useElytraMace()
                && windBurstElytraController.tick(target, dist)) { lastMaceComboWasSpear = false; return true; }
        // Rocketless elytra and pearl catch step aside when fireworks are available for the elytra
        // mace.
        if (aiTier == BotAiTier.FULL
                && !healing && !cpvpMode && effectiveSettings.useElytraMace()
                && !fireworksForElytraMace && maySpecial(rocketlessElytraController.isExecuting())
                && rocketlessElytraController.tick(target, dist)) { lastMaceComboWasSpear = false; return true; }
        if (aiTier == BotAiTier.FULL
                && !healing && !cpvpMode && effectiveSettings.useElytraSpear()
                && maySpecial(elytraSpearController.isExecuting())
                && elytraSpearController.tick(target, dist)) { lastMaceComboWasSpear = false; return true; }

        if (aiTier == BotAiTier.FULL
                && !healing && !cpvpMode
                && (tridentMaceController.isExecuting() || TridentMaceController.canAttempt(bot))
                && maySpecial(tridentMaceController.isExecuting())
                && tridentMaceController.tick(target, dist)) return true;

        if (aiTier == BotAiTier.FULL
                && !healing && !cpvpMode && !spearMaceOffered
                && maySpecial(spearMaceController.isExecuting())
                && spearMaceController.tick(target, dist)) { lastMaceComboWasSpear = true; return true; }

        if (aiTier == BotAiTier.FULL
                && !healing && !cpvpMode && !fireworksForElytraMace
                && maySpecial(pearlCatchController.isExecuting())
                && pearlCatchController.tick(target, dist)) return true;

        if (aiTier == BotAiTier.FULL
                && !healing && !cpvpMode
                && maySpecial(maceController.isExecuting())
                && maceController.tick(target, dist)) return true;
        return false;
    }

    /**
     * Always returns false. It only refreshes the per-tick reads and timed windows that later
     * melee logic uses.
     */
    private boolean tickMeleeReads() {
        blocking = false;
        boolean swordFight = weapon == WeaponSelector.WeaponType.SWORD || weapon == WeaponSelector.WeaponType.AXE;
        if (!healing && swordFight) {
            boolean usingMainHandItem = bot.isUsingItem()
                    && bot.getUsedItemHand() == InteractionHand.MAIN_HAND;
            boolean shieldAvail = offhandManager.hasShieldInOffhand() && !usingMainHandItem;
            if (comboShieldLock()) {
                shieldController.reset();
                blocking = false;
            } else {
                BotSettings.PlayStyle style = effectiveSettings.playStyle();
                // SAFE and DEFENSIVE styles may sacrifice the offhand shield to an axe holder
                // within 4.5 blocks.
                boolean sacrificeNow = (style == BotSettings.PlayStyle.SAFE
                                || style == BotSettings.PlayStyle.DEFENSIVE)
                        && shieldAvail && dist <= 4.5 && !cpvpMode
                        && WeaponSelector.getType(target.getMainHandItem()) == WeaponSelector.WeaponType.AXE;
                shieldController.setSacrifice(sacrificeNow);
                if (shieldBaitCooldown > 0) {
                    shieldBaitCooldown--;
                } else if (shieldAvail && dist <= 3.5 && !cpvpMode) {
                    float myCharge = bot.getAttackStrengthScale(0.0f);
                    float theirCharge = target instanceof Player rp
                            ? rp.getAttackStrengthScale(0.0f) : 1.0f;
                    // Bait only when the bot is mid-charge (0.30 to 0.60) and the target is
                    // charged. Non-players count as fully charged. The bait lasts 4 to 7 ticks,
                    // then a 60-tick cooldown follows.
                    if (myCharge >= 0.30f && myCharge <= 0.60f && theirCharge >= 0.60f
                            && effectiveSettings.roll()) {
                        shieldController.requestBait(4 + RNG.nextInt(4));
                        shieldBaitCooldown = 60;
                    }
                }
                shieldController.tick(target, shieldAvail);
                blocking = shieldController.isBlocking();
            }
        } else {
            shieldController.reset();
        }
        targetEating = targetIsEating();

        if (target != null) {
            // new target: reset the opponent's adaptive model and cadence learning
            if (target != readTarget) {
                readTarget = target;
                oppJumpResets = 0;
                comboCadenceBoost = 0f;
                jrJitter = 0;
                targetHitObserve = 0;
                prevTargetOnGround = target.onGround();
                prevTargetBlocking = target.isBlocking();
                prevTargetHurtTime = target.hurtTime;
                prevTargCharge = target instanceof Player rp
                        ? rp.getAttackStrengthScale(0.0f) : 0f;
            }
            boolean landedNow = !prevTargetOnGround && target.onGround();
            prevTargetOnGround = target.onGround();
            if (landedNow) targetLandWindow = 3;
            else if (targetLandWindow > 0) targetLandWindow--;
            if (critFollowUpWindow > 0) critFollowUpWindow--;
            if (critChainWindow > 0) critChainWindow--;
            axeController.tickWindows();

            boolean targetBlockingNow = target.isBlocking();
            // mirrorPunishWindow is decremented on the same tick it is set, so 5 leaves 4 further
            // ticks. autoCritWindow and answerSwingWindow lose one tick the same way.
            if (prevTargetBlocking && !targetBlockingNow && bot.distanceTo(target) <= attackRange + 0.5
                    && EffectiveSettings.of(botName).roll()) {
                mirrorPunishWindow = 5;
            }
            prevTargetBlocking = targetBlockingNow;
            if (mirrorPunishWindow > 0) mirrorPunishWindow--;

            ItemStack offh = bot.getOffhandItem();
            // An offhand shield on cooldown counts as disabled. The rising edge opens the crit
            // window, and sprint is dropped while disabled because vanilla crits need the player
            // not sprinting.
            boolean shieldDisabledNow = offh.is(Items.SHIELD) && bot.getCooldowns().isOnCooldown(offh);
            if (shieldDisabledNow && !prevShieldDisabled && bot.distanceTo(target) <= attackRange + 1.0
                    && EffectiveSettings.of(botName).roll()) {
                autoCritWindow = 8;
            }
            prevShieldDisabled = shieldDisabledNow;
            shieldBrokenNow = shieldDisabledNow;
            if (shieldDisabledNow) {
                bot.setSprinting(false);
            }
            healingController.setShieldBroken(shieldDisabledNow);
            if (autoCritWindow > 0) autoCritWindow--;

            // The window is refreshed to 20 every tick the condition holds and decays only after
            // it stops.
            if (targetArmorMissing(target) && bot.distanceTo(target) <= 36.0) armorPunishWindow = 20;
            else if (armorPunishWindow > 0) armorPunishWindow--;

            // read the target's latency; above 100 ms counts as high ping
            targetPingMs = (target instanceof ServerPlayer sp2) ? sp2.connection.latency() : 0;
            targetHighPing = targetPingMs > 100;

            if (target instanceof Player tp) {
                float tCharge = tp.getAttackStrengthScale(0.0f);
                // A charge drop of at least 0.40 in one tick means the target just swung, for
                // example 1.0 to 0.1.
                if (prevTargCharge - tCharge >= 0.40f
                        && bot.distanceTo(target) <= attackRange + 0.5
                        && EffectiveSettings.of(botName).roll()) {
                    // the target's charge just dropped (it swung) -> open a short answer window
                    answerSwingWindow = 4;
                }
                prevTargCharge = tCharge;
            }
            if (answerSwingWindow > 0) answerSwingWindow--;

            if (effectiveSettings.playStyle() == BotSettings.PlayStyle.BALANCED
                    && target.getHealth() + 4.0f < bot.getHealth() && opponentAggressive()) {
                // Refreshed every tick while the target trails by more than 4 health.
                overextendWindow = 40;   // ~2s while ahead on health against an aggressive opponent
            } else if (overextendWindow > 0) overextendWindow--;

            // hurtTime rising from one tick to the next marks a new hit, not the countdown of an
            // old one.
            boolean targetFreshHurt = target.hurtTime > prevTargetHurtTime;
            prevTargetHurtTime = target.hurtTime;
            if (targetFreshHurt) {
                targetHitObserve = 3;
            } else if (targetHitObserve > 0) {
                targetHitObserve--;
                Vec3 tv = target.getDeltaMovement();
                double drift = Math.sqrt(tv.x * tv.x + tv.z * tv.z);
                // This classifies the target's reaction to the hit. A steep rise with little
                // sideways drift (vertical above 0.30, drift below 0.15) counts as a jump reset,
                // capped at 5.
                if (!target.onGround() && tv.y > 0.30 && drift < 0.15) {
                    if (oppJumpResets < 5) oppJumpResets++;
                    targetHitObserve = 0;
                } else if (!target.onGround() && tv.y > 0.10) {
                    comboCadenceBoost = Math.max(0f, comboCadenceBoost - 0.05f);
                    targetHitObserve = 0;
                } else if (targetHitObserve == 0 && target.onGround()) {
                    comboCadenceBoost = Math.min(0.15f, comboCadenceBoost + 0.05f);
                }
            }
        }
        return false;
    }
}
