package tellarix.perf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.StandInServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.TestServer;

/** The lag minimizer's levels: each step slows the unseen idle bots more; bots next to a player are never slowed. */
class LagMinimizerLevelsTest {
    static {
        System.setProperty("tellarix.lagmin.budgetMs", "1");
        System.setProperty("tellarix.lagmin.burnMicros", "1000");
        System.setProperty("tellarix.lagmin.debug", "true");
    }

    @TempDir Path run;

    @Test
    void levelsStepUpAndSlowUnseenBotsMore() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        String out, before;
        try {
            StandInServer s = TestServer.start(run);
            for (int i = 0; i < 6; i++) TestServer.lines(s, "/tellarix spawn Bot" + i + " " + (100 + 10 * i) + " 64 0");
            TestServer.lines(s, "tick 700");
            before = log.toString();
            out = TestServer.lines(s, "join Bob 100 64 -3", "tick 40", "/tellarix settings lagminimizer");
            s.stop();
        } finally {
            System.setErr(err);
        }
        // The last line of each level counts a whole second spent at that level.
        Map<Integer, Double> skipped = new TreeMap<>();
        Matcher m = Pattern.compile("level=(\\d) .*?skipped/tick: background=([\\d.]+)").matcher(before);
        while (m.find()) skipped.put(Integer.parseInt(m.group(1)), Double.parseDouble(m.group(2)));
        assertTrue(skipped.keySet().containsAll(java.util.List.of(0, 1, 3, 4)) && !skipped.containsKey(2),
            "with no bot in view level 1 steps to 3, then 4: " + skipped);
        assertTrue(skipped.get(0) == 0.0, "level 0 skips nothing");
        // 6 idle bots: every 4th tick at level 1 (4.5 skipped per tick), every 6th at 3 (about 5.0), every 8th at 4 (about 5.25).
        assertTrue(Math.abs(skipped.get(1) - 4.5) < 0.2 && skipped.get(3) > skipped.get(1) && skipped.get(4) > skipped.get(3), skipped.toString());
        // Bob is next to Bot0 and sees Bot1 (within 12 blocks); the others are behind his crosshair.
        assertTrue(out.contains("slowing 5 of 6 bots (1 in a fight with a player, 1 in view, 4 in the background)"), out);
    }
}
