package tellarix.bot.ai;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.fakeplayer.bot.pathing.BlockProbe;
import tellarix.fakeplayer.bot.pathing.MoveResult;
import tellarix.fakeplayer.bot.pathing.Moves;
import tellarix.fakeplayer.bot.pathing.PathFinder;
import tellarix.fakeplayer.bot.pathing.PathSettings;

/**
 * Hybrid navigator with A* fallback.
 *
 * Order of preference: a clear direct lane, VexNav waypoints, a cached A* path,
 * and finally a sticky "meta path" beam search (fast local navigation).
 *
 * Returns next waypoint to steer toward locally.
 */
public final class LocalPlanner {
    // ----- Tunables -----
    private static final int WINDOW_LEN = 8; // waypoints kept in sticky window
    private static final int BEAM_WIDTH = 3; // candidates kept per depth level

    private static final double REPLAN_GOAL_MOVE = 2.0; // blocks
    private static final double REPLAN_DISPLACE = 3.0; // blocks from planAnchor
    private static final int NO_PROGRESS_REPLAN = 12; // ticks without gaining on waypoint

    private static final double REACH_HORIZ = 0.6;
    private static final double REACH_VERT = 1.25;

    private static final double W_PROGRESS = 3.0;
    private static final double W_MOVE = 1.0;
    private static final double W_TURN = 0.8;
    private static final double W_VERT = 0.6;
    private static final double W_OPEN = 0.25;
    // weight of the per-cell terrain difficulty that the move cost doesn't see
    private static final double W_DIFFICULTY = 1.2;

    private final ServerPlayer bot;
    private final PathSettings settings = new PathSettings();
    private final MoveResult scratch = new MoveResult();
    private final Moves[] moves = Moves.values();

    private final ArrayDeque<BlockPos> window = new ArrayDeque<>();
    private Vec3 lastGoal = null;
    // bot cell the waypoints were planned from; the window is only valid within a few
    // blocks of it. without this, winding uphill goes stale — the waypoints fall behind
    // the bot and it tracks the nearest one as "ahead" forever, spinning in a circle
    private BlockPos planAnchor = null;

    private int noProgressTicks = 0;
    private double lastFrontDist = Double.MAX_VALUE;
    // searches server-wide, counted per tick and folded into an eased rate so this
    // works with any bot count without remembering each one. the interval climbs as this climbs
    private static final int ASTAR_BUDGET     = 1500;
    private static final int ASTAR_MIN_INTERVAL = 8;
    private static final double ASTAR_PER_TICK = 8.0;   // one server tick's allowance of searches

    private static long searchTick = Long.MIN_VALUE;
    private static int  searchesThisTick;
    // eased rather than jumping: count in last tick, a count of zero included
    private static double searchRate;

    // multiplier for the A* interval: 1x when searches are rare, up to 40x under load
    private static int searchStretch(long gameTime) {
        // This state is static, so every planner on the server shares one rate. The first call of
        // a new game tick folds the previous tick's count into the rate before counting itself.
        if (gameTime != searchTick) {
            // The gap is the number of ticks since the last search, clamped to 1..40. The very
            // first call treats it as 1, so nothing decays.
            long gap = searchTick == Long.MIN_VALUE ? 1L : Math.max(1L, Math.min(40L, gameTime - searchTick));
            searchRate += (searchesThisTick - searchRate) * 0.10;   // fold the live tick into the ease
            // ticks without any search still decay the rate
            for (long i = 1; i < gap; i++) searchRate *= 0.90;
            searchTick = gameTime;
            searchesThisTick = 0;
        }
        searchesThisTick++;
        // The rate is divided by 8 per tick and clamped to 1..40. A rate of 80 gives 10, which
        // makes the A* interval 80 ticks plus jitter.
        return (int) Math.max(1.0, Math.min(40.0, searchRate / ASTAR_PER_TICK));
    }

    // A* fallback state
    private final PathSettings aStarSettings = new PathSettings();
    private List<BlockPos> path = new ArrayList<>();
    private int pathIndex = 0;
    private Vec3 pathGoal = null;

