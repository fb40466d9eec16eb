package tellarix.bot.ai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.compat.McCompat;
import tellarix.fakeplayer.bot.BotPlayerActionPack;
import tellarix.platform.Internals;
import tellarix.team.TeamManager;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.BrainLanes;
import tellarix.util.LavaRisk;
import tellarix.util.MeleeWallGuard;

public class SwordPvpController {

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final WTapController wTap;
    private final StrafeController strafeController;
    private final SpearBrace spearBrace;
    private double attackRange = 3.0;

    private boolean specialExecuting;

    private LivingEntity target;
    private int tickCount;

    // Combat decision pass — persistent state across ticks.
    private volatile String revengeTargetName = null;
    // Non-player revenge: once hit by a mob, chase it (melee) until it dies.
    private LivingEntity revengeMobTarget = null;

    // Set when the next aim update is an attack tick
    private boolean pendingAttack = false;

    // Melee movement impulses, written by aimAtTarget
    private float meleeForwardImpulse = 1.0F;
    private float meleeStrafeImpulse = 0.0F;
    private static final Random RNG = new Random();

    // Combo mode state
    private boolean inCombo = false;
    private boolean shieldBrokenNow = false;

    private final String botName;

    private boolean cpvpMode;

    /**
     * These counters are static, so they total verify runs and mismatches across all bots.
     */
    static final AtomicLong FFA_VERIFY_RUNS = new AtomicLong();
    static final AtomicLong FFA_VERIFY_BAD = new AtomicLong();

    /**
     * The distance test comes first because it rules out most players before any settings or team
     * lookups.
     */
    private boolean enemyWithin(double r) {
        String name = botName;
        EffectiveSettings es = EffectiveSettings.of(name);
        TeamManager.BotTeam myTeam = TeamManager.getTeamForBot(name);
        for (ServerPlayer p : this.server.getPlayerList().getPlayers()) {
            if (this.bot.distanceTo(p) > r || !p.isAlive() || p.isSpectator()) {
                continue;
            }
            if (es.ignoreCreative() && p.isCreative()) {
                continue;
            }
            if (p == this.bot) {
                continue;
            }
            if (p.getScoreboardName().equals(name)) {
                continue;
            }
            if (myTeam != null && TeamManager.isAlliedWithBot(name, p.getScoreboardName())) {
                continue;
            }
            return true;
        }
        return false;
    }

    // Non-player revenge target (mob/animal); cleared once it dies.
    private LivingEntity resolveMobRevenge() {
        // Once the mob is dead the reference is dropped, so a dead entity is never chased again.
        if (this.revengeMobTarget == null) {
            return null;
        }
        if (!this.revengeMobTarget.isAlive()) {
            this.revengeMobTarget = null;
            return null;
        }
        return this.revengeMobTarget;
    }

    /**
     * The team's revenge setting, when the bot has a team, overrides the bot's own. The hitter
     * must have hurt the bot within the last 100 ticks and be within 8 blocks (64 is the squared
     * distance). A hitter that is already the ordered target adds nothing and gives null.
     */
    private ServerPlayer recentHitter(EffectiveSettings es, ServerPlayer ordered) {
        String name = this.botName;
        TeamManager.BotTeam team = TeamManager.getTeamForBot(name);
        boolean rev = team != null ? team.isRevengeMode() : es.revengeMode();
        if (!rev) {
            return null;
        }
        if (!(this.bot.getLastHurtByMob() instanceof ServerPlayer)) {
            return null;
        }
        ServerPlayer hitter = (ServerPlayer) this.bot.getLastHurtByMob();
        if (hitter == ordered || hitter == this.bot) {
            return null;
        }
        if (this.bot.tickCount - this.bot.getLastHurtByMobTimestamp() > 100) {
            return null;
        }
        if (!hitter.isAlive() || hitter.isSpectator()) {
            return null;
        }
        if (es.ignoreCreative() && hitter.isCreative()) {
            return null;
        }
        if (hitter.distanceToSqr(this.bot) > 64.0) {
            return null;
        }
        if (TeamManager.isAlliedWithBot(name, hitter.getScoreboardName())) {
            return null;
        }
        return hitter;
    }

