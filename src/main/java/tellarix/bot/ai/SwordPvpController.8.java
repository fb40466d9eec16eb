package tellarix.bot.ai;
import java.util.Random;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.BrainLanes;
import tellarix.util.EquipmentSync;
import tellarix.util.WebDetect;

/**
 * Sword melee brain for one server-side bot. It picks a move for each swing from the weapon, the
 * attack charge and the fight state. Per-tick state lives in fields, so tickCount must advance
 * before the helpers that read it.
 */
public class SwordPvpController {
    private double attackRange = 3.0;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final WTapController wTap;
    private final PathFollower pathFollower;
    private final OffhandManager offhandManager;
    private final StrafeController strafeController;
    private final FightState fightState = new FightState();
    private final SwingReach swingReach = new SwingReach();
    /** ticks the hotbar shield has been held in the main hand */
    private int shieldHoldTicks = 0;
    /** last tick the nav idle driver was used */
    private int idleNavTick = Integer.MIN_VALUE;
    /** records the tick when driving; returns the flag unchanged */
    private boolean idleNav(boolean driving) {
        if (driving) idleNavTick = tickCount;
        return driving;
    }
    /** stop using a shield held in the main hand and clear the hold counter */
    private void releaseHotbarShield() {
        // Only a shield raised in the main hand by this controller is stopped, so eating or an
        // offhand shield block is left running.
        if (shieldHoldTicks > 0 && bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.MAIN_HAND
                && bot.getUseItem().is(Items.SHIELD)) {
            bot.stopUsingItem();
        }
        // The counter is cleared even when nothing was in use, so the next hold starts from zero.
        shieldHoldTicks = 0;
    }

    private LivingEntity target;
    private int tickCount;
    private boolean jumpedForCrit = false;
    private boolean pendingAttack = false;
    private boolean swingIsMiss = false; // set by pickSwingRotation
    private boolean comboOpenThisCycle = false;
    private int reactionCountdown = -1;  // ticks left before the next swing may fire (-1 = not rolled)

    private final AxeController axeController;

    private int targetPingMs = 0;
    private boolean targetHighPing = false;
    private int answerSwingWindow = 0;
    private int hitSelectHold = 0;        // current hold duration
    private boolean hitSelectThisCycle = false;
    private int oppJumpResets = 0;
    /** incoming combo chain the uppercut roll was made for */
    private int uppercutRolledChain = -1;
    private boolean uppercutThisChain = false;
    /** extra ticks added to the hit-select hold limit */
    private int jrJitter = 0;
    /** added to comboFireAt, result capped at 1.0 */
    private float comboCadenceBoost = 0.0F;
    private int releaseAfterHit = 0;
    private int sprintHitHold = 0;
    /**
     * A single generator is shared by every controller instance.
     */
    private static final Random RNG = new Random();

    private boolean inCombo = false;
    private int comboHitsLeft = 0;
    /** smoothed target velocity tracker state */
    private Vec3 fleeLastPos = null;
    private Entity fleeLastTarget = null;
    private int fleeLastTick = -1;
    private Vec3 fleeVel = Vec3.ZERO;
    private static final int WIND_CHARGE_RESERVE = 32;
    private static final int WIND_CHARGE_RODS_PER_CHECK = 4;
    private static final double CRIT_JUMP_REACH = 2.5;
    private int mirrorPunishWindow = 0;
    private int autoCritWindow = 0;
    private int comboLockHits = 0;
    private final String botName;
    private EffectiveSettings effectiveSettings;

    /** unjittered aim used for swings */
    private float straightYaw = 0;
    private float straightPitch = 0;

    private final BrainLanes.Slot pureKitSlot = new BrainLanes.Slot();
    private boolean pureSwordKit;

    /** pure-sword kit: no mace/elytra/ender crystal/anchor/TNT-cart; re-checked every 10 ticks */
    private boolean pureSwordKit() {
        if (pureKitSlot.due(bot, 10)) pureSwordKit = isPureSwordKit();
        return pureSwordKit;
    }