    private int aStarCooldown = 0;
    private static final double ASTAR_MAX_DIST = 40.0;
    private static final double ASTAR_GOAL_MOVE = 3.0;
    private static final double REACH_H_PATH = 0.9;

    // Vex nav: a real route to goals behind doors/passages. the waypoint is returned
    // only while the bot is actually moving on it; standing still ~1s hands off to
    // the beam/A* fallback
    private static final int NAV_STILL_TICKS = 20;
    // after a hand-off, don't go straight back to VexNav: this gives the fallback
    // room to actually move the bot somewhere useful first
    private static final int NAV_BACKOFF_TICKS = 40;
    private Vec3 navLastPos;
    private int navStill;
    private int navBackoff;
    private boolean onField;     // last tick's goal came from vex nav, not the walk path
    private boolean preferNav;   // use vex nav outside combat even when it's not enabled in the settings

    /** last move came from vex nav */
    public boolean onField() { return onField; }

    /** lets non-combat goals use vex nav regardless of the bot's settings */
    public void preferNav(boolean on) { this.preferNav = on; }

    private int directCooldown = 0;
    private boolean directOk = false;

    /**
     * Only the beam's settings drop cobweb from the avoided blocks; aStarSettings keeps its own
     * list.
     */
    public LocalPlanner(ServerPlayer bot) {
        this.bot = bot;
        // the beam may step into cobwebs; blockDifficulty still ranks them as the worst cell
        settings.removeAvoidedBlock(Blocks.COBWEB);
    }

    /** World-space steering target for this tick, or null if no plan could be built. */
    public Vec3 tick(Vec3 goal, boolean combat) {
        navWhy = "off";
        Vec3 steer = plan(goal, combat);
        if (tellarix.BotSettings.gameLogs == tellarix.BotSettings.GameLogs.DETAILED) {
            // Read from state after plan. "beam" also covers a tick that returned null.
            String via = onField ? "vexnav"
                    : directOk ? "lane"
                    : !path.isEmpty() ? "astar" : "beam";
            // Logged when the source changes, and otherwise every 20 ticks of the bot.
            if (!via.equals(lastVia) || bot.tickCount % 20 == 0) {
                tellarix.util.VexLog.detail(tellarix.TellaRix.LOGGER, "[Nav] {} at {} -> {} via {} ({}){} (goal {})",
                        bot.getScoreboardName(), bot.position().toString(),
                        steer == null ? "none" : steer.toString(), via,
                        onField ? "" : navWhy, bot.isShiftKeyDown() ? " crouched" : "",
                        goal.toString());
            }
            lastVia = via;
        }
        return steer;
    }

    private String navWhy = "off";
    private String lastVia = "";

