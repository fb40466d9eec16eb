/*
 * Tests for the lag minimizer's status and the distance-based AI tiers. A static block sets system
 * properties before any server starts, so each bot think burns 1 ms against a 1 ms budget and
 * debug lines are written. The first test swaps System.err for a buffer, drives load with one idle
 * bot, and checks the status text and the debug lines. It puts the real stream back in a finally
 * block. The second test calls BotAiTierResolver.resolve directly with targets, distances and
 * flags, and checks the tier it returns.
 */
package tellarix.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import net.minecraft.server.StandInServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.BotSettings;
import tellarix.TestServer;
import tellarix.bot.perf.BotAiTier;
import tellarix.bot.perf.BotAiTierResolver;

/** Job 25: the lag minimizer's setting and status under load, and the AI tiers by distance. */
class LagMinimizerTest {
    static {
        // The load the stand-in allows, through the project's own knobs: each bot think spins 1 ms against a 1 ms tick budget.
        System.setProperty("tellarix.lagmin.budgetMs", "1");
        System.setProperty("tellarix.lagmin.burnMicros", "1000");
        // The first test reads the level and skip-rate lines this setting writes to System.err.
        System.setProperty("tellarix.lagmin.debug", "true");
    }

    @TempDir Path run;

    @Test
    void turnsActiveUnderLoadAndSlowsTheBackgroundBot() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush, so each printed line is in the buffer before log.toString() reads it.
        System.setErr(new PrintStream(log, true));
        try {
            StandInServer s = TestServer.start(run);
            String out = TestServer.lines(s, "/tellarix settings lagminimizer", "/tellarix settings lagminimizer off");
            assertTrue(out.contains("is §aON§7 and idle"), out);
            // The off command is answered but changes nothing: the setting is still true
            // afterwards.
            assertTrue(out.contains("always on and can't be turned off") && BotSettings.lagMinimizer, out);

            // One bot alone, 300 ticks from any player, gives the load time to be detected and the
            // level to rise.
            out = TestServer.lines(s, "/tellarix spawn Idler 100 64 0", "tick 300", "/tellarix settings lagminimizer");
            assertTrue(out.contains("§eACTIVE§7") && out.contains("slowing 1 of 1 bots (0 in a fight with a player, 0 in view, 1 in the background)"), out);
            String debug = log.toString();
            assertTrue(debug.contains("has been detected to be lagging the server"), debug);
            // Some line is at level 0, and no level 0 line shows a background rate starting with a
            // digit from 1 to 9.
            assertTrue(debug.contains("level=0") && !debug.matches("(?s).*level=0 .*?skipped/tick: background=[1-9].*"), debug);
            // At some level from 1 to 4, the single bot skips between 0.5 and 0.99 of its thinks
            // per tick.
            assertTrue(debug.matches("(?s).*level=[1-4] .*?skipped/tick: background=0\\.[5-9].*"), "the idle bot skips most thinks:\n" + debug);
            s.stop();
        } finally {
            System.setErr(err);
        }
    }

    @Test
    void tierFollowsDistanceTargetAndNearbyHumans() throws Exception {
        StandInServer s = TestServer.start(run);
        // Tiery has another bot 3 blocks away and Bob 30 blocks away. The 3 ticks put them all in
        // the world before the tier checks.
        TestServer.lines(s, "/tellarix spawn Tiery 0.5 64 0.5", "/tellarix spawn Other 3.5 64 0.5", "join Bob 0.5 64 30.5", "tick 3");
        ServerPlayer bot = s.server().getPlayerList().getPlayerByName("Tiery");
        ServerPlayer bob = s.server().getPlayerList().getPlayerByName("Bob");
        // With no target and an unbounded distance, the tier depends on nearby humans only.
        assertEquals(BotAiTier.LIGHT, BotAiTierResolver.resolve(bot, null, Double.MAX_VALUE, false, false), "a human within 90 blocks");
        // At 120 blocks Bob is too far to count as nearby.
        TestServer.lines(s, "/tp Bob 0.5 64 120.5");
        for (int i = 0; i < 2; i++)   // the second call in a tick reads the cached list of humans
            assertEquals(BotAiTier.SLEEP, BotAiTierResolver.resolve(bot, null, Double.MAX_VALUE, false, false), "another bot nearby is no human");

        // With a target, the distance passed in decides the tier, not Bob's real position 120
        // blocks off: 40 gives FULL, 45 LIGHT and 49 SLEEP.
        assertEquals(BotAiTier.FULL, BotAiTierResolver.resolve(bot, bob, 40, false, false));
        assertEquals(BotAiTier.LIGHT, BotAiTierResolver.resolve(bot, bob, 45, false, false));
        assertEquals(BotAiTier.SLEEP, BotAiTierResolver.resolve(bot, bob, 49, false, false));
        // A true value in either flag keeps FULL even at a distance of 100.
        assertEquals(BotAiTier.FULL, BotAiTierResolver.resolve(bot, bob, 100, true, false), "a mace move keeps FULL");
        assertEquals(BotAiTier.FULL, BotAiTierResolver.resolve(bot, bob, 100, false, true), "a special move keeps FULL");
        TestServer.lines(s, "join Flyer 0.5 74.5 49.5");   // not ticked: in the air, 10 blocks above the bot
        ServerPlayer flyer = s.server().getPlayerList().getPlayerByName("Flyer");
        // The same distance of 49 that gave SLEEP for Bob gives FULL for an airborne target, and
        // 51 gives SLEEP.
        assertEquals(BotAiTier.FULL, BotAiTierResolver.resolve(bot, flyer, 49, false, false), "an airborne target within 50");
        assertEquals(BotAiTier.SLEEP, BotAiTierResolver.resolve(bot, flyer, 51, false, false));
        s.stop();
    }
}