    private boolean isPureSwordKit() {
        if (bot.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) return false;
        Inventory inv = bot.getInventory();
        // Slots 0 to 35 are the hotbar plus the main inventory. Armor is covered only by the
        // elytra chest check above, and the offhand is not scanned.
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) continue;
            if (s.is(Items.MACE) || s.is(Items.ELYTRA) || s.is(Items.END_CRYSTAL)
                    || s.is(Items.RESPAWN_ANCHOR) || s.is(Items.TNT_MINECART)) return false;
        }
        return true;
    }

    /** target is actively consuming food or a potion */
    private boolean targetIsEating() {
        if (target != null && target.isUsingItem()) {
            ItemStack used = target.getUseItem();
            // Only drinkable potions count here. Splash and lingering potions are separate items.
            return used.get(DataComponents.FOOD) != null || used.is(Items.POTION);
        }
        return false;
    }

    /**
     * run an approach with nav preferred; build lets the path follower build while it runs. Sprint is dropped
     * afterwards if the path follower is in careful mode.
     */
    private boolean viaNav(BooleanSupplier walk) { return viaNav(walk, false); }
    private boolean viaNav(BooleanSupplier walk, boolean build) {
        pathFollower.preferNav(true);
        pathFollower.mayBuild(build);
        // The finally block resets the nav preference and the build flag even when the walk
        // throws, so they never leak into the next approach.
        try {
            return walk.getAsBoolean();
        } finally {
            pathFollower.preferNav(false);
            pathFollower.mayBuild(false);
            if (pathFollower.careful()) {
                bot.setSprinting(false);
                // Sprint is dropped both locally and through the command path so the two do not
                // disagree.
                BotCommands.setSprinting(server, bot.getScoreboardName(), false);
            }
        }
    }

    private boolean hasFoodInInventory() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (!st.isEmpty() && st.get(DataComponents.FOOD) != null) return true;
        }
        return bot.getOffhandItem().get(DataComponents.FOOD) != null;
    }

    /** target is a player with at least two empty armor slots */
    private boolean targetArmorMissing(LivingEntity e) {
        if (!(e instanceof Player)) return false;
        int empty = 0;
        if (e.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) empty++;
        if (e.getItemBySlot(EquipmentSlot.CHEST).isEmpty()) empty++;
        if (e.getItemBySlot(EquipmentSlot.LEGS).isEmpty()) empty++;
        if (e.getItemBySlot(EquipmentSlot.FEET).isEmpty()) empty++;
        // For example, a missing helmet and missing boots give 2, which counts as missing armor.
        return empty >= 2;
    }

    /** low target, low bot with an offhand totem, target close: trade HP for the kill */
    private boolean totemSacrificeActive(LivingEntity t) {
        // The target's absorption is not counted here, unlike targetFinishable. At the default
        // reach of 3.0 the distance limit is 6 blocks.
        return t != null && t.isAlive() && t.getHealth() <= 6.0F
                && bot.getHealth() <= effectiveSettings.retreatHp(bot)
                && offhandManager.hasTotemInOffhand()
                && bot.distanceTo(t) <= attackRange + 3.0;
    }

    /** charge at which a combo hit fires; later against high-ping targets, capped at 1.0 */
    private float comboFireAt() {
        // For example, a boost of 0 against a high-ping target gives 0.98. A boost of 0.1 with
        // high ping gives 1.08, which is capped to 1.0.
        float at = 0.9F + comboCadenceBoost + (targetHighPing ? 0.08F : 0.0F);
        return Math.min(at, 1.0F);
    }

    /** hit-select: hold the swing for a few ticks while the opponent's own swing is about to land */
    private boolean shouldHoldSwing() {
        if (!hitSelectThisCycle) return false;
        if (hitSelectHold >= 4 + jrJitter) return false;
        if (target instanceof Player tp) {
            // An opponent charge of at least 0.85 means their next swing is nearly ready. Two or
            // more jump resets also justify holding.
            boolean imminent = tp.getAttackStrengthScale(0) >= 0.85F;
            return (imminent || oppJumpResets >= 2) && bot.distanceTo(target) <= attackRange + 0.2;
        }
        return false;
    }

    /** per-tick target velocity from position deltas, smoothed; cached for the current tick */
    private Vec3 targetVelocity() {
        // Values are cached per tick and per target, so a second call in the same tick does not
        // smooth twice.
        if (fleeLastTick == tickCount && fleeLastTarget == target) return fleeVel;
        Vec3 now = target.position();
        // The tick check avoids dividing by zero. Any change of target restarts the velocity at
        // zero.
        if (fleeLastPos != null && fleeLastTarget == target && tickCount > fleeLastTick) {
            // The delta is averaged over the ticks since the last sample. For example, 0.6 blocks
            // over 2 ticks gives 0.3 per tick.
            Vec3 step = now.subtract(fleeLastPos).scale(1.0 / (tickCount - fleeLastTick));
            // ignore teleport-sized jumps
            if (step.horizontalDistanceSqr() > 4.0) step = Vec3.ZERO;
            // This is an even blend of old and new. For example, an old value of 0.2 and a step of
            // 0.4 give 0.3.
            fleeVel = fleeVel.scale(0.5).add(step.scale(0.5));
        } else {
            fleeVel = Vec3.ZERO;
        }
        fleeLastPos = now;
        fleeLastTarget = target;
        fleeLastTick = tickCount;
        return fleeVel;
    }

    /** target moves horizontally away from the bot */
    private boolean targetFleeing() {
        if (target == null) return false;
        Vec3 tv = targetVelocity();
        double sp = Math.sqrt(tv.x * tv.x + tv.z * tv.z);
        // Below 0.12 blocks per tick the target counts as standing still.
        if (sp < 0.12) return false;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // When the bot stands on the target's column the direction is undefined.
        if (len < 0.01) return false;
        // A cosine above 0.5 means the target is moving within 60 degrees of straight away from
        // the bot.
        return (tv.x * dx + tv.z * dz) / (sp * len) > 0.5;
    }

    private boolean targetFinishable() {
        // Health plus absorption must be at most 10, so a target at 8 health with 4 absorption
        // does not qualify.
        return target != null && target.getHealth() + target.getAbsorptionAmount() <= 10.0F && targetFleeing();
    }

    /** cobweb in the block at the target's feet */
    private boolean targetIsInWeb() {
        if (target == null) return false;
        // Only the block holding the target's feet is checked. The bot's own check uses
        // WebDetect's touching test instead.
        BlockPos pos = BlockPos.containing(target.getX(), target.getY(), target.getZ());
        return bot.level().getBlockState(pos).is(Blocks.COBWEB);
    }

    private boolean botIsInWeb() {
        return WebDetect.touchingWeb(bot);
    }

    /** scaled reaction delay for the current cycle */
    private int rollReactionDelay() {
        // Settings are read fresh by name on every roll, not from the cached effectiveSettings.
        return EffectiveSettings.of(botName).difficultyParams().rollReactionTicks(RNG);
    }

    /** charge reached the threshold and the rolled reaction delay has elapsed */
    private boolean readyToFire(float charge, float threshold) {
        if (charge < threshold) {
            return false;
        }
        // The delay is rolled once, when the charge first reaches the threshold. Calls below the
        // threshold leave a pending countdown untouched.
        if (reactionCountdown == -1) {
            reactionCountdown = rollReactionDelay();
        }
        // Each ready call spends one tick of the countdown. A roll of 0 fires on the same call.
        if (reactionCountdown > 0) {
            reactionCountdown--;
            return false;
        }
        // Resetting to -1 makes the next swing roll a fresh delay.
        reactionCountdown = -1;
        return true;
    }

    /** straight aim, or a jittered miss rotation by the difficulty's miss chance */
    private float[] pickSwingRotation(EffectiveSettings es) {
        float yaw = straightYaw;
        float pitch = straightPitch;
        float p = (float) es.difficultyParams().missChance;
        swingIsMiss = false;
        // With no miss chance, no random number is drawn.
        if (p <= 0 || RNG.nextFloat() >= p) return new float[]{yaw, pitch};
        swingIsMiss = true;
        // The yaw offset falls in [-8, 8) degrees and the pitch offset in [-6, 6) degrees. Pitch
        // is then clamped to [-90, 90].
        float yawOff = (RNG.nextFloat() - 0.5f) * 16f;
        float pitOff = (RNG.nextFloat() - 0.5f) * 12f;
        return new float[]{BotMath.wrapDegrees(yaw + yawOff), Math.max(-90, Math.min(90, pitch + pitOff))};
    }

    /** sprint off before a crit, both locally and through the command path */
    private void sprintOffForCrit() {
        bot.setSprinting(false);
        BotCommands.setSprinting(server, botName, false);
    }

    private double adaptiveScore = 0.0;

    /** ADAPTIVE play style: resolve a concrete style from the target's movement and the fight state */
    private void updateAdaptiveStyle(LivingEntity target) {
        String name = botName;
        if (BotSettings.playStyleFor(name) != BotSettings.PlayStyle.ADAPTIVE) return;
        if (target == null) return;
        double signal = 0.0;
        double dx = bot.getX() - target.getX(), dz = bot.getZ() - target.getZ();
        double len = Math.hypot(dx, dz);
        if (len > 0.01) {
            Vec3 v = target.getDeltaMovement();
            // A positive value means the target is moving toward the bot, since dx and dz point
            // from the target to the bot.
            double closing = (v.x * dx + v.z * dz) / len;
            if (closing > 0.1) signal += 1; else if (closing < -0.1) signal -= 1;
        }
        if (comboLockHits > 0) signal += 0.8;
        if (targetIsEating()) signal -= 1.2;

        // This is a slow moving average. From 0, a steady +1 signal needs 8 updates to pass 0.2,
        // since 1 - 0.97^8 is about 0.216.
        adaptiveScore = adaptiveScore * 0.97 + signal * 0.03;

        // falling behind on HP or locked in a combo: play SAFE
        float botHp = bot.getHealth();
        float targetHp = target.getHealth();
        BotSettings.PlayStyle resolved;
        // For example, a bot at 14 against a target at 20.5 counts as losing, because 14 + 6 is
        // less than 20.5.
        boolean losing = botHp <= 12f || botHp + 6f < targetHp || comboLockHits >= 3;
        if (losing) resolved = BotSettings.PlayStyle.SAFE;
        else if (adaptiveScore > 0.2) resolved = BotSettings.PlayStyle.AGGRESSIVE;
        else if (adaptiveScore < -0.2) resolved = BotSettings.PlayStyle.AGGRESSIVE;
        else resolved = BotSettings.PlayStyle.DEFAULT;

        BotSettings.setAdaptiveResolved(name, resolved);
    }

    /** crit swing: aim, drop sprint, hit directly with crit particles when in reach */
    private void critSwingNow(EffectiveSettings es, LivingEntity target) {
        EquipmentSync.syncNow(bot);
        float[] rot = pickSwingRotation(es);
        bot.setYRot(rot[0]);
        bot.setXRot(rot[1]);
        bot.setYHeadRot(rot[0]);
        bot.setYBodyRot(rot[0]);
        // Vanilla critical hits require the attacker not to be sprinting.
        sprintOffForCrit();
        if (swingIsMiss) {
            McCompat.swing(bot, InteractionHand.MAIN_HAND);
            // A miss resets the charge like a real empty swing, so the next swing must recharge.
            bot.resetAttackStrengthTicker();
        } else {
            // The reach check allows 1 block beyond attackRange and also needs line of sight.
            boolean inReach = bot.distanceTo(target) <= attackRange + 1.0 && bot.hasLineOfSight(target);
            if (inReach) {
                bot.attack(target);
                if (bot.level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.5), target.getZ(), 14,
                            target.getBbWidth() * 0.4, target.getBbHeight() * 0.3, target.getBbWidth() * 0.4, 0.15);
                }
                bot.crit(target);
            }
            McCompat.swing(bot, InteractionHand.MAIN_HAND);
        }
        // This state is set on misses too, so the W-tap, strafe and blockhit follow-ups run after
        // every swing.
        pendingAttack = true;
        wTap.onAttack();
        strafeController.onAttack();
        afterAttackBlockhit();
    }

    /** normal swing: aim, then attack through the command path (a miss only swings) */
    private void orientAndSwing(EffectiveSettings es) {
        EquipmentSync.syncNow(bot);
        float[] rot = pickSwingRotation(es);
        bot.setYRot(rot[0]);
        bot.setXRot(rot[1]);
        bot.setYHeadRot(rot[0]);
        bot.setYBodyRot(rot[0]);
        if (swingIsMiss) {
            McCompat.swing(bot, InteractionHand.MAIN_HAND);
            bot.resetAttackStrengthTicker();
        } else {
            BotCommands.attackOnce(server, botName);
        }
        pendingAttack = true;
        wTap.onAttack();
        strafeController.onAttack();
        afterAttackBlockhit();
    }

    /** gate on held item, facing, sight and reach, then run the chosen move */
    private void tryAttack(WeaponSelector.WeaponType weapon) {
        if (target == null) return;
        ItemStack heldItem = bot.getMainHandItem();
        WeaponSelector.WeaponType heldType = WeaponSelector.getType(heldItem);
        // An empty hand and a trident also count as melee-capable.
        boolean meleeCapable = heldType == WeaponSelector.WeaponType.SWORD || heldType == WeaponSelector.WeaponType.AXE
                || heldType == WeaponSelector.WeaponType.MACE || heldType == WeaponSelector.WeaponType.EMPTY
                || heldItem.is(Items.TRIDENT);
        if (!meleeCapable) return;
        if (!isFacingTarget()) return;
        if (!bot.hasLineOfSight(target)) return;
        if (weapon == WeaponSelector.WeaponType.MACE && !MaceSmashGates.botMayUseSmashFallBonus(bot)) return;
        EffectiveSettings esForAim = EffectiveSettings.of(botName);
        float charge = bot.getAttackStrengthScale(0.0F);
        swingReach.tick(charge, attackRange, esForAim.difficultyParams().reachFlips);
        if (bot.distanceTo(target) > swingReach.get(attackRange)) {
            // Leaving reach cancels any half-done crit jump, so CRIT_PHASE2 cannot fire from out
            // of range.
            jumpedForCrit = false;
            return;
        }
        String name = botName;
        boolean targetInWeb = targetIsInWeb();
        Move move = decideMove(weapon, charge, esForAim);
        switch (move) {
            case AXE_FLICK:
                doAxeFlick(weapon, charge, name, esForAim, targetInWeb);
                break;
            case AXE_DISABLE:
                doAxeDisable(weapon, charge, name, esForAim, targetInWeb);
                break;
            case AUTO_CRIT:
                doAutoCrit(weapon, charge, name, esForAim, targetInWeb);
                break;
            case MIRROR_PUNISH:
                doMirrorPunish(weapon, charge, name, esForAim, targetInWeb);
                break;
            case ANSWER_SWING:
                doAnswerSwing(weapon, charge, name, esForAim, targetInWeb);
                break;
            case COMBO:
                doCombo(weapon, charge, name, esForAim, targetInWeb);
                break;
            case CRIT_PHASE2:
                doCritPhase2(weapon, charge, name, esForAim, targetInWeb);
                break;
            case SWEEP:
                doSweep(weapon, charge, name, esForAim, targetInWeb);
                break;
            case PIN_FLEEING:
                doPinFleeing(weapon, charge, name, esForAim, targetInWeb);
                break;
            case CRIT_JUMP:
                doCritJump(weapon, charge, name, esForAim, targetInWeb);
                break;
            case FALLBACK:
                doFallback(weapon, charge, name, esForAim, targetInWeb);
                break;
            // HOLD ends up here and does not swing this tick.
            default:
                break;
        }
    }

    private enum Move {
        AXE_FLICK,
        AXE_DISABLE,
        AUTO_CRIT,
        MIRROR_PUNISH,
        ANSWER_SWING,
        COMBO,
        CRIT_PHASE2,
        SWEEP,
        PIN_FLEEING,
        CRIT_JUMP,
        FALLBACK,
        HOLD
    }

    /** first hotbar slot holding an axe, or -1 */
    private int flickAxeSlot() {
        for (int i = 0; i < 9; i++) {
            if (WeaponSelector.getType(bot.getInventory().getItem(i)) == WeaponSelector.WeaponType.AXE) return i;
        }
        return -1;
    }

    /** pick this swing's move; checks run in priority order */
    private Move decideMove(WeaponSelector.WeaponType weapon, float charge, EffectiveSettings esForAim) {
        // The order sets priority: shield answers first, then web crits, timed punishes, combo
        // breaking, finishing, combo continuation, sweep and crit. An axe flick needs an axe
        // somewhere in the hotbar.
        if (weapon == WeaponSelector.WeaponType.SWORD && target.isBlocking() && axeController.seesShieldNow()
                && axeController.shouldDisableNow(charge, esForAim) && flickAxeSlot() >= 0) {
            return Move.AXE_FLICK;
        }
        if (weapon == WeaponSelector.WeaponType.AXE && target.isBlocking()
                && axeController.shouldDisableNow(charge, esForAim)) {
            return Move.AXE_DISABLE;
        }
        // target stuck in a web while the bot is free: crit it
        if ((weapon == WeaponSelector.WeaponType.SWORD || weapon == WeaponSelector.WeaponType.AXE) && targetIsInWeb()
                && !botIsInWeb()) {
            // Combo state is cleared so a finished web crit does not resume the old combo.
            inCombo = false;
            comboHitsLeft = 0;
            if (jumpedForCrit) return Move.CRIT_PHASE2;
            // If a crit cannot be attempted, the later checks still run.
            if (canAttemptCrit()) return Move.CRIT_JUMP;
        }
        if (weapon == WeaponSelector.WeaponType.SWORD && autoCritWindow > 0 && !inCombo && !jumpedForCrit
                && bot.onGround() && canAttemptCrit() && charge >= 0.95F) {
            return Move.AUTO_CRIT;
        }
        if (weapon == WeaponSelector.WeaponType.SWORD && mirrorPunishWindow > 0 && !inCombo && !jumpedForCrit
                && !target.isBlocking() && bot.onGround() && charge >= 0.95F) {
            return Move.MIRROR_PUNISH;
        }
        if (weapon == WeaponSelector.WeaponType.SWORD && answerSwingWindow > 0 && !inCombo && !jumpedForCrit
                && !target.isBlocking() && bot.onGround() && charge >= 0.95F) {
            return Move.ANSWER_SWING;
        }
        // being comboed: roll once per incoming chain whether to break it with a crit jump
        if (!jumpedForCrit && weapon == WeaponSelector.WeaponType.SWORD && fightState.beingCombod() && canAttemptCrit()) {
            int chainNow = fightState.incomingComboHits();
            // The roll repeats only when the incoming hit count changes. It succeeds with
            // probability equal to the difficulty's accuracy.
            if (chainNow != uppercutRolledChain) {
                uppercutRolledChain = chainNow;
                uppercutThisChain = RNG.nextDouble() < effectiveSettings.difficultyParams().accuracy;
            }
            if (uppercutThisChain) {
                inCombo = false;
                comboHitsLeft = 0;
                return Move.CRIT_JUMP;
            }
        }
        if (!jumpedForCrit && targetFinishable()) {
            inCombo = false;
            comboHitsLeft = 0;
            if (canAttemptCrit()) return Move.CRIT_JUMP;
            if (weapon == WeaponSelector.WeaponType.SWORD && bot.onGround() && charge >= 0.95F) {
                return Move.PIN_FLEEING;
            }
        }
        if (inCombo && !jumpedForCrit) return Move.COMBO;
        if (jumpedForCrit) return Move.CRIT_PHASE2;
        // A combo started here is first used on the next swing, because the COMBO check has
        // already passed.
        maybeStartCombo();
        if (weapon == WeaponSelector.WeaponType.SWORD && bot.onGround() && countNearbyEnemies() >= 2) {
            return Move.SWEEP;
        }
        if (weapon == WeaponSelector.WeaponType.SWORD && bot.onGround() && charge >= 0.95F && targetFinishable()) {
            return Move.PIN_FLEEING;
        }
        // An axe facing a shield it will not disable yet waits instead of swinging into the block.
        if (weapon == WeaponSelector.WeaponType.AXE && target.isBlocking()) return Move.HOLD;
        if (canAttemptCrit()) return Move.CRIT_JUMP;
        return Move.FALLBACK;
    }

    /** sprint-hit that opens a combo; returns false when no opener fits */
    private boolean comboOpener(String name, EffectiveSettings esForAim) {
        // openWithCombo consumes its flag, but it is evaluated only when the target is neither
        // cornered nor at a ledge.
        if (!targetCornered() && !targetAtLedge() && !openWithCombo()) {
            // Above 200 ms the bot still sprint-hits but starts no combo.
            boolean veryLaggy = targetPingMs > 200;
            // && binds before ||. So this gives up when the bot is closer than 2 blocks and the
            // target is not very laggy, or when the target is high-ping and farther than
            // attackRange - 0.3.
            if (!(bot.distanceTo(target) >= 2.0) && !veryLaggy
                    || targetHighPing && bot.distanceTo(target) > attackRange - 0.3) {
                return false;
            }
            BotCommands.setMovement(server, name, 1.0F, 0.0F);
            bot.setSprinting(true);
            orientAndSwing(esForAim);
            if (!veryLaggy) {
                sprintHitHold = 2;
                releaseAfterHit = 3;
                inCombo = true;
                // This gives 3 to 6 combo hits inclusive.
                comboHitsLeft = 3 + RNG.nextInt(4);
            }
            return true;
        }
        BotCommands.setMovement(server, name, 1.0F, 0.0F);
        bot.setSprinting(true);
        orientAndSwing(esForAim);
        inCombo = true;
        comboHitsLeft = 3 + RNG.nextInt(4);
        return true;
    }

    /** consume this cycle's combo-open flag unless the target is lagging or nearly dead */
    private boolean openWithCombo() {
        if (comboOpenThisCycle && targetPingMs <= 200) {
            // A target at 6 or less effective health is left to the finishing logic, and the flag
            // stays set.
            if (target.getHealth() + target.getAbsorptionAmount() <= 6.0F) return false;
            comboOpenThisCycle = false;
            return true;
        }
        return false;
    }
}