    private Vec3 plan(Vec3 goal, boolean combat) {
        // Cleared on every call; set again only when a Vex nav waypoint is returned.
        onField = false;
        Level level = bot.level();
        BlockPos botCell = bot.blockPosition();
        // Cooldowns count calls to plan, one per tick.
        if (aStarCooldown > 0) aStarCooldown--;
        if (directCooldown > 0) directCooldown--;

        double distToGoal = bot.position().distanceTo(goal);

        // cheapest first: if nothing solid actually stands between us and the goal,
        // just walk there. the lane check is cached for a few ticks
        if (directCooldown == 0) {
            directOk = directLaneClear(level, botCell, goal, distToGoal);
            // The cooldown is reset to 3 and decremented at the top of plan, so the lane is tested
            // on every third call and the cached answer is used in between.
            directCooldown = 3;
        }
        if (directOk) {
            // A clear lane drops any A* path, so losing the lane later starts a fresh search
            // instead of resuming an old path.
            path.clear();
            navWhy = "lane clear";
            return goal;
        }

        // Vex nav. while its hand-off is backing off, the fallback below
        // moves the bot instead
        if (navBackoff > 0) {
            navBackoff--;
            navWhy = "backoff";
        } else if (distToGoal > (combat ? 4.5 : 2.0) && distToGoal <= 74.0
                && ((preferNav && !combat) || EffectiveSettings.of(bot.getScoreboardName()).vexNav())) {
            Vec3 wp = tellarix.nav.VexNav.waypoint(bot, goal);
            if (wp == null) navWhy = "no field/route here";
            if (wp != null) {
                // count ticks spent standing still on the route; too many hand off to the fallback
                if (navLastPos == null || bot.position().distanceToSqr(navLastPos) > 0.09) {
                    navLastPos = bot.position();
                    navStill = 0;
                } else if (++navStill > NAV_STILL_TICKS) {
                    navBackoff = NAV_BACKOFF_TICKS;
                    navStill = 0;
                    navWhy = "stood still on the route";
                }
                // On the tick a hand-off starts this is false, so that same tick already falls
                // through to the fallback.
                if (navBackoff == 0) {
                    path.clear();
                    onField = true;
                    return wp;
                }
            }
        }

        if (!path.isEmpty()) {
            advancePath();
            // The path is dropped when it is used up, the goal has moved over 3 blocks, the bot is
            // off it, or 12 ticks pass without progress.
            boolean stale = pathIndex >= path.size()
                    || (pathGoal != null && goal.distanceToSqr(pathGoal) > ASTAR_GOAL_MOVE * ASTAR_GOAL_MOVE)
                    || offPath() || noProgressTicks > NO_PROGRESS_REPLAN;
            if (!stale) {
                BlockPos wp = path.get(pathIndex);
                trackProgress(wp);
                return new Vec3(wp.getX() + 0.5, wp.getY(), wp.getZ() + 0.5);
            }
            path.clear();
        }

        // A* fallback within its range
        if (aStarCooldown == 0 && distToGoal > 4.5 && distToGoal <= ASTAR_MAX_DIST) {
            // The cooldown is set whether or not the search finds anything, so a failing search
            // isn't retried every tick. The low two id bits add 0..3 ticks, so bots that start
            // together drift off the same search tick.
            aStarCooldown = ASTAR_MIN_INTERVAL * searchStretch(level.getGameTime()) + (bot.getId() & 3);
            List<BlockPos> found = PathFinder.findPath(level, botCell, goal, aStarSettings, bot, ASTAR_BUDGET);
            if (found != null && !found.isEmpty()) {
                this.path = found;
                this.pathIndex = 0;
                this.pathGoal = goal;
                noProgressTicks = 0;
                lastFrontDist = Double.MAX_VALUE;
                advancePath();
                // advancePath can already pass every waypoint of a short path. The path is then
                // dropped and the beam takes over this tick.
                if (pathIndex < path.size()) {
                    BlockPos wp = path.get(pathIndex);
                    trackProgress(wp);
                    return new Vec3(wp.getX() + 0.5, wp.getY(), wp.getZ() + 0.5);
                }
                path.clear(); // stale
            }
        }

        // Meta-path mode
        boolean replan = window.isEmpty()
                || lastGoal == null || goal.distanceToSqr(lastGoal) > REPLAN_GOAL_MOVE * REPLAN_GOAL_MOVE
                || (planAnchor != null && bot.position().distanceToSqr(Vec3.atCenterOf(planAnchor)) > REPLAN_DISPLACE * REPLAN_DISPLACE)
                || noProgressTicks > NO_PROGRESS_REPLAN;

        try (BlockProbe probe = BlockProbe.open(level, settings)) {
            if (replan) rebuild(probe, botCell, goal);
            else slide(probe, botCell, goal);
        }
        lastGoal = goal;

        // The window is empty when the beam found no move at all.
        if (window.isEmpty()) return null;
        BlockPos front = window.peekFirst();

        // stall detector: dist-to-front not shrinking (by a real margin) for too long ⇒ replan
        double frontDist = bot.position().distanceTo(Vec3.atCenterOf(front));
        // Progress needs a gain of more than 0.02 blocks, so jittering in place still counts
        // toward a stall.
        if (frontDist < lastFrontDist - 0.02) {
            lastFrontDist = frontDist;
            noProgressTicks = 0;
        } else {
            noProgressTicks++;
        }

        return new Vec3(front.getX() + 0.5, front.getY(), front.getZ() + 0.5);
    }

