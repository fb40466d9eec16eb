/*
 * Tests that build a path by teleporting an op and adding his spot, then watch a spawned bot walk
 * it. Commands go through TestServer.lines as chat-style text, and the output is checked as one
 * string. The visits helper ticks the server and records which of the three POINTS the bot
 * reaches, in order. The first test starts a second server on the same run folder to show that the
 * path and its settings were saved, then deletes the path. The second test checks the once and
 * pingpong modes on the same path.
 */
package tellarix.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.StandInServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.TestServer;

/** Job 19: paths made where an op walks, and bots that walk them. */
class PathTest {
    /**
     * A fresh folder for each test; a server started again on it in the same test reads back what
     * the first one saved.
     */
    @TempDir Path run;

    /**
     * The three points the path keeps once point 4 at (5, 64, 5) is removed, numbered 1 to 3 by
     * visits. They are 10 blocks apart, so the bot can be near only one at a time.
     */
    private static final List<Vec3> POINTS = List.of(new Vec3(0.5, 64, 0.5), new Vec3(10.5, 64, 0.5), new Vec3(10.5, 64, 10.5));

    /** Ticks and returns the points (1-based) the bot comes within a block of, in order, repeats dropped. */
    private static List<Integer> visits(StandInServer s, String bot, int ticks) {
        // The bot is looked up once, and that player object is read after every tick.
        ServerPlayer b = s.server().getPlayerList().getPlayerByName(bot);
        List<Integer> seen = new ArrayList<>();
        for (int t = 0; t < ticks; t++) {
            s.tick(1);
            for (int i = 0; i < POINTS.size(); i++) {
                Vec3 d = b.position().subtract(POINTS.get(i));
                // Only horizontal distance counts, so y is ignored. A bot at (10.0, 64, 1.2) is
                // hypot(-0.5, 0.7) ≈ 0.86 from point 2, which counts. A repeat of the last
                // recorded point is dropped, so lingering on 2 gives one 2, but 2, 3, 2 keeps both
                // 2s. The Integer from the list is unboxed before the != comparison.
                if (Math.hypot(d.x, d.z) < 1.3 && (seen.isEmpty() || seen.get(seen.size() - 1) != i + 1)) seen.add(i + 1);
            }
        }
        return seen;
    }

    /**
     * Three adds and the removal of point 4 leave the three points the tests expect. The bot is
     * spawned on point 1, and 40 ticks let it settle. Callers ignore the returned output.
     */
    private static String madePath(StandInServer s, String bot) {
        return TestServer.lines(s, "join Bob", "/op Bob", "as Bob /tellarix path create p1",
            "/tp Bob 10.5 64 0.5", "as Bob /tellarix path add p1", "/tp Bob 10.5 64 10.5", "as Bob /tellarix path add p1",
            "/tp Bob 5 64 5", "as Bob /tellarix path add p1", "as Bob /tellarix path remove p1 4",
            "as Bob /tellarix spawn " + bot + " 0.5 64 0.5", "tick 40");
    }

    @Test
    void pathsAreMadeWalkedAndKept() throws Exception {
        StandInServer s = TestServer.start(run);
        madePath(s, "Zed");
        String out = TestServer.lines(s, "as Bob /tellarix path info p1", "as Bob /tellarix path mode p1 loop",
            "as Bob /tellarix path walk p1 sprint", "as Bob /tellarix path show p1", "as Bob /tellarix path assign p1 Zed");
        // The output holds all five commands at once, so this checks the point count, the listing
        // of point 3 and the loop mark together.
        assertTrue(out.contains("§f3§r points") && out.contains("  §73.§r 10.5 64.0 10.5") && out.contains("(closed loop)"), out);
        // 300 ticks is long enough for five visits, and seeing 1 come after 3 shows the loop wraps
        // round.
        assertEquals(List.of(1, 2, 3, 1, 2), visits(s, "Zed", 300).subList(0, 5), "a loop goes round in order");
        ServerPlayer zed = s.server().getPlayerList().getPlayerByName("Zed");
        assertTrue(zed.isSprinting());

        // The 20 ticks let the bot come to rest before its position is taken.
        TestServer.lines(s, "as Bob /tellarix path stop Zed", "tick 20");
        Vec3 stopped = zed.position();
        s.tick(60);
        assertTrue(zed.position().distanceTo(stopped) < 0.5, "a stopped bot stays");

        // The * assigns every bot. Each join message names the point that bot starts from.
        out = TestServer.lines(s, "as Bob /tellarix spawn Amy 10.5 64 10.5", "tick 40", "as Bob /tellarix path assign p1 *");
        assertTrue(out.contains("§fAmy§r joined §ep1§r at point §f1§r.") && out.contains("§fZed§r joined §ep1§r at point §f3§r."), out);
        s.stop();

        // A new server on the same folder, so the list below can only come from what was saved.
        s = TestServer.start(run);
        out = TestServer.lines(s, "join Bob", "/op Bob", "as Bob /tellarix path list", "as Bob /tellarix path delete p1",
            "as Bob /tellarix path list");
        // Loop length 10 + 10 + √200 ≈ 34.14, shown as 34 blocks.
        assertTrue(out.contains("§ep1§r §7— 3 points, 34 blocks, loop, sprint"), out);
        assertTrue(out.contains("No paths yet."), out);
        s.stop();
    }

    @Test
    void onceStopsAtTheEndAndPingpongTurnsBack() throws Exception {
        StandInServer s = TestServer.start(run);
        madePath(s, "Kai");
        TestServer.lines(s, "as Bob /tellarix path assign p1 Kai");
        // Exactly 1, 2, 3 with no return: once does not wrap.
        assertEquals(List.of(1, 2, 3), visits(s, "Kai", 400), "once ends at the last point");
        // The unknown mode sideways is refused with the list of modes, pingpong is set, and
        // assigning again restarts the walk.
        String out = TestServer.lines(s, "as Bob /tellarix path mode p1 sideways", "as Bob /tellarix path mode p1 pingpong",
            "as Bob /tellarix path assign p1 Kai");
        assertTrue(out.contains("Mode is §eonce§r, §eloop§r or §epingpong§r."), out);
        // Kai still stands on point 3 when watching starts, so 3 comes first; he then walks 1, 2,
        // 3 and turns back at each end.
        assertEquals(List.of(3, 1, 2, 3, 2, 1), visits(s, "Kai", 500).subList(0, 6), "pingpong turns back at each end");
        s.stop();
    }
}
