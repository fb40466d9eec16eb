package tellarix.bot.ai;

import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import tellarix.BotSettings;
import tellarix.compat.McCompat;
import tellarix.fakeplayer.bot.pathing.MovementHelper;
import tellarix.nav.VexNav;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.DoorOpener;
import tellarix.util.InventoryUtils;
import tellarix.util.NearbyBlocks;

/**
 * Reactive steering toward a goal. When the {@link LocalPlanner} has a route field the bot walks its
 * waypoints; otherwise it heads straight for the goal with stuck detection, side avoidance, hazard
 * checks (web, lava), jumping, swimming (with {@link WaterExit}), door opening and optional block
 * building through {@link ScaffoldController}. Steering is split by whether a {@code facePos}
 * (combat target) is supplied.
 */
public final class PathFollower {

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    /** Maximum yaw the bot turns its body per tick (degrees). */
    private static final float MAX_TURN_PER_TICK = 50.0f;
    /** How far ahead along the steer direction to look for a closed door. */
    private static final double DOOR_PROBE = 1.1;
    /** Ticks without progress toward the goal before the avoidance burst starts. */
    private static final int REACT_STUCK_TICKS = 6;
    /** Within this of the goal in XZ the bot counts as "there", never "stuck". */
    private static final double AT_GOAL_DIST = 0.6;
    /** Length of a committed avoidance burst in ticks. */
    private static final int REACT_ESCAPE_TICKS = 30;
    /** Blocks probed when scoring how open each side is. */
    private static final int SIDE_PROBE_LEN = 10;
    /** Goal distance gained since an avoidance side began that allows picking a side again. */
    private static final double AVOID_PROGRESS = 3.0;
    /** Backstop: ticks after which a committed avoidance side may be flipped. */
    private static final int AVOID_COMMIT_MAX = 300;
    /** Closing goal distance by at least this counts as progress. */
    private static final double PROGRESS_EPS = 0.35;
    /** A goal that moved further than this re-bases the progress metric. */
    private static final double GOAL_RESET_DIST = 3.0;
    /** Look-ahead for cobwebs. */
    private static final double WEB_PROBE = 3.5;
    /** Look-ahead for lava. */
    private static final double LAVA_PROBE = 4.5;
    /** Horizontal speed above which the bot is treated as knocked back. */
    private static final double REACT_KNOCKBACK_VEL = 0.6;
    /** Air supply below which a swimming bot heads up for air. */
    private static final int SWIM_LOW_AIR = 80;

    private final LocalPlanner planner;
    private final WaterExit waterExit;

    private Vec3 lastPos = null;
    private int reactiveStuckTicks = 0;
    /**
     * 0 means no side chosen yet; +1 and -1 are the two sides scored by sideOpenness.
     */
    private int reactiveAvoidDir = 0;
    private int reactiveAvoidTicks = 0;

    /** Goal distance when the current avoidance run started — used to measure whether it's actually getting closer. */
    private double avoidStartGoalDist = Double.MAX_VALUE;
    /** Ticks spent committed to the current avoidance side; a generous backstop alongside the progress test. */
    private int avoidCommitTicks = 0;
    /** Set when the active avoidance is steering around a hazard (web/lava), cleared when it's plain terrain — a hazard steer is purely sideways. */
    private boolean avoidHazard = false;

    /** Closest the bot has been to the goal since the goal last changed — the progress metric for the unstuck trigger. */
    private double bestGoalDist = Double.MAX_VALUE;
    /** The goal point the progress metric is tracking; a meaningfully-changed goal resets it. */
    private Vec3 bestGoalRef = null;
    /** Cooldown before the next reactive jump. */
    private int reactiveJumpCd = 0;
    /** Cooldown between wind-charge boosts over a wall. */
    private int windChargeCd = 0;
    /**
     * Consecutive ticks spent bracing; capped at 5 before one normal tick.
     */
    private int reactiveKnockTicks = 0;

    /**
     * Set by every chase tick and cleared only by reset.
     */
    private boolean chasing = false;
    /** True after a tick steered with swim controls; the next dry tick releases sprint and jump. */
    private boolean wasSwimming = false;

    /** Cooldown between button presses for doors that can't be opened by hand. */
    private int buttonPressCd = 0;
    /** Consecutive reactive ticks with no route to the goal; drives the build trigger. */
    private int noRouteTicks;

    /** A committed airborne waypoint; {@code airTicks} keeps the bot steering toward it mid-jump. */
    private Vec3 airTarget; private int airTicks;
    /** Max ticks to hold the airborne commit. */
    private static final int AIR_COMMIT_TICKS = 25;
    /** Set when the field step is narrow or a short one-block jump, so the bot shouldn't sprint. */
    private boolean careful;
    /** Set when a gap of 2+ blocks lies a few steps ahead and needs a sprint run-up. */
    private boolean runUp;
    /** Currently crouching at a ledge edge so momentum can't walk the bot off (released on the next tick). */
    private boolean edgeCrouch;
    /** Whether this chase may place blocks to reach the goal; ignored in combat. */
    private boolean mayBuild;
    /** Lazily-created builder for this bot. */
    private ScaffoldController builder;
    /** Air supply below which an underwater field step heads up. */
    private static final int LOW_AIR = 80;

    public PathFollower(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
        this.planner = new LocalPlanner(bot);
        this.waterExit = new WaterExit(bot, server, botName);
        // The bot asks its follower to plan afresh after a teleport.
        if (bot instanceof tellarix.fakeplayer.bot.BotPlayer bp) bp.usePathFollower(this);
    }

    /** Forwards the prefer-navigation flag to the internal {@link LocalPlanner}. */
    public void preferNav(boolean on) { planner.preferNav(on); }