    private void advancePath() {
        while (pathIndex < path.size()) {
            BlockPos wp = path.get(pathIndex);
            // This reach is looser than the beam's 0.6, so A* waypoints are passed from up to 0.9
            // blocks away.
            double h = PathFinder.closestHDistToBlock(wp, bot.position());
            double v = Math.abs(bot.getY() - wp.getY());
            if (h <= REACH_H_PATH && v <= REACH_VERT) {
                pathIndex++;
                lastFrontDist = Double.MAX_VALUE;
                noProgressTicks = 0;
            } else {
                break;
            }
        }
    }

    private boolean offPath() {
        if (pathIndex >= path.size()) return true;
        BlockPos wp = path.get(pathIndex);
        double h = PathFinder.closestHDistToBlock(wp, bot.position());
        double v = Math.abs(bot.getY() - wp.getY());
        // Running past the end counts as off the path too.
        return h > 8.0 || v > 4.0;
    }

    private void trackProgress(BlockPos wp) {
        double d = bot.position().distanceTo(Vec3.atCenterOf(wp));
        if (d < lastFrontDist - 0.02) { lastFrontDist = d; noProgressTicks = 0; }
        else noProgressTicks++;
    }

    /**
     * A player-width corridor walk from us to the goal on walkable floor,
     * against the live world. If the ground in between can't be walked or a
     * hazard is in the way, defer to the nav/A* path.
     */
    private boolean directLaneClear(Level level, BlockPos botCell, Vec3 goal, double dist) {
        // too far, or too much height difference: hand off to planning
        if (dist > 24.0 || Math.abs(goal.y - bot.getY()) > 2.5) return false;
        double dx = goal.x - bot.getX(), dz = goal.z - bot.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        if (horiz < 1.5) return true;                       // already on it
        // Unit step: sample i lies i blocks along the line, up to 24 samples.
        double stepX = dx / horiz, stepZ = dz / horiz;
        final double HALF = 0.35;                           // body half-width
        int y = botCell.getY();
        int steps = (int) Math.min(horiz, 24.0);
        // hazards right at the goal are tolerated (see nearGoal)
        net.minecraft.core.BlockPos goalCell = net.minecraft.core.BlockPos.containing(goal);

        try (BlockProbe probe = BlockProbe.open(level, settings)) {
            for (int i = 1; i <= steps; i++) {
                int cx = Mth.floor(bot.getX() + stepX * i);
                int cz = Mth.floor(bot.getZ() + stepZ * i);
                // follow the ground up or down by at most one block per step
                if (!probe.isWalkable(cx, y, cz)) {
                    // Feet level is tried first, then one block up, then one down. The y it
                    // settles on carries over to the next step.
                    if (probe.isWalkable(cx, y + 1, cz)) y++;
                    else if (probe.isWalkable(cx, y - 1, cz)) y--;
                    else return false;
                }
                // floors taller than a full block (fences, walls) can't be walked over
                net.minecraft.core.BlockPos floor = new net.minecraft.core.BlockPos(cx, y - 1, cz);
                if (level.getBlockState(floor).getCollisionShape(level, floor).max(net.minecraft.core.Direction.Axis.Y) > 1.0) return false;
                // the whole body, at half-block resolution along the way
                for (double t = 0.5; t >= 0.0; t -= 0.5) {
                    // The body is sampled at i − 0.5 and at i. With a half-width of 0.35, each
                    // axis spans one or two cells.
                    double bx = bot.getX() + stepX * (i - t), bz = bot.getZ() + stepZ * (i - t);
                    for (int sx = Mth.floor(bx - HALF); sx <= Mth.floor(bx + HALF); sx++)
                        for (int sz = Mth.floor(bz - HALF); sz <= Mth.floor(bz + HALF); sz++) {
                            net.minecraft.world.level.block.state.BlockState floorSt = probe.state(sx, y - 1, sz);
                            net.minecraft.world.level.block.state.BlockState feetSt  = probe.state(sx, y, sz);
                            net.minecraft.world.level.block.state.BlockState headSt  = probe.state(sx, y + 1, sz);
                            // lava anywhere on the body or floor always blocks the lane
                            if (feetSt.is(Blocks.LAVA) || headSt.is(Blocks.LAVA) || floorSt.is(Blocks.LAVA)) return false;
                            if (feetSt.is(Blocks.COBWEB) || headSt.is(Blocks.COBWEB)
                                    || bodyHazard(feetSt) || bodyHazard(headSt)
                                    || floorSt.is(Blocks.POWDER_SNOW) || floorSt.is(Blocks.MAGMA_BLOCK)) {
                                // other hazards only block the lane away from the goal
                                if (!nearGoal(sx, y, sz, goalCell)) return false;
                            }
                        }
                }
            }
        }
        return true;
    }