    /**
     * A dead target keeps the stored name so the bot can resume after a respawn. A target that is
     * missing, spectating, creative while creative is ignored, or allied is forgotten for good.
     */
    private ServerPlayer resolveRevenge(EffectiveSettings es) {
        if (this.revengeTargetName == null) {
            return null;
        }
        ServerPlayer sp = BotManager.resolveOtherPlayerByName(this.server, this.bot, this.revengeTargetName);
        if (sp == null || sp.isSpectator()) {
            this.revengeTargetName = null;
            return null;
        }
        if (es.ignoreCreative() && sp.isCreative()) {
            this.revengeTargetName = null;
            return null;
        }
        if (!sp.isAlive()) {
            return null;
        }
        if (TeamManager.isAlliedWithBot(this.botName, sp.getScoreboardName())) {
            this.revengeTargetName = null;
            return null;
        }
        return sp;
    }

    private ServerPlayer resolveSpecificTeamTarget(TeamManager.BotTeam team, EffectiveSettings es, String botName) {
        return this.shareOrCloser(this.pinnedTarget(es, botName), this.nearestPlayer(team.getTargetNames(), es, botName));
    }

    private ServerPlayer nearestTeamTarget(TeamManager.BotTeam team, EffectiveSettings es, String name) {
        return switch (team.getMode()) {
            case SPECIFIC -> this.nearestPlayer(team.getTargetNames(), es, name);
            case SPECIFIC_TEAMS -> this.nearestFromTargetTeams(team.getName(), team.getTargetTeamNames(), es);
            default -> null;
        };
    }

    /**
     * A non-bot player with the pinned name is preferred; any other player by that name is the
     * fallback. Allies are never returned even when pinned.
     */
    private ServerPlayer pinnedTarget(EffectiveSettings es, String name) {
        String pinned = TeamManager.getAssignedTarget(name);
        if (pinned == null) {
            return null;
        }
        ServerPlayer sp = BotManager.resolveNonBotPlayerByName(this.server, pinned);
        if (sp == null) {
            sp = BotManager.resolveOtherPlayerByName(this.server, this.bot, pinned);
        }
        if (sp == null || !sp.isAlive() || sp.isSpectator()) {
            return null;
        }
        if (es.ignoreCreative() && sp.isCreative()) {
            return null;
        }
        if (!TeamManager.isAlliedWithBot(name, sp.getScoreboardName())) {
            return sp;
        }
        return null;
    }

    // Name of the nearest player that last won over the shared/revenge target (for hysteresis).
    private String closerThanShare;
    private String closerThanRevenge;

    /**
     * If either side is missing, or both are the same player, there is nothing to compare, so the
     * remembered winner is reset.
     */
    private ServerPlayer shareOrCloser(ServerPlayer share, ServerPlayer nearest) {
        if (share == null || nearest == null || nearest == share) {
            this.closerThanShare = null;
            return share != null ? share : nearest;
        }
        return this.closerWins(share, nearest, false) ? nearest : share;
    }

    /**
     * Hysteresis between the preferred target and the nearest one. A newcomer wins if it is within
     * 4.5 and the preferred target is more than 3 farther, or if the preferred target is more than
     * 12 farther. A player that already won keeps winning at margins of 1 and 6. For example, with
     * nearest at 4 and preferred at 6, a newcomer loses (6 is not more than 7) but the standing
     * winner stays (6 is more than 5).
     */
    private boolean closerWins(ServerPlayer preferred, ServerPlayer nearest, boolean revenge) {
        double dPref = this.bot.distanceTo(preferred);
        double dNear = this.bot.distanceTo(nearest);
        String name = nearest.getScoreboardName();
        boolean was = name.equals(revenge ? this.closerThanRevenge : this.closerThanShare);
        // A player that already won needs a smaller margin to keep winning.
        boolean closer = (dNear <= 4.5 && dPref > dNear + (was ? 1.0 : 3.0))
                || dPref > dNear + (was ? 6.0 : 12.0);
        // Only the current loser or winner is remembered, so a different nearest player starts
        // again at the strict margins.
        if (revenge) {
            this.closerThanRevenge = closer ? name : null;
        } else {
            this.closerThanShare = closer ? name : null;
        }
        return closer;
    }

