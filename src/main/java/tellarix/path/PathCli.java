/*
 * Implements the path commands: editing, inspecting and drawing named BotPath entries from
 * PathManager, and handing bots to PathWalker. Each handler first looks the path up by name and
 * reports a missing one through fail. The edits change a BotPath's points, mode or walk in place
 * and then call persist so the store is saved at once. The assign, stop and spread handlers only
 * change PathWalker's state and save nothing.
 */
package tellarix.path;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import tellarix.i18n.VexText;

/**
 * The commands behind {@code /tellarix path …}. Every change to a path is saved right away.
 */
public final class PathCli {

    /** One rendered particle per this many blocks of path segment. */
    private static final double LINE_STEP = 0.4;

    private PathCli() {}

    /**
     * Passing false to sendSuccess keeps the message from being broadcast to other operators.
     */
    private static void ok(CommandSourceStack src, String msg) {
        src.sendSuccess(() -> VexText.literal("[TellaRix] " + msg), false);
    }

    /**
     * Returns 0 so a command handler can return fail(...) directly as its failed result.
     */
    private static int fail(CommandSourceStack src, String msg) {
        src.sendFailure(VexText.literal("[TellaRix] " + msg));
        return 0;
    }

    /**
     * Saving is skipped when the source has no server, so the edit stays only in memory.
     */
    private static void persist(CommandSourceStack src) {
        if (src.getServer() != null) PathManager.save(src.getServer());
    }

    // ---------------------------------------------------------------------
    // Editing
    // ---------------------------------------------------------------------

    public static int create(CommandSourceStack src, String name) {
        if (PathManager.exists(name)) return fail(src, "A path called §e" + name + "§r already exists.");
        // The creator's dimension id is stored with the path; add compares against it later.
        String dim = src.getLevel().dimension().identifier().toString();
        BotPath p = PathManager.create(name, dim);
        // The first point is where the creator is standing.
        p.points.add(src.getPosition());
        persist(src);
        ok(src, "Created path §e" + name + "§r with its first point where you are standing. "
            + "§7Walk somewhere and run §f/tellarix path add " + name + "§7 to add the next one.");
        return 1;
    }

    public static int add(CommandSourceStack src, String name) {
        BotPath p = PathManager.get(name);
        if (p == null) return fail(src, "No path called §e" + name + "§r.");
        String dim = src.getLevel().dimension().identifier().toString();
        // Points must come from the dimension recorded at create time, otherwise the path would
        // join positions from different worlds.
        if (!dim.equals(p.dimension)) {
            return fail(src, "That path is in §e" + p.dimension + "§r — a path cannot cross dimensions.");
        }
        p.points.add(src.getPosition());
        persist(src);
        // After the add, size() is the 1-based number of the new point.
        ok(src, "Point §f" + p.size() + "§r added to §e" + name + "§r.");
        return 1;
    }

    public static int removePoint(CommandSourceStack src, String name, int index) {
        BotPath p = PathManager.get(name);
        if (p == null) return fail(src, "No path called §e" + name + "§r.");
        // Indices are 1-based, matching what info prints: a 3-point path accepts 1 to 3. An empty
        // path rejects every index, and the message then reads "points 1–0".
        if (index < 1 || index > p.size()) {
            return fail(src, "§e" + name + "§r has points 1–" + p.size() + ".");
        }
        // index - 1 is an int, so this removes by position rather than by value.
        p.points.remove(index - 1);
        persist(src);
        ok(src, "Removed point §f" + index + "§r; §e" + name + "§r now has §f" + p.size() + "§r.");
        return 1;
    }

    public static int delete(CommandSourceStack src, String name) {
        if (!PathManager.delete(name)) return fail(src, "No path called §e" + name + "§r.");
        persist(src);
        ok(src, "Deleted path §e" + name + "§r.");
        return 1;
    }

    // ---------------------------------------------------------------------
    // Inspecting
    // ---------------------------------------------------------------------

    public static int list(CommandSourceStack src) {
        List<BotPath> all = PathManager.all();
        if (all.isEmpty()) {
            ok(src, "No paths yet. §7Make one with §f/tellarix path create <name>§7.");
            // An empty store is still a successful command.
            return 1;
        }
        ok(src, "Paths:");
        for (BotPath p : all) {
            src.sendSuccess(() -> VexText.literal("  §e" + p.name + "§r §7— " + p.size()
                + " points, " + String.format("%.0f", p.length()) + " blocks, "
                + p.mode.name().toLowerCase() + ", " + p.walk.name().toLowerCase()), false);
        }
        return 1;
    }

    public static int info(CommandSourceStack src, String name) {
        BotPath p = PathManager.get(name);
        if (p == null) return fail(src, "No path called §e" + name + "§r.");
        ok(src, "§e" + p.name + "§r — §f" + p.size() + "§r points, §f"
            + String.format("%.0f", p.length()) + "§r blocks, mode §f" + p.mode.name().toLowerCase()
            + "§r, walk §f" + p.walk.name().toLowerCase() + "§r, in §f" + p.dimension);
        int i = 1;
        for (Vec3 v : p.points) {
            // The counter is copied into a final local because the message lambda cannot capture
            // the changing i.
            final int n = i++;
            src.sendSuccess(() -> VexText.literal(String.format("  §7%d.§r %.1f %.1f %.1f", n, v.x, v.y, v.z)), false);
        }
        return 1;
    }