    /** body-height blocks that slow, trap or burn the bot when walked through */
    private static boolean bodyHazard(net.minecraft.world.level.block.state.BlockState s) {
        return s.is(Blocks.POWDER_SNOW) || s.is(Blocks.SWEET_BERRY_BUSH)
                || s.is(Blocks.FIRE) || s.is(Blocks.SOUL_FIRE)
                || s.is(Blocks.CAMPFIRE) || s.is(Blocks.SOUL_CAMPFIRE);
    }

    /** within one block of the goal cell horizontally and two vertically */
    private static boolean nearGoal(int x, int y, int z, net.minecraft.core.BlockPos goalCell) {
        return Math.abs(x - goalCell.getX()) <= 1
                && Math.abs(z - goalCell.getZ()) <= 1
                && Math.abs(y - goalCell.getY()) <= 2;
    }

    /**
     * Replans the whole window from the bot's cell with an 8-deep beam.
     */
    private void rebuild(BlockProbe probe, BlockPos anchor, Vec3 goal) {
        window.clear();
        planAnchor = anchor;
        noProgressTicks = 0;
        lastFrontDist = Double.MAX_VALUE;
        window.addAll(beam(probe, anchor, goal, WINDOW_LEN));
        // The stall counters were already reset above, so popping here leaves them as they are.
        prunePassed();
    }

    /**
     * Keeps the window and extends it from its tail, one greedy beam step at a time.
     */
    private void slide(BlockProbe probe, BlockPos botCell, Vec3 goal) {
        // pop any waypoint we've reached to re-prime the stall detector for the new front
        boolean popped = false;
        while (!window.isEmpty() && reached(window.peekFirst())) {
            window.pollFirst();
            popped = true;
        }
        if (popped) {
            lastFrontDist = Double.MAX_VALUE;
            noProgressTicks = 0;
        }

        // refill the window one waypoint at a time past the current tail
        while (window.size() < WINDOW_LEN) {
            BlockPos from = window.isEmpty() ? botCell : window.peekLast();
            List<BlockPos> next = beam(probe, from, goal, 1);
            if (next.isEmpty()) break;
            BlockPos b = next.get(0);
            // Refilling stops if the beam returns the bot's own cell or a cell already in the
            // window, so the window can end up shorter than 8.
            if (b.equals(botCell) || window.contains(b)) break;
            window.addLast(b);
        }

        // planAnchor is only filled in here when missing. Otherwise it moves only on rebuild,
        // which is the point REPLAN_DISPLACE measures drift from.
        if (planAnchor == null) planAnchor = botCell;
    }

    private void prunePassed() {
        while (!window.isEmpty() && reached(window.peekFirst())) window.pollFirst();
    }

    private boolean reached(BlockPos cell) {
        double h = PathFinder.closestHDistToBlock(cell, bot.position());
        double v = Math.abs(bot.getY() - cell.getY());
        return h <= REACH_HORIZ && v <= REACH_VERT;
    }

    // ----- Mini-BCC beam search -----

    private static final class Cand {
        /**
         * A partial beam route: its cells from the start, the direction of its last step, and its
         * summed score.
         */
        final List<BlockPos> cells;
        final double[] headDir;
        final double score;
        Cand(List<BlockPos> cells, double[] headDir, double score) {
            this.cells = cells; this.headDir = headDir; this.score = score;
        }
    }

