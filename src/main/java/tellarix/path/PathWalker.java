package tellarix.path;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tellarix.bot.ai.BunnyHopController;
import tellarix.util.BotCommands;

/**
 * Walks idle bots along their assigned {@link BotPath}: point after point, then stopping,
 * starting over or turning back by the path's mode, at the path's walk style. Driven from the
 * bot's idle tick; fights and other orders come first.
 */
public final class PathWalker {

    /** Horizontal distance at which a point counts as reached. */
    private static final double REACHED = 1.2;
    /** A bunny-hopping bot only hops while farther than this from the next point. */
    private static final double HOP_DIST = 3.0;

    private static final class Walker {
        final String path;
        int idx;
        int dir = 1;

        Walker(String path, int idx) {
            this.path = path;
            this.idx = idx;
        }
    }

    /** By lower-case bot name. */
    private static final Map<String, Walker> WALKERS = new HashMap<>();

    private PathWalker() {}

    private static String key(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    /** Puts the bot on the path, heading for point {@code startIdx} first. */
    public static void assign(String bot, String path, int startIdx) {
        WALKERS.put(key(bot), new Walker(path, Math.max(0, startIdx)));
    }

    public static boolean isWalking(String bot) {
        return bot != null && WALKERS.containsKey(key(bot));
    }

    public static void clear(String bot) {
        if (bot != null) WALKERS.remove(key(bot));
    }

    /** @return true while the bot is being steered along its path this tick. */
    public static boolean tick(ServerPlayer bot, MinecraftServer server, Consumer<Vec3> chase) {
        if (WALKERS.isEmpty()) return false;
        String name = bot.getName().getString();
        Walker w = WALKERS.get(key(name));
        if (w == null) return false;
        BotPath p = PathManager.get(w.path);
        if (p == null || p.size() == 0) {
            WALKERS.remove(key(name));
            return false;
        }
        // A bot in another dimension keeps its place on the path until it is back.
        if (!bot.level().dimension().identifier().toString().equals(p.dimension)) return false;
        if (w.idx >= p.size()) w.idx = p.size() - 1;

        Vec3 goal = p.points.get(w.idx);
        if (horiz(bot.position(), goal) < REACHED && Math.abs(goal.y - bot.getY()) < 2.0) {
            if (!advance(w, p)) {
                // The end of a ONCE path: done.
                WALKERS.remove(key(name));
                BotCommands.stopMoving(server, name);
                bot.setSprinting(false);
                return false;
            }
            goal = p.points.get(w.idx);
        }
        chase.accept(goal);
        switch (p.walk) {
            case WALK -> bot.setSprinting(false);
            case SPRINT -> bot.setSprinting(true);
            case BUNNYHOP -> {
                bot.setSprinting(true);
                if (bot.onGround() && horiz(bot.position(), goal) > HOP_DIST
                        && !BunnyHopController.runsInsteadOfHopping(bot) && BunnyHopController.landingSafe(bot)) {
                    BotCommands.jumpOnce(server, name);
                }
            }
        }
        return true;
    }

    /** Moves on to the next point; false at the end of a ONCE path. */
    private static boolean advance(Walker w, BotPath p) {
        int n = p.size();
        switch (p.mode) {
            case ONCE -> {
                if (w.idx + 1 >= n) return false;
                w.idx++;
            }
            case LOOP -> w.idx = (w.idx + 1) % n;
            case PINGPONG -> {
                if (n == 1) return true;
                if (w.idx + w.dir < 0 || w.idx + w.dir >= n) w.dir = -w.dir;
                w.idx += w.dir;
            }
        }
        return true;
    }

    private static double horiz(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