    public static int mode(CommandSourceStack src, String name, String modeRaw) {
        BotPath p = PathManager.get(name);
        if (p == null) return fail(src, "No path called §e" + name + "§r.");
        BotPath.Mode m;
        try {
            // Upper-casing with Locale.ROOT maps "loop" to LOOP whatever the server locale is. An
            // unknown name throws IllegalArgumentException, which becomes the usage message below.
            m = BotPath.Mode.valueOf(modeRaw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fail(src, "Mode is §eonce§r, §eloop§r or §epingpong§r.");
        }
        p.mode = m;
        persist(src);
        ok(src, "§e" + name + "§r is now §f" + m.name().toLowerCase() + "§r.");
        return 1;
    }

    public static int walk(CommandSourceStack src, String name, String walkRaw) {
        BotPath p = PathManager.get(name);
        if (p == null) return fail(src, "No path called §e" + name + "§r.");
        BotPath.Walk w;
        try {
            w = BotPath.Walk.valueOf(walkRaw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fail(src, "Walk type is §ewalk§r, §esprint§r or §ebunnyhop§r.");
        }
        p.walk = w;
        persist(src);
        ok(src, "Bots on §e" + name + "§r now §f" + w.name().toLowerCase() + "§r.");
        return 1;
    }

    /**
     * Draws the path in the world with particles: a small cloud at every point and a
     * dotted line along every segment, closing the loop for looping paths.
     */
    public static int show(CommandSourceStack src, String name) {
        BotPath p = PathManager.get(name);
        if (p == null) return fail(src, "No path called §e" + name + "§r.");
        // Particles can only be sent through a ServerLevel, which the pattern also binds as lvl.
        if (!(src.getLevel() instanceof ServerLevel lvl)) return fail(src, "Not in a world.");
        if (p.size() == 0) return fail(src, "§e" + name + "§r has no points yet.");

        for (Vec3 v : p.points) {
            // Six particles are spread a little around each point, raised 0.4 above it.
            lvl.sendParticles(ParticleTypes.HAPPY_VILLAGER, v.x, v.y + 0.4, v.z, 6, 0.15, 0.25, 0.15, 0);
        }
        // A LOOP with more than two points gets one extra segment that closes back to the start.
        // Four points give 4 segments, the last going from index 3 to (3+1)%4 = 0. Two points
        // still give 1 segment, because a closing segment would only retrace the same line. A
        // single point gives 0 segments.
        int segments = (p.mode == BotPath.Mode.LOOP && p.size() > 2) ? p.size() : p.size() - 1;
        for (int i = 0; i < segments; i++) {
            Vec3 a = p.points.get(i);
            Vec3 b = p.points.get((i + 1) % p.size());
            double len = a.distanceTo(b);
            // Dots are placed every 0.4 blocks from a, and b itself is never drawn: a 1-block
            // segment gets dots at 0, 0.4 and 0.8. When two points coincide len is 0, so the body
            // never runs and the zero vector is never normalized.
            for (double d = 0; d < len; d += LINE_STEP) {
                Vec3 at = a.add(b.subtract(a).normalize().scale(d));
                lvl.sendParticles(ParticleTypes.WAX_OFF, at.x, at.y + 0.3, at.z, 1, 0, 0, 0, 0);
            }
        }
        ok(src, "Showing §e" + name + "§r — §f" + p.size() + "§r points"
            + (p.mode == BotPath.Mode.LOOP ? " §7(closed loop)" : ""));
        return 1;
    }

    // ---------------------------------------------------------------------
    // Bots on paths
    // ---------------------------------------------------------------------

    public static void assign(CommandSourceStack src, String pathName, String botName) {
        if (!PathManager.exists(pathName)) { fail(src, "No path called §e" + pathName + "§r."); return; }
        // The bot always starts at the first point, index 0.
        PathWalker.assign(botName, pathName, 0);
        ok(src, "§f" + botName + "§r is now walking §e" + pathName + "§r.");
    }

    public static void stop(CommandSourceStack src, String botName) {
        // A bot that was not walking still gets a success message, not a failure.
        if (!PathWalker.isWalking(botName)) { ok(src, "§f" + botName + "§r was not on a path."); return; }
        PathWalker.clear(botName);
        ok(src, "§f" + botName + "§r stopped walking its path.");
    }

    /**
     * Puts the bot on the path at a starting point chosen from its ordinal among
     * {@code total} bots, so that the bots are spread evenly along the path.
     */
    public static void spread(CommandSourceStack src, String pathName, String botName, int ordinal, int total) {
        BotPath p = PathManager.get(pathName);
        if (p == null) { fail(src, "No path called §e" + pathName + "§r."); return; }
        if (p.size() == 0) { fail(src, "§e" + pathName + "§r has no points."); return; }
        // Places the bots at even fractions of the point count, rounded. With 5 points and 3 bots,
        // ordinals 0, 1 and 2 give 0, round(1.67)=2 and round(3.33)=3. The modulo wraps a rounded
        // value of size back to 0. A total of 1 or less uses point 0, which avoids dividing by
        // zero.
        int start = (total <= 1) ? 0 : (int) Math.round((double) ordinal * p.size() / total) % p.size();
        PathWalker.assign(botName, pathName, start);
        // The 0-based start is shown as a 1-based point number, as info numbers them.
        ok(src, "§f" + botName + "§r joined §e" + pathName + "§r at point §f" + (start + 1) + "§r.");
    }
}