    /**
     * Per-tick cache of the online players that match a target-name set.
     */
    private static final class NameMatches {
        private static final HashMap<Object, List<ServerPlayer>> BY_LIST = new HashMap<>();
        private static final Object ALL = new Object();
        private static long tick = Long.MIN_VALUE;
        private static int players = -1;

        /**
         * Shared by every bot and rebuilt whenever the server tick or the online count changes, so
         * one tick's list is never reused on a later tick. It filters by name and tag only; alive,
         * spectator, creative and ally checks stay with each caller because they depend on the
         * bot.
         */
        static List<ServerPlayer> of(MinecraftServer server, Set<String> allowed) {
            List<ServerPlayer> online = server.getPlayerList().getPlayers();
            long now = server.getTickCount();
            if (now != tick || online.size() != players) {
                BY_LIST.clear();
                tick = now;
                players = online.size();
            }
            Object key = allowed == null ? ALL : allowed;
            List<ServerPlayer> hit = BY_LIST.get(key);
            if (hit == null) {
                hit = new ArrayList<>();
                for (ServerPlayer p : online) {
                    String pName = p.getScoreboardName();
                    // Skip a player tagged "tellarix" unless the allowed set names it, and skip
                    // anyone not named when a set is given. With no set, every untagged player
                    // matches.
                    if (McCompat.tags(p).contains("tellarix")
                            && (allowed == null || !TeamManager.targetNamesContains(allowed, pName))
                            || allowed != null && !TeamManager.targetNamesContains(allowed, pName)) {
                        continue;
                    }
                    hit.add(p);
                }
                // The key is stored as a copy, so a caller that later changes its own set cannot
                // change the key's hash inside the map. Lookups still match by set equality.
                BY_LIST.put(allowed == null ? ALL : new HashSet<>(allowed), hit);
            }
            return hit;
        }
    }

    /**
     * When MaceDiveForecast.VERIFY is on, the cached path is checked against a full scan, only the
     * first 50 mismatches are logged, and the full-scan result is returned.
     */
    private ServerPlayer nearestPlayer(Set<String> allowed, EffectiveSettings es, String botName) {
        ServerPlayer shortWay = nearestPlayer(allowed, es, botName, true);
        if (MaceDiveForecast.VERIFY) {
            ServerPlayer longWay = nearestPlayer(allowed, es, botName, false);
            FFA_VERIFY_RUNS.incrementAndGet();
            if (shortWay != longWay && FFA_VERIFY_BAD.incrementAndGet() <= 50L) {
                TellaRix.LOGGER.warn("[PassVerify] MISMATCH team target of {}: "
                        + "short way {}, long way {}", botName,
                        shortWay == null ? null : shortWay.getScoreboardName(),
                        longWay == null ? null : longWay.getScoreboardName());
            }
            return longWay;
        }
        return shortWay;
    }

