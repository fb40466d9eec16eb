package tellarix.bot.ai;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.compat.McCompat;
import tellarix.perf.LagMinimizer;
import tellarix.team.TeamManager;
import tellarix.team.TeamTargetBalancer;
import tellarix.util.BotCommands;
import tellarix.util.MeleeWeaponGuard;

public class SwordPvpController {

    /**
     * Melee reach in blocks. The chase branch runs beyond it.
     */
    private double attackRange = 3.0;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final WTapController wTap;
    private final PathFollower pathFollower;
    private final HealingController healingController;
    private final ApproachStyle approachStyle = new ApproachStyle();
    private final FightState fightState = new FightState();

    private final BunnyHopController bunnyHopController;
    private final RocketlessElytraController rocketlessElytraController;
    private final CobwebTrapController cobwebTrapController;
    private final ElytraMaceController elytraMaceController;
    private final ElytraSpearController elytraSpearController;
    private final WindBurstElytraController windBurstElytraController;
    private final TridentMaceController tridentMaceController;
    private final MaceController maceController;
    private final SpearMaceController spearMaceController;
    private final PredictionWebController predictionWebController;
    private final HeadWebController headWebController;
    private final MendingController mendingController;
    private final JumpPlaceController jumpPlaceController;
    private final EnderPearlController enderPearlController;
    private LivingEntity target;

    private int stanceStuckTicks = 0;

    private int consumableHeldTicks = 0;

    private volatile String revengeTargetName = null;
    private LivingEntity revengeMobTarget = null;

    private LivingEntity escortThreat = null;

    private boolean wTapThisCycle = true;
    private boolean critThisCycle = true;
    private boolean comboThisCycle = false;
    private boolean comboOpenThisCycle = false;
    private int reactionCountdown = -1;
    private int armorPunishWindow = 0;
    private int hitSelectHold = 0;
    private boolean hitSelectThisCycle = false;
    private int oppJumpResets = 0;
    private int jrJitter = 0;
    private int releaseAfterHit = 0;
    private int sprintHitHold = 0;

    private int overextendWindow = 0;

    private static final java.util.Random RNG = new java.util.Random();

    private final String botName;

    // Per-tick state read by the helpers.
    private EffectiveSettings effectiveSettings;
    private double dist;
    private boolean cpvpMode;
    private boolean healing;
    private WeaponSelector.WeaponType weapon;
    private boolean blocking;
    private boolean targetEating;

    private ServerPlayer forcedRef;
    private String forcedRefName;
    private boolean earlyCritThisCycle = false;