    private List<BlockPos> beam(BlockProbe probe, BlockPos start, Vec3 goal, int count) {
        int maxJump = maxJump();
        int maxFall = maxFall();

        List<Cand> beam = new ArrayList<>();
        // Seeds the turn penalty with the bot's current heading, so the first step favours
        // carrying straight on.
        beam.add(new Cand(new ArrayList<>(), botHeading(), 0.0));

        List<BlockPos> best = new ArrayList<>();
        for (int depth = 0; depth < count; depth++) {
            List<Cand> next = new ArrayList<>();
            for (Cand p : beam) {
                BlockPos frontier = p.cells.isEmpty() ? start : p.cells.get(p.cells.size() - 1);
                int fx = frontier.getX(), fy = frontier.getY(), fz = frontier.getZ();
                for (Moves m : moves) {
                    // scratch is one shared buffer, so each result is read before the next move
                    // overwrites it.
                    scratch.reset();
                    m.apply(probe, fx, fy, fz, maxJump, maxFall, scratch);
                    // An infinite cost means the move can't be made from this cell.
                    if (scratch.cost >= Double.POSITIVE_INFINITY) continue;
                    BlockPos cand = new BlockPos(scratch.x, scratch.y, scratch.z);
                    // Cells already in this candidate or in the window are skipped, so a route
                    // never crosses itself or the sticky window.
                    if (cand.equals(frontier) || p.cells.contains(cand) || window.contains(cand)) continue;
                    double[] stepDir = dir(frontier, cand);
                    double sc = p.score + score(probe, frontier, cand, scratch.cost, p.headDir, stepDir, goal);
                    List<BlockPos> cells = new ArrayList<>(p.cells);
                    cells.add(cand);
                    next.add(new Cand(cells, stepDir, sc));
                }
            }
            if (next.isEmpty()) break;
            next.sort(Comparator.comparingDouble((Cand c) -> c.score).reversed());
            // Only the three highest summed scores survive each depth. best is the leader after
            // the last depth that produced any candidate, so fewer than count cells can come back,
            // and none if the first depth has no moves.
            beam = new ArrayList<>(next.subList(0, Math.min(BEAM_WIDTH, next.size())));
            best = beam.get(0).cells;
        }
        return best;
    }

    private double score(BlockProbe probe, BlockPos from, BlockPos to,
                         double moveCost, double[] prevDir, double[] stepDir, Vec3 goal) {
        // The vertical gap counts half as much as horizontal distance.
        double pFrom = PathFinder.closestHDistToBlock(from, goal) + Math.abs(from.getY() - goal.y) * 0.5;
        double pTo = PathFinder.closestHDistToBlock(to, goal) + Math.abs(to.getY() - goal.y) * 0.5;
        double progress = pFrom - pTo;  // positive = closer to goal
        // 0 when going straight on, 1 at a right angle, 2 for a reversal. A purely vertical step
        // has a zero direction, so it always counts as 1.
        double turn = 1.0 - (prevDir[0] * stepDir[0] + prevDir[1] * stepDir[1]);
        double vert = Math.abs(to.getY() - from.getY());
        double open = wallProximity(probe, to);  // 0..4, higher = near walls
        double diff = blockDifficulty(probe, to) - 1; // 0 clear, up to 9
        // Higher is better. A straight, level step from 5 to 4 blocks out on clear open ground
        // with move cost 1 scores 3.0 − 1.0 = 2.0. A cobweb cell alone subtracts 9 × 1.2 = 10.8.
        return W_PROGRESS * progress - W_MOVE * moveCost - W_TURN * turn - W_VERT * vert - W_OPEN * open
                - W_DIFFICULTY * diff;
    }

    /** Worst terrain difficulty the body meets at this cell: 1 clear .. 10 worst.
     *  Covers the feet and head blocks as well as the floor. */
    private int blockDifficulty(BlockProbe probe, BlockPos cell) {
        int x = cell.getX(), y = cell.getY(), z = cell.getZ();
        int d = bodyDifficulty(probe.state(x, y, z));
        d = Math.max(d, bodyDifficulty(probe.state(x, y + 1, z)));
        // Takes the worst of feet, head and floor, so a cobweb cell scores 10 whatever the floor
        // is.
        d = Math.max(d, floorDifficulty(probe.state(x, y - 1, z)));
        return d;
    }