    private ServerPlayer nearestPlayer(Set<String> allowed, EffectiveSettings es, String botName, boolean shared) {
        ServerPlayer best = null;
        double bestPriority = Double.MAX_VALUE;
        boolean ignoreCreative = es.ignoreCreative();
        TeamManager.BotTeam myTeam = TeamManager.getTeamForBot(botName);
        for (ServerPlayer p : shared ? NameMatches.of(this.server, allowed) : this.server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || p.isSpectator()) {
                continue;
            }
            if (ignoreCreative && p.isCreative()) {
                continue;
            }
            String pName = p.getScoreboardName();
            if (!shared) {
                if (McCompat.tags(p).contains("tellarix")
                        && (allowed == null || !TeamManager.targetNamesContains(allowed, pName))) {
                    continue;
                }
                if (allowed != null && !TeamManager.targetNamesContains(allowed, pName)) {
                    continue;
                }
            }
            if (myTeam != null && TeamManager.isAlliedWithBot(botName, pName)) {
                continue;
            }
            double priority = targetPriority(p);
            // The strict comparison keeps the first of equal scores. A NaN score never wins.
            if (!(priority < bestPriority)) {
                continue;
            }
            bestPriority = priority;
            best = p;
        }
        return best;
    }

    /**
     * Only players who belong to some team count. The bot's own team and allies are excluded even
     * if they are listed as targets.
     */
    private ServerPlayer nearestFromTargetTeams(String ownTeamName, Set<String> targetTeamNames, EffectiveSettings es) {
        if (targetTeamNames == null || targetTeamNames.isEmpty()) {
            return null;
        }
        String selfName = this.botName;
        return this.server.getPlayerList().getPlayers().stream().filter(p -> p.isAlive() && !p.isSpectator()).filter(p -> !p.getScoreboardName().equals(selfName)).filter(p -> !es.ignoreCreative() || !p.isCreative()).filter(p -> {
            TeamManager.BotTeam targetTeam = TeamManager.getTeamForMember(p.getScoreboardName());
            if (targetTeam == null) {
                return false;
            }
            if (targetTeam.getName().equals(ownTeamName)) {
                return false;
            }
            if (TeamManager.isAlliedWithBot(selfName, p.getScoreboardName())) {
                return false;
            }
            return targetTeamNames.contains(targetTeam.getName());
        }).min(Comparator.comparingDouble(p -> this.targetPriority(p))).orElse(null);
    }

    /**
     * Lower is better, and the score can go negative. It starts at the distance, takes off 20 for
     * someone eating or drinking a potion and 10 at 6 health or less. A player 15 away who is
     * eating scores -5 and beats a player 4 away who is not.
     */
    private double targetPriority(ServerPlayer p) {
        double score = this.bot.distanceTo(p);
        if (p.isUsingItem()) {
            ItemStack used = p.getUseItem();
            boolean isConsuming = used.get(DataComponents.FOOD) != null || used.is(Items.POTION);
            if (isConsuming) {
                score -= 20.0;
            }
        }
        if (p.getHealth() <= 6.0f) {
            score -= 10.0;
        }
        return score;
    }

    // Straight-line aim angles from the last aim update
    private float straightYaw = 0.0f;
    private float straightPitch = 0.0f;

    // Feint state machine
    private int feintTimer = 0;
    private int feintCooldown = 0;
    private int feintDir = 0;

    /**
     * Pitch snaps to the target, but head yaw turns through smoothYawToward with 32.0 instead of
     * jumping. Body yaw is left alone.
     */
    private void lookAtTarget() {
        if (this.target == null) {
            return;
        }
        float[] angles = BotMath.overheadSafeAngles(this.bot.getYHeadRot(),
                this.target.getX() - this.bot.getEyePosition().x, this.target.getEyeY() - this.bot.getEyeY(),
                this.target.getZ() - this.bot.getEyePosition().z);
        this.bot.setXRot(angles[1]);
        float headYaw = BotMath.smoothYawToward(this.bot.getYHeadRot(), angles[0], 32.0f);
        this.bot.setYHeadRot(BotMath.wrapDegrees(headYaw));
    }

    /**
     * On an attack tick it snaps every rotation and consumes pendingAttack. Otherwise it sets the
     * movement split from the strafe angle and turns the head smoothly, so only the swing tick
     * aims perfectly.
     */
    private void aimAtTarget() {
        float[] angles = BotMath.getAngles(this.bot.getEyePosition().x, this.bot.getEyePosition().y, this.bot.getEyePosition().z, this.target.getX(), this.target.getEyeY(), this.target.getZ());
        float yaw = angles[0];
        float pitch = angles[1];

        this.straightYaw = yaw;
        this.straightPitch = pitch;

        if (this.pendingAttack) {
            // Snap directly to the target on the attack tick so the swing hits
            this.bot.setYRot(yaw);
            this.bot.setXRot(pitch);
            this.bot.setYHeadRot(yaw);
            this.bot.setYBodyRot(yaw);
            this.meleeForwardImpulse = 1.0f;
            // strafeInCombo: nudge laterally on the attack tick; otherwise pure forward.
            this.meleeStrafeImpulse = EffectiveSettings.of(this.botName).strafeInCombo() ? this.strafeController.attackTickStrafe() : 0.0f;
            this.pendingAttack = false;
        } else {
            EffectiveSettings es = EffectiveSettings.of(this.botName);
            float baseAngle = (float) es.difficultyParams().strafeAngle;
            float strafeAngleDeg = this.strafeController.getYawOffset(this.tickCount, baseAngle);
            float rad = (float) Math.toRadians(strafeAngleDeg);
            // The strafe angle splits one unit of input. At 30 degrees that is about 0.866 forward
            // and 0.5 sideways.
            this.meleeForwardImpulse = (float) Math.cos(rad);
            this.meleeStrafeImpulse = (float) Math.sin(rad);
            float[] held = BotMath.overheadSafeAngles(this.bot.getYHeadRot(),
                    this.target.getX() - this.bot.getEyePosition().x, this.target.getEyeY() - this.bot.getEyeY(),
                    this.target.getZ() - this.bot.getEyePosition().z);
            float lookYaw = BotMath.smoothYawToward(this.bot.getYHeadRot(), held[0], 32.0f);
            lookYaw = BotMath.wrapDegrees(lookYaw);
            this.bot.setYRot(lookYaw);
            this.bot.setYHeadRot(lookYaw);
            this.bot.setYBodyRot(lookYaw);
            this.bot.setXRot(held[1]);
        }
    }

    private static final int FEINT_DURATION_MIN = 3;
    private static final int FEINT_DURATION_MAX = 6;
    private static final int FEINT_COOLDOWN = 25;

    private static final int CART_SPACE_TICKS = 30;
    private static final double CART_SPACE_DIST = 5.0;

    // Movement through the wall guard; a broken shield slows the forward push.
    private void meleeMove(String name, float forward, float strafe) {
        float[] m = MeleeWallGuard.deflect(this.bot, forward, strafe);
        if (this.shieldBrokenNow && m[0] > 0.0f) {
            m[0] *= 0.45f;
        }
        BotCommands.setMovement(this.server, name, m[0], m[1]);
    }

    // Backs off unless a wall or lava is behind; returns whether it moved.
    private boolean meleeBack(String name) {
        if (MeleeWallGuard.deflect(this.bot, -1.0f, 0.0f)[0] == 0.0f) {
            return false;
        }
        if (this.lavaBehind() < LAVA_KB_REACH) {
            return false;
        }
        BotCommands.moveBackward(this.server, name);
        return true;
    }

    private int cartSpaceTicks = 0;
    private static final double LAVA_KB_REACH = 4.0;
    private static final double LAVA_AWAY_PUSH = 1.5;
    private static final double LAVA_CIRCLE_PUSH = 2.0;
    private static final double LAVA_GUARD_RANGE_SQR = 36.0;
    private static final double LAVA_CRIT_CLEAR = 2.0;
    private final LavaRisk lavaRisk = new LavaRisk();
    private ServerPlayer forcedRef;
    private String forcedRefName;

    /**
     * Final movement adjustment that keeps the bot from being knocked or walking into lava.
     */
    private void lavaFinal() {
        if (this.target == null
                || BotSettings.movementFrozen
                || this.bot.isInWater() || this.bot.isInLava()
                || this.bot.isPassenger() || this.bot.isFallFlying()
                || this.bot.isBlocking()
                || this.spearBrace.active()
                || this.specialExecuting || this.cpvpMode) {
            return;
        }
        if (this.bot.distanceToSqr(this.target) > LAVA_GUARD_RANGE_SQR) {
            return;
        }
        this.lavaRisk.update(this.bot);
        if (!this.lavaRisk.any()) {
            return;
        }
        BotPlayerActionPack ap = Internals.get().actionPack(this.bot);
        if (ap == null) {
            return;
        }
        if (!this.bot.onGround()) {
            // Airborne with lava on the knockback line: push the input toward the target.
            if (this.lavaBehind() >= LAVA_KB_REACH) {
                return;
            }
            // Projects the direction to the target onto the bot's forward and side axes and
            // divides by the length, so both inputs stay within -1 to 1. This pushes against
            // knockback that would carry the bot toward the lava.
            double dxAir = this.target.getX() - this.bot.getX();
            double dzAir = this.target.getZ() - this.bot.getZ();
            double lenAir = Math.sqrt(dxAir * dxAir + dzAir * dzAir);
            if (lenAir < 0.001) {
                return;
            }
            double yawAir = Math.toRadians(this.bot.getYRot());
            double sinAir = Math.sin(yawAir);
            double cosAir = Math.cos(yawAir);
            ap.setForward((float) ((-sinAir * dxAir + cosAir * dzAir) / lenAir));
            ap.setStrafing((float) ((cosAir * dxAir + sinAir * dzAir) / lenAir));
            return;
        }
        float f = ap.getForward();
        float s = ap.getStrafing();
        // An idle bot with no lava on the knockback line stays idle rather than being nudged by
        // nearby lava.
        if (f == 0f && s == 0f && this.lavaBehind() >= LAVA_KB_REACH) {
            return;
        }
        float[] l = this.lavaSteer(f, s);
        if (l[0] == f && l[1] == s) {
            return;
        }
        // Steered input goes back through the wall guard so lava avoidance never drives into a
        // wall.
        float[] m = MeleeWallGuard.deflect(this.bot, l[0], l[1]);
        ap.setForward(m[0]);
        ap.setStrafing(m[1]);
    }

    /**
     * Distance to lava along the knockback line (away from the target), or infinity when there is none.
     */
    private double lavaBehind() {
        if (this.target == null) {
            return Double.POSITIVE_INFINITY;
        }
        this.lavaRisk.update(this.bot);
        if (!this.lavaRisk.any()) {
            return Double.POSITIVE_INFINITY;
        }
        // The line runs from the target through the bot, which is the direction a hit would knock
        // it.
        double kx = this.bot.getX() - this.target.getX();
        double kz = this.bot.getZ() - this.target.getZ();
        double kl = Math.sqrt(kx * kx + kz * kz);
        if (kl < 0.001) {
            return Double.POSITIVE_INFINITY;
        }
        return this.lavaRisk.alongLine(this.bot, kx / kl, kz / kl, LAVA_KB_REACH);
    }

    /**
     * Bends the movement input away from nearby lava. Returns {forward, strafe};
     * input unchanged means no steering.
     */
    private float[] lavaSteer(float forward, float strafe) {
        float[] same = {forward, strafe};
        if (this.target == null) {
            return same;
        }
        this.lavaRisk.update(this.bot);
        if (!this.lavaRisk.any()) {
            return same;
        }
        double[] away = this.lavaRisk.away(this.bot);
        double sx = away[0] * LAVA_AWAY_PUSH;
        double sz = away[1] * LAVA_AWAY_PUSH;
        // Forward and side axes are orthogonal unit vectors. World movement is built from them and
        // projected back onto the same axes, so input with no push comes back unchanged.
        double yaw = Math.toRadians(this.bot.getYRot());
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        double lx = Math.cos(yaw);
        double lz = Math.sin(yaw);
        double mx = fx * forward + lx * strafe;
        double mz = fz * forward + lz * strafe;
        double kx = this.bot.getX() - this.target.getX();
        double kz = this.bot.getZ() - this.target.getZ();
        double kl = Math.sqrt(kx * kx + kz * kz);
        if (kl > 0.001) {
            kx /= kl;
            kz /= kl;
            // Lava on the knockback line: circle sideways, slightly toward the target.
            // Side: away from the lava, else the way the input already leans.
            double behind = this.lavaRisk.alongLine(this.bot, kx, kz, LAVA_KB_REACH);
            if (behind < LAVA_KB_REACH) {
                // A perpendicular to the knockback line. The lava's side is chosen first, and the
                // input's lean breaks a near-tie below 0.05.
                double px = -kz;
                double pz = kx;
                double side = away[0] * px + away[1] * pz;
                if (Math.abs(side) < 0.05) {
                    side = mx * px + mz * pz;
                }
                if (side < 0) {
                    px = -px;
                    pz = -pz;
                }
                // Urgency grows linearly as lava gets closer. Lava 1 block behind gives 0.75, so
                // the sideways push is 1.5, with a pull of half that along the knockback axis
                // toward the target.
                double urgency = 1.0 - behind / LAVA_KB_REACH;
                sx += (px - kx * 0.5) * urgency * LAVA_CIRCLE_PUSH;
                sz += (pz - kz * 0.5) * urgency * LAVA_CIRCLE_PUSH;
            }
        }
        if (sx * sx + sz * sz < 0.0001) {
            return same;
        }
        double nx = mx + sx;
        double nz = mz + sz;
        double f = nx * fx + nz * fz;
        double s = nx * lx + nz * lz;
        // Dividing both by the larger magnitude keeps the steered direction and caps each input at
        // 1. For example, 1.6 forward and 0.8 sideways become 1.0 and 0.5.
        double big = Math.max(Math.abs(f), Math.abs(s));
        if (big > 1.0) {
            f /= big;
            s /= big;
        }
        return new float[]{(float) f, (float) s};
    }

    private void updateCombatMovement(boolean blocking) {
        double dist = this.bot.distanceTo(this.target);
        float charge = this.bot.getAttackStrengthScale(0.0f);
        boolean wtapping = this.wTap.shouldStopSprint(charge);
        String name = this.botName;
        // The cooldown counts down on every movement update, including those spent inside a feint.
        if (this.feintCooldown > 0) {
            --this.feintCooldown;
        }

        float targCharge = this.target instanceof Player tp ? tp.getAttackStrengthScale(0.0f) : 0.0f;
        boolean lavaClose = this.lavaBehind() < LAVA_KB_REACH
                || this.lavaRisk.nearest(this.bot) < LAVA_CRIT_CLEAR;

        // Feint: briefly drop out of sprint to bait the target into swinging early.
        // Lava close cancels any feint in progress.
        if (lavaClose) {
            this.feintTimer = 0;
        }
        if (this.feintTimer > 0) {
            --this.feintTimer;
            switch (this.feintDir) {
                case -1:
                    BotCommands.moveLeft(this.server, name);
                    break;
                case 1:
                    BotCommands.moveRight(this.server, name);
                    break;
                default:
                    BotCommands.moveBackward(this.server, name);
                    break;
            }
            this.bot.setSprinting(false);
            return;
        }

        // Start a new feint: mid-charge, target not already charging, random chance
        if (!lavaClose && this.feintCooldown <= 0 && dist <= this.attackRange && charge >= 0.3f && charge <= 0.6f && targCharge < 0.5f) {
            if (EffectiveSettings.of(this.botName).roll()) {
                this.feintTimer = 3 + RNG.nextInt(4); // 3-6 ticks
                this.feintCooldown = 25;
                this.feintDir = RNG.nextInt(3) - 1; // -1=left, 0=back, 1=right
                return;
            }
        }

        if (this.inCombo) {
            if (wtapping) {
                // Back off from an aggressive opponent, otherwise hold ground.
                if (this.opponentAggressive()) {
                    this.meleeBack(name);
                } else {
                    BotCommands.setMovement(this.server, name, 0.0f, 0.0f);
                }
                this.bot.setSprinting(false);
            } else {
                // forward W only when out of close range
                float fwd = dist > 2.7 ? 1.0f : 0.0f;
                float side = 0.0f;
                if (EffectiveSettings.of(this.botName).strafeInCombo()) {
                    float rad = (float) Math.toRadians(this.strafeController.getYawOffset(this.tickCount, 34.0f));
                    side = (float) Math.sin(rad) * 0.55f;
                    if (fwd == 0.0f) {
                        fwd = Math.abs((float) Math.cos(rad)) * 0.25f;
                    }
                }
                this.meleeMove(name, fwd, side);
                this.bot.setSprinting(!blocking);
            }
        } else {
            this.meleeMove(name, this.meleeForwardImpulse, this.meleeStrafeImpulse);
            // Sprint unless w-tapping or blocking.
            this.bot.setSprinting(!wtapping && !blocking);
        }
    }

    private final BrainLanes.Slot pureKitSlot = new BrainLanes.Slot();
    private boolean pureSwordKit;

}