    private void tickMeleeExchange() {
        // Extra randomness on top of the static difficulty settings: these
        // re-roll each swing so the hit cadence stays unpatterned.
        if (!targetEating) {
            float cycleCharge = bot.getAttackStrengthScale(0.0f);
            // The charge stays under 0.15 for several ticks after a swing, so these knobs are
            // re-rolled every one of those ticks. The values rolled on the last tick below the
            // threshold are the ones that stick.
            if (cycleCharge < 0.15f) {
                // Fresh swing cycle — roll the per-cycle humanisation knobs.
                wTapThisCycle = true;
                critThisCycle = true;
                comboThisCycle = true;
                reactionCountdown = -1;
                // Hit-selecting is chosen on about 45% of cycles.
                hitSelectThisCycle = RNG.nextInt(100) < 45;
                EffectiveSettings cycleEs = EffectiveSettings.of(botName);
                // An early crit is only possible on non-hit-select cycles, at difficulties whose
                // maximum reaction is 2 ticks or less, and only when the settings roll passes.
                earlyCritThisCycle = !hitSelectThisCycle
                        && cycleEs.difficultyParams().reactionMaxTicks <= 2
                        && cycleEs.roll();
                // Jitter of 0 to 3 is only added once the opponent has jump-reset at least twice.
                jrJitter = oppJumpResets >= 2 ? RNG.nextInt(4) : 0;
                // A combo opener is chosen on about 5% of cycles.
                comboOpenThisCycle = RNG.nextDouble() < 0.05;
                hitSelectHold = 0;
            }
        }

        if (dist > attackRange) {
            // Pearl chasing: throw toward a far, visible target when nothing
            // else can close the gap.
            if (effectiveSettings.techniques().pearlGrapple && effectiveSettings.pearlChasing()
                    && !spearMaceController.canCloseGap(dist)
                    && dist > 12.0 && dist < 36.0 && bot.getHealth() > 6.0f
                    && bot.hasLineOfSight(target) && !cobwebTrapController.placedWebRecently()
                    && enderPearlController.tryThrowToward(target)) {

                // A heal is requested when at least 4 health is missing.
                if (bot.getHealth() <= bot.getMaxHealth() - 4.0f) {
                    healingController.requestSyncHeal();
                }
                lookAtTarget();
                return;
            }

            releaseAfterHit = 0;
            sprintHitHold = 0;

            boolean punishWindow = targetEating || armorPunishWindow > 0 || overextendWindow > 0;
            boolean maceStyleKit = weapon == WeaponSelector.WeaponType.MACE
                    || spearMaceController.isExecuting() || elytraMaceController.isExecuting()
                    || rocketlessElytraController.isExecuting()
                    || elytraSpearController.isExecuting()
                    || windBurstElytraController.isExecuting()
                    || tridentMaceController.isExecuting()
                    || maceController.isExecuting();

            boolean openingWalk = fightState.isOpening()
                    && !punishWindow
                    && !maceStyleKit
                    && (weapon == WeaponSelector.WeaponType.SWORD
                        || weapon == WeaponSelector.WeaponType.AXE);

            releaseAfterHit = 0;
            sprintHitHold = 0;

            if (openingWalk) {

                double approachStrafe = EffectiveSettings.of(botName).difficultyParams().strafeAngle;
                // 0.0025 is squared horizontal speed, meaning 0.05 blocks per tick.
                boolean targetMoving = target.getDeltaMovement().horizontalDistanceSqr() > 0.0025;
                approachStyle.tick(dist, approachStrafe, targetMoving);
                // In water the pause is ignored, so the bot keeps moving rather than sinking in
                // place.
                if (approachStyle.paused() && !bot.isInWater()) {
                    pathFollower.reset();
                    BotCommands.stopMoving(server, botName);
                    bot.setSprinting(false);
                    lookAtTarget();
                    return;
                }
                Vec3 walkGoal = approachStyle.goal(target, bot.position(), dist);

                Vec3 spread = effectiveSettings.chaseSpread() ? ChaseSpread.offsetFor(bot, target, dist) : null;
                pathFollower.chase(spread != null ? walkGoal.add(spread) : walkGoal, target.position());
            } else {

                Vec3 spread = effectiveSettings.chaseSpread() ? ChaseSpread.offsetFor(bot, target, dist) : null;
                if (spread != null) {
                    pathFollower.chase(target.position().add(spread), target.position());
                } else {
                    pathFollower.chase(target, target.position());
                }
            }
            lookAtTarget();

            if (!pathFollower.isSwimNav()) {
                if (punishWindow) {
                    // Punish window (target eating, armor punish or overextend): full sprint.
                    bot.setSprinting(true);
                } else if (openingWalk) {

                    double approachStrafe = EffectiveSettings.of(botName).difficultyParams().strafeAngle;
                    bot.setSprinting(approachStyle.shouldSprint(dist, approachStrafe) && !blocking);
                } else {

                    float charge = bot.getAttackStrengthScale(0.0f);
                    // With the default attackRange of 3.0, w-tapping can start at 4.5 blocks.
                    boolean nearAttackZone = dist <= attackRange + 1.5;
                    boolean wtapping = nearAttackZone && wTap.shouldStopSprint(charge) && wTapThisCycle;
                    bot.setSprinting(!wtapping && !blocking);
                }
            }

            // Path node hints drive sprint overrides (run-up sprints, careful walks).
            if (!pathFollower.isSwimNav()) {
                if (pathFollower.runUp()) {
                    bot.setSprinting(true);
                    BotCommands.setSprinting(server, botName, true);
                } else if (pathFollower.careful()) {
                    bot.setSprinting(false);
                    BotCommands.setSprinting(server, botName, false);
                }
            }

            // Hopping is suppressed when a webbed target is within 6 blocks.
            if (!cpvpMode && !pathFollower.isSwimNav() && !(dist < 6.0 && targetIsInWeb())) {
                bunnyHopController.tick(!openingWalk || approachStyle.shouldHop(dist));
            }

            if (!cpvpMode && effectiveSettings.placeBlocksMoving()) {
                jumpPlaceController.tick(target, dist);
            } else {
                jumpPlaceController.reset();
            }
        } else if (bot.isInWater() && !bot.onGround()) {

            pathFollower.chase(target, target.position());
            lookAtTarget();
        } else {
            pathFollower.reset();
            aimAtTarget();

            // The bot holds still next to a webbed target while it is itself free.
            if (targetIsInWeb() && !botIsInWeb()) {
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
            } else if (releaseAfterHit > 0 && sprintHitHold == 0 && !targetFleeing()) {

                // This counts down by one per tick, and only when no sprint-hit hold is active.
                releaseAfterHit--;
                BotCommands.setMovement(server, botName, 0.0f, 0.0f);
                bot.setSprinting(false);
                BotCommands.setSprinting(server, botName, false);
            } else {
                updateCombatMovement(blocking);
            }

            if (!cpvpMode) {
                bunnyHopController.tick(false);
            }
        }

        // In cpvp mode only an axe attacks from here.
        if (!blocking && !healing && (!cpvpMode || weapon == WeaponSelector.WeaponType.AXE)) {
            tryAttack(weapon);
        }
    }