    // difficulty of blocks the body moves through
    private static int bodyDifficulty(net.minecraft.world.level.block.state.BlockState s) {
        if (s.is(Blocks.COBWEB)) return 10;
        if (s.is(Blocks.POWDER_SNOW)) return 9;
        if (s.is(Blocks.SWEET_BERRY_BUSH)) return 8;
        if (s.is(Blocks.WATER)) return 6;
        if (s.is(Blocks.BAMBOO) || s.is(Blocks.BAMBOO_SAPLING) || s.is(Blocks.SUGAR_CANE)) return 4;
        if (s.is(Blocks.SCAFFOLDING)) return 3;
        if (s.is(Blocks.SNOW)) return 2;
        return 1;
    }

    // difficulty of the block stood on
    private static int floorDifficulty(net.minecraft.world.level.block.state.BlockState s) {
        if (s.is(Blocks.HONEY_BLOCK)) return 7;
        if (s.is(Blocks.SOUL_SAND)) return 6;
        if (s.is(Blocks.SLIME_BLOCK)) return 5;
        if (s.is(Blocks.MUD) || s.is(Blocks.MUDDY_MANGROVE_ROOTS)) return 5;
        if (s.is(Blocks.ICE) || s.is(Blocks.PACKED_ICE) || s.is(Blocks.BLUE_ICE) || s.is(Blocks.FROSTED_ICE)) return 4;
        if (s.is(Blocks.SOUL_SOIL)) return 2;
        return 1;
    }

    private double wallProximity(BlockProbe probe, BlockPos cell) {
        int solid = 0;
        int x = cell.getX(), y = cell.getY(), z = cell.getZ();
        // Result is 0..4. A side counts if it is solid at feet or head height.
        for (int s = 0; s < 4; s++) {
            int nx = x + SIDE_X[s], nz = z + SIDE_Z[s];
            if (probe.isSolid(nx, y, nz) || probe.isSolid(nx, y + 1, nz)) solid++;
        }
        return solid;
    }

    private static final int[] SIDE_X = {0, 0, 1, -1};
    private static final int[] SIDE_Z = {-1, 1, 0, 0};

    private static double[] dir(BlockPos from, BlockPos to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // A step in the same column (straight up or down) has no heading.
        if (len < 1e-6) return new double[]{0, 0};
        return new double[]{dx / len, dz / len};
    }

    private double[] botHeading() {
        Vec3 v = bot.getDeltaMovement();
        double len = Math.sqrt(v.x * v.x + v.z * v.z);
        // Horizontal speed above 0.05 blocks/tick decides the heading. Otherwise yaw is used,
        // where yaw 0 faces +Z and yaw 90 gives (−1, 0).
        if (len > 0.05) return new double[]{v.x / len, v.z / len};
        double yaw = Math.toRadians(bot.getYRot());
        return new double[]{-Math.sin(yaw), Math.cos(yaw)};
    }

    private int maxJump() {
        int lvl = bot.hasEffect(MobEffects.JUMP_BOOST) ? bot.getEffect(MobEffects.JUMP_BOOST).getAmplifier() + 1 : 0;
        double velocity = 0.42 + 0.1 * lvl;
        // Jump apex as v²/(2·0.08). Without Jump Boost, 0.42²/0.16 ≈ 1.10, so 1 block. At level 2,
        // 0.62²/0.16 ≈ 2.40, so 2 blocks.
        return (int) ((velocity * velocity) / 0.16);
    }

    private int maxFall() {
        if (bot.gameMode.getGameModeForPlayer() == net.minecraft.world.level.GameType.CREATIVE) return 256;
        // Truncated to whole blocks; this is the drop height the moves may take.
        return (int) bot.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.SAFE_FALL_DISTANCE);
    }

    /**
     * True while either an A* path or a beam window is held.
     */
    public boolean hasWindow() {
        return !path.isEmpty() || !window.isEmpty();
    }

    /**
     * Clears plans and cooldowns, so the next tick re-tests the lane and may search at once. The
     * stall counters and Vex nav still/backoff state are kept.
     */
    public void invalidate() {
        window.clear(); path.clear(); pathIndex = 0; pathGoal = null;
        lastGoal = null; planAnchor = null; aStarCooldown = 0;
        directCooldown = 0; directOk = false;
    }

    /**
     * Also clears the stall detector.
     */
    public void reset() {
        invalidate();
        noProgressTicks = 0;
        lastFrontDist = Double.MAX_VALUE;
    }
}
