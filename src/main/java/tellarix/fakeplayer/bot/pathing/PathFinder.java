package tellarix.fakeplayer.bot.pathing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A* over {@link Moves} on feet cells, within a budget of node expansions.
 */
public final class PathFinder {
    // a cell within this of the goal (the follower's reach) ends the search
    private static final double REACH_H = 0.6;
    private static final double REACH_V = 1.25;
    // cheapest cost per block climbed or dropped (fall, bubble column), keeps the estimate low
    private static final double VERTICAL = 0.3;

    private PathFinder() {
    }

    private record Node(int x, int y, int z, double g, double f, Node parent) {
    }

    /**
     * The feet cells from the start (left out) to one within reach of {@code goal}, in order, as a
     * mutable list; null when no route is found within {@code budget} expansions.
     */
    public static List<BlockPos> findPath(Level level, BlockPos start, Vec3 goal, PathSettings settings,
                                          ServerPlayer bot, int budget) {
        int maxJump = maxJump(bot), maxFall = maxFall(bot);
        var open = new PriorityQueue<Node>(Comparator.comparingDouble(Node::f).thenComparingDouble(n -> n.f() - n.g()));
        var best = new HashMap<Long, Double>();
        var closed = new HashSet<Long>();
        var out = new MoveResult();
        open.add(new Node(start.getX(), start.getY(), start.getZ(), 0, estimate(start.getX(), start.getY(), start.getZ(), goal), null));
        try (BlockProbe probe = BlockProbe.open(level, settings)) {
            for (int expanded = 0; !open.isEmpty() && expanded < budget; ) {
                Node n = open.poll();
                // stale entries: the cell was already expanded at a lower cost
                if (!closed.add(BlockPos.asLong(n.x(), n.y(), n.z()))) {
                    continue;
                }
                expanded++;
                if (hDist(n.x(), n.z(), goal) <= REACH_H && Math.abs(n.y() - goal.y) <= REACH_V) {
                    return trace(n);
                }
                for (Moves m : Moves.values()) {
                    out.reset();
                    m.apply(probe, n.x(), n.y(), n.z(), maxJump, maxFall, out);
                    if (out.cost >= Double.POSITIVE_INFINITY) {
                        continue;
                    }
                    long key = BlockPos.asLong(out.x, out.y, out.z);
                    double g = n.g() + out.cost;
                    Double old = best.get(key);
                    if (closed.contains(key) || old != null && old <= g) {
                        continue;
                    }
                    best.put(key, g);
                    open.add(new Node(out.x, out.y, out.z, g, g + estimate(out.x, out.y, out.z, goal), n));
                }
            }
        }
        return null;
    }

    private static List<BlockPos> trace(Node end) {
        var path = new ArrayList<BlockPos>();
        for (Node n = end; n.parent() != null; n = n.parent()) {
            path.add(new BlockPos(n.x(), n.y(), n.z()));
        }
        Collections.reverse(path);
        return path;
    }

    /** Octile distance across, plus the cheapest vertical cost. */
    private static double estimate(int x, int y, int z, Vec3 goal) {
        double dx = Math.abs(x + 0.5 - goal.x), dz = Math.abs(z + 0.5 - goal.z);
        return Math.max(dx, dz) + (Math.sqrt(2) - 1) * Math.min(dx, dz) + VERTICAL * Math.abs(y - goal.y);
    }

    /** Horizontal distance from {@code p} to the cell's 1×1 footprint; 0 inside it. */
    public static double closestHDistToBlock(BlockPos cell, Vec3 p) {
        return hDist(cell.getX(), cell.getZ(), p);
    }

    private static double hDist(int x, int z, Vec3 p) {
        double dx = Math.max(0, Math.max(x - p.x, p.x - (x + 1)));
        double dz = Math.max(0, Math.max(z - p.z, p.z - (z + 1)));
        return Math.sqrt(dx * dx + dz * dz);
    }

    // Same as LocalPlanner: blocks a jump clears, and the drop the moves may take.
    private static int maxJump(ServerPlayer bot) {
        int lvl = bot.hasEffect(MobEffects.JUMP_BOOST) ? bot.getEffect(MobEffects.JUMP_BOOST).getAmplifier() + 1 : 0;
        double velocity = 0.42 + 0.1 * lvl;
        return (int) ((velocity * velocity) / 0.16);
    }

    private static int maxFall(ServerPlayer bot) {
        if (bot.gameMode.getGameModeForPlayer() == GameType.CREATIVE) return 256;
        return (int) bot.getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
    }
}