    private void enforceConsumingMovementLimits() {
        if (!bot.isUsingItem()) return;
        // Items with a kinetic weapon component are exempt from the consume sprint limit.
        if (bot.getMainHandItem().has(DataComponents.KINETIC_WEAPON)) {
            return;
        }
        // No sprinting while consuming an item.
        bot.setSprinting(false);
        BotCommands.setSprinting(server, botName, false);
    }

    private LivingEntity findTarget() {
        if (BotManager.isInFfaLootMode(botName)) {
            String ffaName = this.botName;
            EffectiveSettings es = EffectiveSettings.of(ffaName);

            // In FFA loot mode the current player target is kept while it stays valid within 8
            // blocks (64 squared), and the search is skipped.
            if (this.target instanceof ServerPlayer tp
                    && (LagMinimizer.keepsTarget(server, bot) && tp.isAlive()
                        && !tp.isSpectator()
                        && (!es.ignoreCreative() || !tp.isCreative())
                        && tp.level() == bot.level()
                        && bot.distanceToSqr(tp) <= 8.0 * 8.0
                        && !TeamManager.isAlliedWithBot(ffaName, tp.getScoreboardName()))) {
                return this.target;
            }
            return findFfaTarget(ffaName, es);
        }

        // An escort threat takes priority over forced targets, hiding and revenge.
        if (escortThreat != null) {
            return escortThreat;
        }

        EffectiveSettings es = EffectiveSettings.of(botName);

        String forcedAttack = BotManager.getAttackTarget(botName);
        if (forcedAttack != null) {

            // The cached reference is reused only while it is still present and the forced name is
            // unchanged. Otherwise the name is resolved again and the cache is refreshed.
            ServerPlayer forced = forcedRef != null && !forcedRef.isRemoved()
                    && forcedAttack.equals(forcedRefName)
                    ? forcedRef : BotManager.resolvePlayerOrBotByName(server, forcedAttack);
            forcedRef = forced;
            forcedRefName = forcedAttack;
            if (forced != null
                    && forced.isAlive()
                    && !forced.isSpectator()
                    && (!es.ignoreCreative() || !forced.isCreative())
                    && forced != bot
                    && !forced.getScoreboardName().equals(botName)
                    && !TeamManager.isAlliedWithBot(botName, forced.getScoreboardName())) {
                // Someone who recently hit the forced target is attacked in its place.
                ServerPlayer hitter = recentHitter(es, forced);
                return hitter != null ? hitter : forced;
            } else {
                // A forced target that cannot be resolved or is no longer valid is cleared rather
                // than retried each tick.
                BotManager.clearAttackTarget(botName);
            }
        }

        // Hiding suppresses revenge and automatic targets, but not the escort or forced targets
        // handled above.
        if (BotHide.isHiding(botName)) return null;

        LivingEntity lastHurtBy = bot.getLastHurtByMob();
        if (lastHurtBy instanceof ServerPlayer lastAttacker
                && lastAttacker.isAlive()
                && !lastAttacker.isSpectator()
                && (!es.ignoreCreative() || !lastAttacker.isCreative())
                && lastAttacker != bot
                && !lastAttacker.getScoreboardName().equals(botName)) {
            // The revenge name persists across ticks after the hurt-by record changes. Only a
            // player attacker replaces it.
            revengeTargetName = lastAttacker.getScoreboardName();
        } else if (lastHurtBy != null && !(lastHurtBy instanceof ServerPlayer) && lastHurtBy.isAlive()) {
            revengeMobTarget = lastHurtBy;
        }

        // An attacker that has since become an ally is forgotten.
        if (revengeTargetName != null && TeamManager.isAlliedWithBot(botName, revengeTargetName)) {
            revengeTargetName = null;
        }

        TeamManager.BotTeam team = TeamManager.getTeamForBot(botName);
        if (team != null) {
            if (team.isRevengeMode() && revengeTargetName != null) {
                ServerPlayer attacker = resolveRevenge(es);
                if (attacker != null) {
                    // A split revenge target only wins when it beats the shared target.
                    ServerPlayer share = pinnedTarget(es, botName);
                    if (share != null && share != attacker
                            && TeamTargetBalancer.isSplitTarget(server, team, attacker.getScoreboardName())) {
                        if (shareOrCloser(share, attacker) != share) {
                            return attacker;
                        }
                    } else {
                        // Otherwise a clearly closer team target may still win over the attacker.
                        ServerPlayer near = nearestTeamTarget(team, es, botName);
                        if (near == null || near == attacker
                                || !closerWins(attacker, near, /*revenge*/ true)) {
                            return attacker;
                        }
                    }
                }
            }
            if (team.isRevengeMode()) {
                LivingEntity mob = resolveMobRevenge();
                if (mob != null) {
                    return mob;
                }
            }
            // Each team mode yields its own target, which may be null. Team bots never reach the
            // solo revenge or auto-target logic below.
            return switch (team.getMode()) {
                case ALL_PLAYERS -> nearestPlayer(null, es, botName);
                case SPECIFIC -> resolveSpecificTeamTarget(team, es, botName);
                case SPECIFIC_TEAMS -> shareOrCloser(pinnedTarget(es, botName),
                        nearestFromTargetTeams(team.getName(),
                                team.getTargetTeamNames(), es));
                case NONE -> es.autoTarget() ? findAutoTarget(es, botName) : null;
            };
        }

        if (es.revengeMode() && revengeTargetName != null) {
            ServerPlayer attacker = resolveRevenge(es);
            if (attacker != null) {
                return attacker;
            }
        }
        if (es.revengeMode()) {
            LivingEntity mob = resolveMobRevenge();
            if (mob != null) return mob;
        }

        if (es.autoTarget()) {

            return findAutoTarget(es, botName);
        }

        return null;
    }