    /** A free, supported standing cell at or next to the goal (at the bot's height) to tower up from.
     * The goal's own column is preferred; otherwise the free neighbour nearest the bot. Falls back to
     * the goal itself when none is free. */
    private Vec3 towerSpot(Vec3 goal, Vec3 botPos) {
        ServerLevel level = bot.level();
        int gx = net.minecraft.util.Mth.floor(goal.x), gz = net.minecraft.util.Mth.floor(goal.z);
        // The 0.01 keeps a height that is a hair below a block top from flooring into the block
        // beneath.
        int y = net.minecraft.util.Mth.floor(botPos.y + 0.01);
        int[][] cells = {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        Vec3 best = null; double bestD = Double.MAX_VALUE;
        for (int[] o : cells) {
            var feet = new net.minecraft.core.BlockPos(gx + o[0], y, gz + o[1]);
            boolean free = level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                && !level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty();
            if (!free) continue;
            Vec3 c = new Vec3(feet.getX() + 0.5, y, feet.getZ() + 0.5);
            double d = c.distanceToSqr(botPos);
            // Squared distances from the bot to these five cells stay far below 1000 at the only
            // call, where the goal is within 6 blocks flat. So a free goal column always wins over
            // any neighbour.
            if (o[0] == 0 && o[1] == 0) d -= 1000.0; // strongly prefer the goal's own column
            if (d < bestD) { bestD = d; best = c; }
        }
        return best != null ? best : goal;
    }

    /** True when the last field step asked for careful (non-sprinting) movement. */
    public boolean careful() { return careful; }

    /** True when the last field step is a run-up toward a gap jump that needs a sprint. */
    public boolean runUp() { return runUp; }

    /** Opt this chase into (or out of) block building. */
    public void mayBuild(boolean on) { mayBuild = on; }

    /** Chase toward an entity. */
    public void chase(Entity target) { reactiveChase(target.position(), null); }

    /** Chase toward a position. */
    public void chase(Vec3 goalPos) { reactiveChase(goalPos, null); }

    /**
     * Chase toward {@code target}'s position but turn the body toward {@code facePos}
     * instead of the motion direction — lets the bot move around while keeping its aim.
     */
    public void chase(Entity target, Vec3 facePos) { reactiveChase(target.position(), facePos); }

    /** Position-goal chase that faces {@code facePos} while moving. */
    public void chase(Vec3 goalPos, Vec3 facePos) { reactiveChase(goalPos, facePos); }

    /**
     * Reactive chase: steering toward the goal, plus stuck/avoidance/jump handling.
     * {@code facePos} (non-null for combat goals) means the body faces that point while moving.
     */
    private void reactiveChase(Vec3 goalPos, Vec3 facePos) {
        // Returns before marking the bot as chasing.
        if (BotSettings.movementFrozen) { BotCommands.stopMoving(server, botName); return; }
        chasing = true;

        final Level level = bot.level();
        Vec3 botPos = bot.position();
        boolean combat = (facePos != null);
        double moved = lastPos != null ? botPos.distanceTo(lastPos) : 0.0;

        if (reactiveJumpCd > 0) reactiveJumpCd--;
        if (windChargeCd > 0) windChargeCd--;
        if (reactiveAvoidTicks > 0) reactiveAvoidTicks--;

        // --- Knockback bracing: a high horizontal velocity means the bot is being shoved — stop input for a
        // few ticks so it doesn't fight the knockback.
        Vec3 vel = bot.getDeltaMovement();
        double horizVel = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        // Bracing lasts at most 5 consecutive ticks. A sixth fast tick falls to the else branch,
        // resets the counter and steers normally, so a long shove alternates 5 braced ticks with 1
        // steered tick.
        if (horizVel > REACT_KNOCKBACK_VEL && reactiveKnockTicks < 5) {
            reactiveKnockTicks++;
            BotCommands.stopMoving(server, botName);
            bot.setSprinting(false);
            lastPos = botPos;
            return; // brace — skip direction work so it doesn't fight the knockback
        } else {
            reactiveKnockTicks = 0;
        }

        // --- Block building: once the route has been missing for a while (or the builder is mid-job), let the
        // scaffold controller work toward the goal. ---
        if (mayBuild && !combat) {
            if (builder == null) builder = new ScaffoldController(bot, server);
            double flat = Math.hypot(goalPos.x - botPos.x, goalPos.z - botPos.z);
            // Swimming resets the counter, as does any tick with a route. The build trigger needs
            // 20 consecutive dry ticks with no route.
            if (!bot.isInWater() && VexNav.noRoute(bot, goalPos)) noRouteTicks++; else noRouteTicks = 0;
            boolean vertical = (goalPos.y - botPos.y >= 2.0);
            boolean noRoute = noRouteTicks >= 20;
            // An active builder keeps going regardless. A new build starts for a level or far
            // goal, or for a high goal within 1.2 blocks flat; a high goal up to 6 blocks away
            // first walks to a tower spot.
            boolean needBuild = builder.isActive() || (noRoute && (!vertical || flat <= 1.2));
            if (needBuild) {
                if (builder.tickTo(goalPos)) {
                    lastPos = botPos;
                    return;
                }
            } else if (noRoute && vertical && flat <= 6.0) {
                // A high goal with no route, close enough: head for a spot to tower up from.
                goalPos = towerSpot(goalPos, botPos);
            }
        }

        // --- Airborne commit: keep steering toward the landing waypoint while in the air. ---
        if (airTicks > 0) {
            airTicks--;
            // airTicks starts at AIR_COMMIT_TICKS (25) and is decremented first, so the ticks at
            // 24 and 23 keep steering even while still on the ground. That covers the takeoff
            // right after jumpOnce. Later ticks end the commit on landing.
            if (!bot.onGround() || airTicks > 22) {
                steerStrafe(botPos, new Vec3(airTarget.x, botPos.y, airTarget.z), airTarget);
                // steerStrafe turns only the body, so the head is brought in line here.
                bot.setYHeadRot(bot.getYRot());
                lastPos = botPos;
                return;
            }
            airTicks = 0;
        }
        // The crouch lasts one tick; followField sets it again each tick the ledge condition still
        // holds.
        if (edgeCrouch) { bot.setShiftKeyDown(false); edgeCrouch = false; }

        // --- Local planner: when it has a route field, follow its waypoints instead of the reactive steering below. ---
        careful = false; runUp = false;
        Vec3 steerPt = planner.tick(goalPos, combat);
        if (planner.onField() && steerPt != null) {
            followField(steerPt, goalPos, facePos, combat);
            lastPos = botPos;
            return;
        }
        // && binds tighter than ||, so this reads as (in water and either airborne or submerged)
        // or (exit in progress and airborne).
        if (bot.isInWater() && (!bot.onGround() || bot.isUnderWater())
                || (waterExit.active() && !bot.onGround())) {
            swimChase(goalPos, facePos);
            wasSwimming = true;
            lastPos = botPos;
            return;
        }
        // Block lookups for this tick's probes.
        NearbyBlocks blocks = new NearbyBlocks(level);
        // Combat only swims toward water when the goal is at least 3 blocks away, instead of 1.2.
        if (!bot.isInWater() && waterAhead(blocks, botPos, goalPos, combat ? 3.0 : 1.2)) {
            swimChase(goalPos, facePos);
            wasSwimming = true;
            lastPos = botPos;
            return;
        }
        // Releases the sprint and jump held by swim controls once the bot is on dry footing.
        if (wasSwimming) { bot.setSprinting(false); bot.setJumping(false); wasSwimming = false; }
        if (bot.onGround()) waterExit.reset();

        // --- Open a door on the way to the steer point. ---
        if (steerPt != null) DoorOpener.openAhead(bot, steerPt.x - botPos.x, steerPt.z - botPos.z);

        // --- Compute direction toward the steer target ---
        double dx, dz;
        if (steerPt != null) {
            dx = steerPt.x - botPos.x;
            dz = steerPt.z - botPos.z;
        } else {
            // fallback: direct line to chase target
            dx = goalPos.x - botPos.x;
            dz = goalPos.z - botPos.z;
        }
        double horizDist = Math.sqrt(dx * dx + dz * dz);
        // A direction under 0.1 long is left unnormalised, so movement fades near the point.
        if (horizDist > 0.1) { dx /= horizDist; dz /= horizDist; }

        // --- Normalized goal direction (used for side axes during avoidance) ---
        double ggx = goalPos.x - botPos.x, ggz = goalPos.z - botPos.z;
        double goalLen = Math.sqrt(ggx * ggx + ggz * ggz);
        if (goalLen > 0.1) { ggx /= goalLen; ggz /= goalLen; }
        double gx = ggx, gz = ggz;

        // --- Stuck detection: the signal is "not getting closer to the goal", not "not moving", so it also
        // catches a bot oscillating in place. Re-based when the goal changes. While the planner owns the
        // route the bot is never counted as stuck.
        if (bestGoalRef == null || bestGoalRef.distanceTo(goalPos) > GOAL_RESET_DIST) { bestGoalRef = goalPos; bestGoalDist = goalLen; reactiveStuckTicks = 0; }
        // While the planner owns a route, each tick counts as progress and any burst is cancelled.
        if (planner.onField()) { bestGoalDist = goalLen; reactiveStuckTicks = 0; reactiveAvoidTicks = 0; }
        else if (goalLen < AT_GOAL_DIST && Math.abs(goalPos.y - botPos.y) < 1.0) reactiveStuckTicks = 0;
        else if (goalLen < bestGoalDist - PROGRESS_EPS) { bestGoalDist = goalLen; reactiveStuckTicks = 0; }
        else if (bot.onGround()) reactiveStuckTicks++;   // off-ground = falling/landing, not wedged

        boolean pressing = reactiveStuckTicks > 0;
        // The lastPos check skips the first tick after a reset. A burst fires on the 7th counted
        // tick without progress and only after the previous burst has run out.
        if (lastPos != null && pressing && reactiveStuckTicks > REACT_STUCK_TICKS && reactiveAvoidTicks <= 0) {
            planner.invalidate();
            // Pick a side when there isn't one yet, when the current one made progress, or when it ran too long.
            boolean fresh = reactiveAvoidDir == 0;
            // Progress means at least 3 blocks closer than when the current side was chosen. Only
            // then, on a first pick, or after 300 committed ticks is the side re-scored.
            boolean progress = goalLen < avoidStartGoalDist - AVOID_PROGRESS;
            boolean expired = avoidCommitTicks > AVOID_COMMIT_MAX;
            if (fresh || progress || expired) {
                int openL = sideOpenness(blocks, botPos, gx, gz, 1);   // traversable distance to the bot's left
                int openR = sideOpenness(blocks, botPos, gx, gz, -1);  // …and to its right
                // On a tie that is neither fresh nor expired (a progress re-pick), the current
                // side is kept.
                if (openL != openR)      reactiveAvoidDir = (openL > openR) ? 1 : -1; // the freer side is the detour
                else if (expired)        reactiveAvoidDir = -reactiveAvoidDir;        // symmetric and the old side ran out — try the other
                else if (fresh)          reactiveAvoidDir = 1;
                avoidStartGoalDist = goalLen; avoidCommitTicks = 0;
            }
            avoidHazard = false; // plain terrain, not a hazard
            reactiveAvoidTicks = REACT_ESCAPE_TICKS;
            if (reactiveJumpCd <= 0) { BotCommands.jumpOnce(server, botName); reactiveJumpCd = 10; }
            reactiveStuckTicks = 0;
        }

        lastPos = botPos;

        // --- Avoidance direction: blend the perpendicular toward the chosen side with some forward motion,
        // so the bot walks along the obstacle instead of straight into it.
        if (reactiveAvoidTicks > 0) {
            avoidCommitTicks++;
            // Resume forward once the way toward the goal is free of solid blocks and hazards.
            boolean frontOpen = !isSolidAt(blocks, BlockPos.containing(botPos.x + gx * 0.6, botPos.y, botPos.z + gz * 0.6))
                    && !isSolidAt(blocks, BlockPos.containing(botPos.x + gx * 0.6, botPos.y + 1, botPos.z + gz * 0.6))
                    && !scanAhead(blocks, botPos, gx, gz, WEB_PROBE, PathFollower::isWebAt)
                    && !scanAhead(blocks, botPos, gx, gz, LAVA_PROBE, PathFollower::isLavaAt);
            if (!bot.horizontalCollision && frontOpen) {
                reactiveAvoidTicks = 0;   // clear → resume forward
            } else {
                // This perpendicular matches the one in sideOpenness for the same sign, so the
                // side scored there is the side walked here.
                double px = (reactiveAvoidDir > 0) ? -gz : gz;
                double pz = (reactiveAvoidDir > 0) ? gx : -gx;
                // A hazard steer is purely sideways so it doesn't keep walking into the hazard; plain terrain keeps
                // a 0.5 forward blend.
                double fwd = avoidHazard ? 0.0 : 0.5;
                dx = gx * fwd + px;
                dz = gz * fwd + pz;
                // With fwd 0.5 the blend is length sqrt(1.25) ≈ 1.118. Normalised, it is about
                // 0.447 forward and 0.894 sideways, roughly 63° off the goal line.
                double len = Math.sqrt(dx * dx + dz * dz);
                if (len > 1e-6) { dx /= len; dz /= len; }
            }
        }

        // --- Obstacle / position scan at computed steer direction --------------------------------
        BlockPos feetAhead = BlockPos.containing(botPos.x + dx * 0.5, botPos.y, botPos.z + dz * 0.5);
        BlockPos headAhead = feetAhead.above();
        BlockPos aboveHead = feetAhead.above(2);

        boolean blockFeet = isSolidAt(blocks, feetAhead);
        boolean blockHead = isSolidAt(blocks, headAhead);
        boolean canJumpUp = blockFeet && !blockHead && !isSolidAt(blocks, aboveHead);
        boolean isWall = blockFeet && blockHead;
        BlockPos here = bot.blockPosition();
        boolean onLadder = isClimbableAt(blocks, here) || isClimbableAt(blocks, here.above());

        // Ground 1.2 blocks ahead (and the block below it) — both empty means a hole.
        BlockPos groundFront = BlockPos.containing(botPos.x + dx * 1.2, botPos.y - 1.0, botPos.z + dz * 1.2);
        // Both the block below the feet ahead and the one under it must be empty, so this means a
        // drop of at least two blocks.
        boolean holeAhead = !isSolidAt(blocks, groundFront) && !isSolidAt(blocks, groundFront.below());

        // Cobweb + lava ahead: either forces avoidance. Webs right at the goal don't count.
        double goalHoriz = Math.hypot(goalPos.x - botPos.x, goalPos.z - botPos.z);
        // Webs within 1.6 blocks of the goal horizontally are ignored so the bot can still reach a
        // goal standing in one.
        boolean webAhead = goalHoriz > 1.6 && scanAhead(blocks, botPos, dx, dz, WEB_PROBE, PathFollower::isWebAt);
        boolean lavaAhead = scanAhead(blocks, botPos, dx, dz, LAVA_PROBE, PathFollower::isLavaAt);
        // Lava one level down, close ahead: no jumping toward it.
        boolean lavaUnder = scanAhead(blocks, botPos.add(0, -1, 0), dx, dz, 1.5, PathFollower::isLavaAt);
        maybeOpenDoorAhead(botPos, new Vec3(botPos.x + dx, botPos.y, botPos.z + dz));

        // Hazard ahead → start an avoidance burst toward the more open side (only while not already avoiding).
        if ((webAhead || lavaAhead) && reactiveAvoidTicks <= 0) {
            int openL = sideOpenness(blocks, botPos, gx, gz, 1);   // which side is clear of the hazard
            int openR = sideOpenness(blocks, botPos, gx, gz, -1);
            if (openL != openR)      reactiveAvoidDir = (openL > openR) ? 1 : -1;
            else if (reactiveAvoidDir == 0) reactiveAvoidDir = 1;
            avoidHazard = true;
            reactiveAvoidTicks = REACT_ESCAPE_TICKS;
            avoidStartGoalDist = goalLen; avoidCommitTicks = 0;
        }

        // --- Decide: step-up jump, ladder, hole-leap, wall (wind charge or avoidance) ---
        if (bot.onGround() && reactiveJumpCd <= 0 && !webAhead && !lavaAhead && !lavaUnder) {
            if (canJumpUp) {
                BotCommands.jumpOnce(server, botName);
                reactiveJumpCd = 8;
            } else if (onLadder) {
                BotCommands.jumpOnce(server, botName);
                reactiveJumpCd = 5;
            } else if (holeAhead) {
                // leap the hole ahead
                BotCommands.jumpOnce(server, botName);
                reactiveJumpCd = 12;
            } else if (isWall && reactiveAvoidTicks <= 0) {
                // Wall ahead: wind-charge over it when the goal is high, otherwise avoid toward the more open side with a jump.
                if (tryWindChargeOverWall(feetAhead, goalPos.y - botPos.y)) {
                    reactiveJumpCd = 12;
                } else {
                    int openL = sideOpenness(blocks, botPos, gx, gz, 1);
                    int openR = sideOpenness(blocks, botPos, gx, gz, -1);
                    // Ties go to the +1 side here, unlike the stuck and hazard picks.
                    reactiveAvoidDir = (openL >= openR) ? 1 : -1;
                    // Same length as REACT_ESCAPE_TICKS.
                    reactiveAvoidTicks = 30;
                    BotCommands.jumpOnce(server, botName);
                    reactiveJumpCd = 10;
                }
            }
        }

        // --- Apply movement ---------------------------------------------------------------------
        //
        //  A ladder overrides everything: walking forward climbs, sprinting off.
        //  With a face point (combat): strafe toward the steer direction while keeping aim.
        //  Without one (plain travel): face the movement direction and walk forward.
        if (onLadder) {
            faceMovement(dx, dz, facePos);
            BotCommands.setMovement(server, botName, 1.0f, 0.0f);
            bot.setSprinting(false);
        } else if (combat) {
            Vec3 steer = new Vec3(botPos.x + dx, botPos.y, botPos.z + dz);
            steerStrafe(botPos, steer, facePos);
        } else {
            faceMovement(dx, dz, null);
            BotCommands.moveForward(server, botName);
        }
    }

    /**
     * Walk the planner's route field toward the waypoint {@code wp}: swims when in water, climbs ladders,
     * jumps ledges and gaps using the {@link VexNav} jump plan, and crouches on narrow ledges.
     */
    private void followField(Vec3 wp, Vec3 goalPos, Vec3 facePos, boolean combat) {
        Vec3 botPos = bot.position();

        // Open a door on the way to this waypoint.
        DoorOpener.openAhead(bot, wp.x - botPos.x, wp.z - botPos.z);

        if (bot.isInWater() && (!bot.onGround() || bot.isUnderWater())) {
            wasSwimming = true;
            // Underwater with low air, or the waypoint is just above: swim straight up toward it.
            double up = wp.y - botPos.y;
            double across = Math.hypot(wp.x - botPos.x, wp.z - botPos.z);
            // Air supply is counted in ticks; below LOW_AIR the bot goes straight up regardless of
            // the route.
            if (bot.isUnderWater() && (bot.getAirSupply() < LOW_AIR || (up > 0.5 && across < 1.2))) {
                // Minecraft yaw is atan2(-dx, dz) in degrees. Example: dx 0, dz 1 gives 0°; dx -1,
                // dz 0 gives 90°.
                if (across > 0.05) bot.setYRot((float) Math.toDegrees(Math.atan2(-(wp.x - botPos.x), wp.z - botPos.z)));
                bot.setXRot(-70f); bot.setSprinting(true); bot.setJumping(true);
                // Only drift sideways when more than 0.3 blocks off the column.
                BotCommands.setMovement(server, botName, across > 0.3 ? 0.6f : 0f, 0f);
                return;
            }
            // Aim half a block above the waypoint so swimming keeps the bot up to it.
            swimChase(wp.add(0.0, 0.5, 0.0), facePos);
            return;
        }
        if (wasSwimming) { bot.setSprinting(false); bot.setJumping(false); wasSwimming = false; }

        double dx = wp.x - botPos.x, dz = wp.z - botPos.z;
        double dy = wp.y - botPos.y;
        double horiz = Math.sqrt(dx * dx + dz * dz);

        // Ladder/vine: hold jump while climbing, and when the waypoint is above, walk to the centre of the column.
        if (bot.onClimbable()) {
            bot.setJumping(dy > 0.2);
            if (dy > 0.2 && horiz < 1.0) {
                // Offset to the centre of the current column; within 0.1 blocks of it the bot
                // stops and only climbs.
                double cx = Math.floor(botPos.x) + 0.5 - botPos.x, cz = Math.floor(botPos.z) + 0.5 - botPos.z;
                if (cx * cx + cz * cz < 0.01) { BotCommands.stopMoving(server, botName); return; }
                dx = cx; dz = cz; horiz = Math.sqrt(cx * cx + cz * cz);
            } else if (horiz < 0.2) {
                BotCommands.stopMoving(server, botName); return;
            }
        } else {
            bot.setJumping(false);
            // Jump onto a ledge close ahead that is higher than a step.
            if (bot.onGround() && dy > 0.6 && horiz < 1.7 && ledgeTop(wp) - botPos.y > 0.6)
                BotCommands.jumpOnce(server, botName);
        }
        // Also guards the divisions by horiz below.
        if (horiz < 0.05) { BotCommands.stopMoving(server, botName); return; }

        // Jump plan: sprint for a run-up to a 2+ gap, walk carefully on narrow ground or before a short 1-block jump.
        int jump = VexNav.nextJump(bot, goalPos);
        int gap = VexNav.jumpGap(jump), steps = VexNav.jumpSteps(jump);
        boolean narrow = narrowAhead(botPos, dx / horiz, dz / horiz);
        // Careful covers narrow ground or a 1-block gap within 3 steps, but never during a run-up.
        // Example: gap 2 with 2 steps left gives runUp true and careful false, even on narrow
        // ground.
        careful = (narrow || (gap == 1 && steps <= 3)) && (gap < 2 || steps > 3);
        runUp = gap >= 2 && steps <= 3;
        if (gap >= 2 && steps <= 3) BotCommands.setSprinting(server, botName, true);
        else if (narrow || (gap == 1 && steps <= 3)) BotCommands.setSprinting(server, botName, false);
        // Crouch on a narrow ledge so momentum can't carry the bot off it.
        boolean onLedge = wp.y >= botPos.y - 0.5 && ledgeTop(wp) > wp.y - 0.6;
        // No crouch when a jump is 0 or 1 steps away, because crouching stops the bot walking off
        // the edge that the jump must leave from.
        if (!combat && narrow && onLedge && bot.onGround() && (gap <= 0 || steps > 1)) {
            bot.setShiftKeyDown(true); edgeCrouch = true;
        }
        // At the edge of a planned gap: jump now.
        boolean edge = gap > 0 && steps == 0 && bot.onGround() && horiz > 1.2
                && edgeAhead(botPos, dx / horiz, dz / horiz);
        // Right before a 1-block jump and still moving fast: stop to slow down first.
        if (gap == 1 && steps <= 1 && !edge && bot.onGround() && bot.getDeltaMovement().horizontalDistance() > 0.24) {
            BotCommands.stopMoving(server, botName); return;
        }

        if (edge) {
            BotCommands.jumpOnce(server, botName);
            airTarget = wp; airTicks = AIR_COMMIT_TICKS; // commit-steer airborne toward the landing
        }

        // Only x and z of the target drive movement; the y is carried along unused by steerStrafe.
        Vec3 target = new Vec3(botPos.x + dx, wp.y, botPos.z + dz);
        steerStrafe(botPos, target, combat ? facePos : wp);
        if (!combat) bot.setYHeadRot(bot.getYRot());
    }

    /** True where the floor just ahead (toward {@code <ux,uz>}) has no collision, holds fluid, or is magma. */
    private boolean edgeAhead(Vec3 botPos, double ux, double uz) {
        ServerLevel level = bot.level();
        BlockPos floor = BlockPos.containing(botPos.x + ux * 0.15, botPos.y - 0.5, botPos.z + uz * 0.15);
        BlockState st = level.getBlockState(floor);
        return st.getCollisionShape(level, floor).isEmpty() || !st.getFluidState().isEmpty()
                || st.is(Blocks.MAGMA_BLOCK);
    }

    /** True when the floor beside the path (left or right, here or one block ahead) is empty, fluid or magma. */
    private boolean narrowAhead(Vec3 botPos, double ux, double uz) {
        ServerLevel level = bot.level();
        // Standing exactly on a block top, e.g. y 64.0, floors to 63, the floor block itself.
        int y = Mth.floor(botPos.y - 0.01);
        for (double ahead = 0.0; ahead <= 1.0; ahead += 1.0) {
            double ax = botPos.x + ux * ahead;
            double az = botPos.z + uz * ahead;
            for (int side = -1; side <= 1; side += 2) {
                // One block to each side of the path line, checked at the bot and one block ahead.
                BlockPos floor = BlockPos.containing(ax - uz * side, y, az + ux * side);
                BlockState st = level.getBlockState(floor);
                if (st.getCollisionShape(level, floor).isEmpty() || !st.getFluidState().isEmpty()
                        || st.is(Blocks.MAGMA_BLOCK)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Top of the collision shape under the waypoint, or the waypoint's own height when there is none. */
    private double ledgeTop(Vec3 wp) {
        BlockPos below = BlockPos.containing(wp.x, wp.y - 0.5, wp.z);
        ServerLevel level = bot.level();
        VoxelShape shape = level.getBlockState(below).getCollisionShape(level, below);
        // Example: a bottom slab at y 64 gives 64.5.
        return shape.isEmpty() ? wp.y : below.getY() + shape.max(Direction.Axis.Y);
    }

    /** Move toward {@code steer} while smoothly turning to face {@code facePos}. The move direction is
     * independent of the facing, so the bot keeps walking the right way while its view catches up. */
    private void steerStrafe(Vec3 botPos, Vec3 steer, Vec3 facePos) {
        // aim the body smoothly toward the face point (bounded yaw change per tick)
        double fdx = facePos.x - botPos.x, fdz = facePos.z - botPos.z;
        if (fdx * fdx + fdz * fdz > 1e-6) {
            float faceYaw = BotMath.overheadSafeAngles(bot.getYRot(), fdx, facePos.y - botPos.y, fdz)[0];
            bot.setYRot(BotMath.smoothYawToward(bot.getYRot(), faceYaw, MAX_TURN_PER_TICK));
        }
        bot.setYBodyRot(bot.getYRot());
        // move toward steer independent of body facing
        double tdx = steer.x - botPos.x, tdz = steer.z - botPos.z;
        double tlen = Math.sqrt(tdx * tdx + tdz * tdz);
        if (tlen < 0.05) { BotCommands.stopMoving(server, botName); return; }
        tdx /= tlen; tdz /= tlen;
        // move direction as local <forward, strafe> in the body's facing
        double yawRad = Math.toRadians(bot.getYRot());
        double sin = Math.sin(yawRad), cos = Math.cos(yawRad);
        // Yaw 0 faces +Z and the body's forward vector is (-sin, cos). Example: yaw 0 with the
        // target straight along +X gives forward 0 and strafe 1.
        float forward = (float) (-sin * tdx + cos * tdz);   //  +1 = move straight where the body faces
        float strafe = (float) (cos * tdx + sin * tdz);
        BotCommands.setMovement(server, botName, forward, strafe);
    }

    /** True if water lies a short way ahead on the line to {@code goal} (and the goal is at least
     * {@code minDist} away). A solid block at feet level or lava in the column stops the scan. */
    private static boolean waterAhead(NearbyBlocks blocks, Vec3 from, Vec3 goal, double minDist) {
        double dx = goal.x - from.x, dz = goal.z - from.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d < minDist) return false;
        dx /= d; dz /= d;
        int fy = Mth.floor(from.y);
        // Probes from 0.8 blocks ahead in 0.6 steps up to 2.0.
        for (double step = 0.8; step <= 2.0; step += 0.6) {
            int x = Mth.floor(from.x + dx * step);
            int z = Mth.floor(from.z + dz * step);
            BlockPos feet = new BlockPos(x, fy, z);
            // Only a solid block at feet level blocks the scan; below the feet, a solid block ends
            // that column's downward search.
            if (blocks.solid(feet)) return false;
            // Each column is searched from feet level down to 3 below. Lava ends the whole test
            // before water is reported.
            for (int y = fy; y >= fy - 3; y--) {
                BlockPos p = new BlockPos(x, y, z);
                if (blocks.fluid(p).is(FluidTags.LAVA)) return false;
                if (MovementHelper.isWater(blocks.level(), x, y, z)) return true;
                if (y < fy && blocks.solid(p)) break;
            }
        }
        return false;
    }

    /**
     * Swim toward {@code goalPos} (or face {@code facePos} in combat). When the goal is on land, the
     * {@link WaterExit} picks the exit point and the bot climbs out at a low enough bank; with low air
     * it heads up.
     */
    private void swimChase(Vec3 goalPos, Vec3 facePos) {
        Level level = bot.level();
        Vec3 botPos = bot.position();
        boolean combat = facePos != null;
        boolean inWater = bot.isInWater() && (!bot.onGround() || bot.isUnderWater());
        boolean lowAir = bot.isUnderWater() && bot.getAirSupply() < SWIM_LOW_AIR;
        // Afloat also covers being airborne out of the water while an exit is under way, e.g.
        // mid-jump up a bank.
        boolean afloat = inWater || (!bot.isInWater() && !bot.onGround() && waterExit.active());
        double surface = waterSurfaceY(level, botPos);
        // The goal counts as on land when it is no lower than 0.6 below the water surface. NaN (no
        // water found) always means not on land.
        boolean goalOnLand = !Double.isNaN(surface) && goalPos.y >= surface - 0.6;
        Vec3 exitPt = null;
        if (afloat && goalOnLand) {
            waterExit.tick(level, botPos, goalPos, surface);
            // While the exit helper is busy, this tick leaves movement input unchanged.
            if (waterExit.busy()) return;
            exitPt = waterExit.steerTo();
        }
        Vec3 aim = exitPt != null ? exitPt : (combat ? facePos : goalPos);
        double dx = aim.x - botPos.x, dz = aim.z - botPos.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        if (horiz > 0.0001) {
            float wantYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float yaw = BotMath.smoothYawToward(bot.getYRot(), wantYaw, MAX_TURN_PER_TICK);
            bot.setYRot(yaw);
            bot.setYBodyRot(yaw);
            bot.setYHeadRot(yaw);
        }
        // A low bank ahead: walk forward and jump to climb out.
        if (afloat && goalOnLand && bankAhead(level, botPos, bot.getYRot(), surface)) {
            bot.setSprinting(false);
            BotCommands.setMovement(server, botName, 1.0f, 0.0f);
            bot.setJumping(true);
            return;
        }
        bot.setSprinting(true);
        BotCommands.setMovement(server, botName, 1.0f, 0.0f);
        if (!inWater) { bot.setJumping(false); return; }
        if (lowAir) {
            bot.setXRot(-70.0f);
            // Hold jump only until the swim pose engages.
            bot.setJumping(!bot.isSwimming());
            return;
        }
        bot.setJumping(false);
        // Not swimming yet at the surface: pull down a little so the swim pose engages.
        if (!bot.isSwimming() && !bot.isUnderWater()) {
            Vec3 v = bot.getDeltaMovement();
            // Adds -0.04 per tick until vertical speed reaches -0.12, so the nudge never drives a
            // hard dive.
            if (v.y > -0.12) bot.setDeltaMovement(v.x, v.y - 0.04, v.z);
        }
        if (!combat) {
            double aimY = goalOnLand ? surface - 0.5 : goalPos.y;
            double dyEye = aimY - bot.getEyeY();
            // Flooring the run at 1 block limits steepness when close. Example: 0.2 across and 1
            // below the eye gives 45° instead of about 79°.
            float wantPitch = (float) -Math.toDegrees(Math.atan2(dyEye, Math.max(horiz, 1.0)));
            // Against a wall, pitch up 45° to climb over its edge.
            if (bot.horizontalCollision) wantPitch = -45.0f;
            bot.setXRot(Math.max(-85.0f, Math.min(85.0f, wantPitch)));
        }
    }

    /** Surface height of the water at {@code pos} (top water block plus its fluid height), or NaN when there is none nearby. */
    private static double waterSurfaceY(Level level, Vec3 pos) {
        int x = Mth.floor(pos.x), z = Mth.floor(pos.z), y = Mth.floor(pos.y);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, y - 1, z);
        int found = Integer.MIN_VALUE;
        // The search runs from one below the feet to two above; the lowest water block found is
        // the start.
        for (int yy = y - 1; yy <= y + 2; yy++) {
            p.setY(yy);
            if (level.getFluidState(p).is(FluidTags.WATER)) { found = yy; break; }
        }
        if (found == Integer.MIN_VALUE) return Double.NaN;
        int top = found;
        // Climbs at most 24 blocks to the top water block.
        for (int i = 0; i < 24; i++) {
            p.setY(top + 1);
            if (!level.getFluidState(p).is(FluidTags.WATER)) break;
            top++;
        }
        p.setY(top);
        return top + level.getFluidState(p).getHeight(level, p);
    }

    /** True when the first land found just ahead (along {@code yaw}) is at most 0.6 above the water surface. */
    private static boolean bankAhead(Level level, Vec3 pos, float yaw, double surface) {
        double rad = Math.toRadians(yaw);
        double fx = -Math.sin(rad), fz = Math.cos(rad);
        // As above, 0.01 below the surface so a surface at exactly 63.0 floors to 62.
        int sy = Mth.floor(surface - 0.01);
        // Probes at 0.7 and 1.3 blocks ahead; the 1.31 bound keeps the second probe despite float
        // error in the sum.
        for (double step = 0.7; step <= 1.31; step += 0.6) {
            int x = Mth.floor(pos.x + fx * step);
            int z = Mth.floor(pos.z + fz * step);
            double top = WaterExit.landTop(level, new BlockPos(x, sy, z), surface);
            // The first land column found decides; a high bank there returns false without looking
            // further.
            if (!Double.isNaN(top)) return top - surface <= 0.6;
        }
        return false;
    }

    /** Turn smoothly toward the movement direction; the head follows unless a face point is given. */
    private void faceMovement(double dx, double dz, Vec3 facePos) {
        if (dx * dx + dz * dz > 1e-6) {
            float wantYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float smoothed = BotMath.smoothYawToward(bot.getYRot(), wantYaw, MAX_TURN_PER_TICK);
            bot.setYRot(smoothed);
            if (facePos == null) bot.setYHeadRot(smoothed);
        }
        // With a face point the head stays aimed elsewhere, and the body follows the head rather
        // than the move direction.
        bot.setYBodyRot(bot.getYHeadRot());
    }

    /** Number of free, safe blocks along a half-forward diagonal to the given side (+1 left, -1 right). */
    private int sideOpenness(NearbyBlocks blocks, Vec3 botPos, double gx, double gz, int sign) {
        double px = sign > 0 ? -gz : gz;
        double pz = sign > 0 ? gx : -gx;
        // The probe heads half forward, half sideways, as in the avoidance steer.
        double hx = gx * 0.5 + px, hz = gz * 0.5 + pz;
        double len = Math.sqrt(hx * hx + hz * hz);
        if (len > 1e-6) { hx /= len; hz /= len; }
        int open = 0;
        for (int d = 1; d <= SIDE_PROBE_LEN; d++) {
            BlockPos f = BlockPos.containing(botPos.x + hx * d, botPos.y, botPos.z + hz * d);
            // && binds tighter than ||, so the last term is a drop of two empty blocks below f.
            // The scan stops at the first blocked, webbed, lava or drop cell, so the count is a
            // run of consecutive open cells.
            if (isSolidAt(blocks, f) || isSolidAt(blocks, f.above()) || isWebAt(blocks, f) || isWebAt(blocks, f.above())
                    || isLavaAt(blocks, f) || isLavaAt(blocks, f.below())
                    || !isSolidAt(blocks, f.below()) && !isSolidAt(blocks, f.below().below())) {
                break;
            }
            open++;
        }
        return open;
    }

    /** True when {@code test} matches at feet or head height at any step along {@code <dx,dz>} up to {@code reach}. */
    private static boolean scanAhead(NearbyBlocks blocks, Vec3 botPos, double dx, double dz, double reach,
            BiPredicate<NearbyBlocks, BlockPos> test) {
        for (double d = 0.5; d <= reach + 1e-9; d += 1.0) {
            BlockPos f = BlockPos.containing(botPos.x + dx * d, botPos.y, botPos.z + dz * d);
            if (test.test(blocks, f) || test.test(blocks, f.above())) return true;
        }
        return false;
    }

    private static boolean isWebAt(NearbyBlocks blocks, BlockPos pos) {
        return blocks.state(pos).is(Blocks.COBWEB);
    }

    private static boolean isLavaAt(NearbyBlocks blocks, BlockPos pos) {
        return blocks.fluid(pos).is(FluidTags.LAVA);
    }

    private static boolean isSolidAt(NearbyBlocks blocks, BlockPos pos) {
        return blocks.solid(pos);
    }

    /** Jump and fire a wind charge at the ground to get over a wall when the goal is 2+ blocks higher.
     * Uses a wind charge from the hotbar and restores the selected slot. */
    private boolean tryWindChargeOverWall(BlockPos wallFeet, double goalDy) {
        // Used only for goals at least 2 blocks higher, at most once every 40 ticks, and only from
        // the ground.
        if (windChargeCd > 0 || goalDy < 2.0) return false;
        if (!bot.onGround()) return false;
        int wcSlot = findWindChargeHotbarSlot();
        if (wcSlot < 0) return false;
        int prev = bot.getInventory().getSelectedSlot();
        InventoryUtils.select(bot.getInventory(), wcSlot);
        // A pitch of 80° looks almost straight down, so the charge lands under the bot.
        bot.setXRot(80.0f); // look down so the charge hits the ground below
        BotCommands.jumpOnce(server, botName);
        ItemStack wc = bot.getMainHandItem();
        // Re-checked after selecting, so the charge is used only if the slot really holds one.
        if (wc.is(Items.WIND_CHARGE) && bot.level() instanceof ServerLevel sl) {
            wc.use(sl, bot, InteractionHand.MAIN_HAND);
        }
        // The slot is restored whether or not the charge was used.
        InventoryUtils.select(bot.getInventory(), prev);
        windChargeCd = 40;
        return true;
    }

    private int findWindChargeHotbarSlot() {
        Inventory inv = bot.getInventory();
        // Slots 0 to 8 are the hotbar.
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(Items.WIND_CHARGE)) return i;
        }
        return -1;
    }

    private static boolean isClimbableAt(NearbyBlocks blocks, BlockPos pos) {
        return blocks.state(pos).is(BlockTags.CLIMBABLE);
    }

    public boolean hasPath() { return chasing; }

    /** The bot was moved without walking (a teleport): drop progress and plans made from where it was. */
    public void requestRecalc() {
        lastPos = null;
        reactiveStuckTicks = 0;
        reactiveAvoidDir = 0;
        reactiveAvoidTicks = 0;
        avoidStartGoalDist = Double.MAX_VALUE;
        bestGoalDist = Double.MAX_VALUE;
        bestGoalRef = null;
        airTarget = null;
        airTicks = 0;
        noRouteTicks = 0;
        planner.reset();
    }

    public boolean isSwimNav() { return wasSwimming; }

    public void reset() {
        chasing = false;
        runUp = false;
        lastPos = null;
        reactiveStuckTicks = 0;
        reactiveAvoidTicks = 0;
        reactiveAvoidDir = 0;
        avoidStartGoalDist = Double.MAX_VALUE;
        avoidCommitTicks = 0;
        avoidHazard = false;
        bestGoalDist = Double.MAX_VALUE;
        bestGoalRef = null;
        reactiveJumpCd = 0;
        windChargeCd = 0;
        reactiveKnockTicks = 0;
        // Release the jump held by swim controls.
        if (wasSwimming) bot.setJumping(false);
        wasSwimming = false;
        waterExit.pause();
        planner.reset();
        // Also releases any movement input left from the chase.
        BotCommands.stopMoving(bot);
    }

    /** Open a closed door at the bot's feet or {@link #DOOR_PROBE} ahead toward {@code steer}. */
    private void maybeOpenDoorAhead(Vec3 botPos, Vec3 steer) {
        if (!BotSettings.openDoors) return;
        if (buttonPressCd > 0) buttonPressCd--;
        Level level = bot.level();
        // The 0.1 keeps a height that is a hair below a block top from flooring into the block
        // below.
        int fy = (int) Math.floor(botPos.y + 0.1);
        openDoorAt(level, BlockPos.containing(botPos.x, fy, botPos.z));
        double dx = steer.x - botPos.x, dz = steer.z - botPos.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        if (horiz > 0.01) {
            double ax = botPos.x + dx / horiz * DOOR_PROBE;
            double az = botPos.z + dz / horiz * DOOR_PROBE;
            openDoorAt(level, BlockPos.containing(ax, fy, az));
        }
    }

    /** Opens a closed door at {@code pos} (both halves); a door that can't be opened by hand gets a nearby button pressed instead. */
    private void openDoorAt(Level level, BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        if (!(st.getBlock() instanceof DoorBlock door)) return;
        if (!st.hasProperty(DoorBlock.OPEN) || st.getValue(DoorBlock.OPEN)) return;
        // Both halves are handled from the lower block, and an already-open lower half is left
        // alone.
        BlockPos lower = st.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
        BlockState lowerSt = level.getBlockState(lower);
        if (!(lowerSt.getBlock() instanceof DoorBlock) || !lowerSt.hasProperty(DoorBlock.OPEN)
                || lowerSt.getValue(DoorBlock.OPEN)) return;
        if (!door.type().canOpenByHand()) { pressButtonNear(level, lower); return; }
        // Flags 10 combine 2 and 8: send to clients and re-render at once, without the
        // neighbour-update bit.
        level.setBlock(lower, lowerSt.setValue(DoorBlock.OPEN, true), 10);
        BlockState upperSt = level.getBlockState(lower.above());
        if (upperSt.getBlock() instanceof DoorBlock && upperSt.hasProperty(DoorBlock.OPEN)) {
            level.setBlock(lower.above(), upperSt.setValue(DoorBlock.OPEN, true), 10);
        }
        level.playSound(null, lower, SoundEvents.WOODEN_DOOR_OPEN, SoundSource.BLOCKS, 1.0f, 1.0f);
        level.gameEvent(bot, GameEvent.BLOCK_OPEN, lower);
    }

    /** Press the button nearest the bot's eyes around the door; does nothing if one is already pressed. */
    private void pressButtonNear(Level level, BlockPos doorLower) {
        if (buttonPressCd > 0) return;
        BlockPos best = null;
        // Only buttons within 5 blocks of the eyes (25 squared) count.
        double bestSqr = 25.0;
        Vec3 eye = bot.getEyePosition();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos cand = doorLower.offset(dx, dy, dz);
                    BlockState cs = level.getBlockState(cand);
                    if (!cs.is(BlockTags.BUTTONS)) continue;
                    // Any powered button nearby aborts the search, so no second press while one is
                    // down.
                    if (cs.hasProperty(BlockStateProperties.POWERED) && cs.getValue(BlockStateProperties.POWERED)) return;
                    double sqr = eye.distanceToSqr(Vec3.atCenterOf(cand));
                    if (sqr < bestSqr) { bestSqr = sqr; best = cand; }
                }
            }
        }
        if (best == null) return;
        BlockState btn = level.getBlockState(best);
        btn.useWithoutItem(level, bot, new BlockHitResult(Vec3.atCenterOf(best), Direction.UP, best, false));
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
        // This cooldown is counted down only in maybeOpenDoorAhead.
        buttonPressCd = 20;
    }
}