    private void tickStanceWatchdog() {
        if (target == null || !target.isAlive()) {
            stanceStuckTicks = 0;
            consumableHeldTicks = 0;
            return;
        }

        var main = bot.getMainHandItem();
        boolean consumableHeld = main.has(DataComponents.FOOD)
                || main.is(Items.POTION)
                || main.is(Items.EXPERIENCE_BOTTLE);
        if (!consumableHeld) {
            stanceStuckTicks = 0;
            consumableHeldTicks = 0;
            return;
        }

        // Watchdog for a consumable parked in the main hand during a fight:
        // if it sits there without being used, or is held too long overall,
        // abort healing/mending/web plans and put the weapon back in hand.
        consumableHeldTicks++;
        if (bot.isUsingItem()) {
            stanceStuckTicks = 0;
        } else {
            stanceStuckTicks++;
        }
        // At 20 ticks per second this is 2.5 s idle or 15 s held in total.
        if (stanceStuckTicks >= 50 || consumableHeldTicks >= 300) {
            tellarix.TellaRix.LOGGER.warn(
                    "[TellaRix] '{}' wedged holding {} in combat ({} ticks idle, {} held) "
                    + "\u2014 forced recovery.",
                    botName, main.getHoverName().getString(), stanceStuckTicks, consumableHeldTicks);
            stanceStuckTicks = 0;
            consumableHeldTicks = 0;
            // Healing is locked out for 80 ticks so it does not immediately swap the consumable
            // back in.
            healingController.forceAbortWithLockout(80);
            mendingController.abortMending();
            predictionWebController.reset();
            headWebController.reset();
            MeleeWeaponGuard.ensureWeapon(bot);
        }
    }

    private LivingEntity findAutoTarget(EffectiveSettings es, String botName) {
        String myName = botName;
        Entity entity = null;
        double bestScore = Double.MAX_VALUE;

        if (es.targetPlayers() || es.targetBots()) {
            TeamManager.BotTeam myTeam = TeamManager.getTeamForBot(botName);
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (!p.isAlive() || p.isSpectator()) continue;
                if (es.ignoreCreative() && p.isCreative()) continue;
                if (p == bot || p.getScoreboardName().equals(myName)) continue;
                if (myTeam != null && TeamManager.isAlliedWithBot(botName, p.getScoreboardName())) continue;

                // Bots are told apart from players by the "tellarix" tag.
                boolean isBot = McCompat.tags(p).contains("tellarix");
                if (isBot ? !es.targetBots() : !es.targetPlayers()) continue;
                double score = targetPriority(p);
                if (score < bestScore) { bestScore = score; entity = p; }
            }
        }

        // Only hostile mobs within 64 blocks of the bot's box are considered.
        if (es.targetMobs() && bot.level() instanceof ServerLevel level) {
            List<Mob> mobs = level.getEntitiesOfClass(Mob.class,
                    bot.getBoundingBox().inflate(64.0), m -> m.isAlive() && m instanceof Enemy);

            for (Mob mob : mobs) {
                // Mob scores are compared against the same bestScore as player priorities. On
                // equal scores the earlier candidate, a player, is kept.
                double score = bot.distanceTo(mob);

                // Low-health mobs are preferred.
                if (mob.getHealth() <= 6.0f) score -= 10.0;
                if (score < bestScore) { bestScore = score; entity = mob; }
            }
        }

        // This is null when no candidate was found.
        return (LivingEntity) entity;
    }

    private LivingEntity findFfaTarget(String botName, EffectiveSettings es) {
        // Outside verify mode only the pruned pass runs.
        if (!MaceDiveForecast.VERIFY) {
            return findFfaTarget(botName, es, true);
        }
        // Verify mode: the long way decides, the fast way is graded against it.
        LivingEntity shortWay = findFfaTarget(botName, es, true);
        LivingEntity longWay = findFfaTarget(botName, es, false);
        FFA_VERIFY_RUNS.incrementAndGet();
        // Results are compared by identity. The mismatch counter only grows on a mismatch, so at
        // most 50 warnings are logged over the process lifetime.
        if (shortWay != longWay && FFA_VERIFY_BAD.incrementAndGet() <= 50) {
            tellarix.TellaRix.LOGGER.warn(
                    "[PassVerify] MISMATCH ffa target of {}: short way {}, long way {}",
                    botName, shortWay == null ? null : shortWay.getScoreboardName(),
                    longWay == null ? null : longWay.getScoreboardName());
        }
        return longWay;
    }

    static final AtomicLong FFA_VERIFY_RUNS = new AtomicLong();
    static final AtomicLong FFA_VERIFY_BAD = new AtomicLong();

    // Margin added to the best score when bounding the distance of players still worth evaluating.
    private static final double PRIORITY_MAX_BONUS = 30.0;
    private static final int KILL_DROP_TIMEOUT = 60;
    private static final double CONTAINER_PICKUP_RADIUS = 14.0;
    private static final double SHARE_REACH = 4.5;
    private String closerThanShare;
    private String closerThanRevenge;

    private LivingEntity findFfaTarget(String botName, EffectiveSettings es, boolean prune) {
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        TeamManager.BotTeam myTeam = TeamManager.getTeamForBot(botName);
        boolean ignoreCreative = es.ignoreCreative();

        double bx = bot.getX(), by = bot.getY(), bz = bot.getZ();
        // Squared distance limits derived from the current best score: beyond
        // out2 a player is skipped, beyond near2 only eating or low-health
        // players are still evaluated.
        double out2 = Double.MAX_VALUE;
        double near2 = Double.MAX_VALUE;
        List<ServerPlayer> list = server.getPlayerList().getPlayers();
        // The pruned pass reads positions from a snapshot when one is available.
        MaceDiveForecast.OffGround snapshot = prune ? MaceDiveForecast.OffGround.of(list) : null;
        // The loop bound must come from the same source that is indexed below: the snapshot arrays
        // when present, otherwise the live list.
        int n = snapshot != null ? snapshot.players.length : list.size();
        for (int i = 0; i < n; i++) {
            ServerPlayer p;
            if (snapshot != null) {
                double dx = snapshot.x[i] - bx;
                double dy = snapshot.y[i] - by;
                double dz = snapshot.z[i] - bz;
                double d2 = dx * dx + dy * dy + dz * dz;
                // The distance test runs against snapshot coordinates before the player object is
                // read, so players beyond out2 are skipped without touching them.
                if (d2 > out2) continue;
                p = (ServerPlayer) snapshot.players[i];
                // Past near2, a player is still scored if using an item or at 6 health or below.
                if (d2 > near2 && !p.isUsingItem() && p.getHealth() > 6.0f) continue;
            } else {
                p = list.get(i);
                if (prune) {
                    double dx = p.getX() - bx;
                    double dy = p.getY() - by;
                    double dz = p.getZ() - bz;
                    double d2 = dx * dx + dy * dy + dz * dz;
                    if (d2 > out2 || (d2 > near2 && !p.isUsingItem() && p.getHealth() > 6.0f)) continue;
                }
            }
            if (p.isAlive() && !p.isSpectator() && (!ignoreCreative || !p.isCreative()) && p != bot
                    && !p.getScoreboardName().equals(botName)
                    && (myTeam == null || !TeamManager.isAlliedWithBot(botName, p.getScoreboardName()))) {
                double score = targetPriority(p);
                // Lower score wins; ties keep the earlier candidate.
                if (score < bestScore) { bestScore = score; best = p;
                    // Each new best tightens the search bounds. For example, bestScore 10 gives
                    // out = 40.05 (out2 ≈ 1604) and near = 10.05 (near2 ≈ 101). The 0.05 slack
                    // keeps players lying exactly on a bound in the evaluation.
                    double out = bestScore + PRIORITY_MAX_BONUS + 0.05;
                    out2 = out * out;
                    double near = bestScore + 0.05;
                    // When the best score is zero or negative, squaring would give a positive
                    // bound. -1 is used instead, so every player then falls beyond near2 and only
                    // eating or low-health players are still scored.
                    near2 = near > 0 ? near * near : -1.0;
                }
            }
        }
        return best;
    }

    private boolean ffaGeared() {
        Inventory inv = bot.getInventory();
        boolean weapon = false;
        int armor = 0;
        for (EquipmentSlot s : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (!bot.getItemBySlot(s).isEmpty()) armor++;
        }
        // Slots 0 to 35 cover the hotbar and main inventory.
        for (int i = 0; i < 36; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) continue;
            WeaponSelector.WeaponType type = WeaponSelector.getType(stack);
            if (type == WeaponSelector.WeaponType.SWORD
                    || type == WeaponSelector.WeaponType.AXE
                    || type == WeaponSelector.WeaponType.MACE) weapon = true;
            else if (ArmorEvaluator.isArmor(stack)) armor++;
        }
        // Worn and carried armor both count, so two armor pieces anywhere plus a sword, axe or
        // mace counts as geared.
        return weapon && armor >= 2;
    }
}
