/*
 * Integration tests for team commands, run as the op Bob through TestServer.lines. teamOf starts a
 * server, spawns each bot from a "name x y z" spec, waits for them, and adds each to the named
 * team. Each test then ticks the world and checks chat output, TeamManager and BotManager state,
 * player health and positions, and blocks. The roster test clears TeamManager's lists between two
 * servers on the same folder, so the roster that comes back must be read from
 * tellarix_settings.json.
 */
package tellarix.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.StandInServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.TestServer;
import tellarix.bot.BotManager;

/** Jobs 10-13: team roster, targets, battle orders with the horn, and the team actions (goto, mine, surround, grief). */
class TeamJobsTest {
    @TempDir Path run;

    /**
     * Looks up an online player by exact name.
     */
    private static ServerPlayer online(StandInServer s, String name) {
        return s.server().getPlayerList().getPlayerByName(name);
    }

    /** Bob (op) and the named bots at the given spots, all on the team. */
    private static StandInServer teamOf(Path run, String team, String... botsAt) throws Exception {
        StandInServer s = TestServer.start(run);
        TestServer.lines(s, "join Bob 0 64 0", "/op Bob");
        // The whole spec is passed to spawn, so "Ash 0 64 3" spawns Ash at those coordinates.
        for (String b : botsAt) TestServer.lines(s, "as Bob /tellarix spawn " + b);
        // Twenty ticks bring the bots online before they are put on the team.
        s.tick(20);
        // The name is the spec's first word. The same create command is used for every add, so it
        // must also accept a team that already exists.
        for (String b : botsAt) TestServer.lines(s, "as Bob /tellarix team create " + team + " addbot " + b.split(" ")[0]);
        return s;
    }

    /** Job 10: roster edits, a player on another team refused, team leave, saved and loaded again. */
    @Test
    void rosterIsEditedSavedAndComesBack() throws Exception {
        StandInServer s = teamOf(run, "Red", "Ash 0 64 3", "Birch 0 64 -3");
        // Carl joins Red and is then refused by Blue. Blue gets Dan and is cleared, Birch leaves
        // Red, and Dan is added and removed. Carl leaves twice, the second time with no team, then
        // rejoins Red, and the last command prints Red.
        String out = TestServer.lines(s, "join Carl", "join Dan",
            "as Bob /tellarix team create Red addplayer Carl",
            "as Bob /tellarix team create Blue addplayer Carl",
            "as Bob /tellarix team create Blue addplayer Dan",
            "as Bob /tellarix team create Blue clear",
            "as Bob /tellarix team create Red removebot Birch",
            "as Bob /tellarix team create Red addplayer Dan",
            "as Bob /tellarix team create Red removeplayer Dan",
            "as Carl /tellarix team leave",
            "as Carl /tellarix team leave",
            "as Bob /tellarix team create Red addplayer Carl",
            "as Bob /tellarix team create Red");
        assertTrue(out.contains("§eCarl§r is on team §eRed§r. Remove them there first"), out);
        assertTrue(out.contains("Cleared full roster for team §eBlue§r."), out);
        assertTrue(out.contains("[Carl] [TellaRix] You left team §eRed§r.") && out.contains("[Carl] [TellaRix] You are not on a team."), out);
        // The newline after each name shows the list ends there, so Birch is gone and Dan is off.
        assertTrue(out.contains("bots = §fAsh\n") && out.contains("players = §fCarl\n"), out);
        s.stop();
        assertTrue(Files.readString(run.resolve("tellarix_settings.json")).contains("\"Ash\""));

        // The in-memory roster is emptied so that what appears after the restart can come only
        // from the saved file.
        TeamManager.setTeamBots("Red", List.of());
        TeamManager.setTeamPlayers("Red", List.of());
        s = TestServer.start(run);
        out = TestServer.lines(s, "/tellarix team create Red");
        assertTrue(out.contains("bots = §fAsh\n") && out.contains("players = §fCarl\n"), "the roster comes back after a restart: " + out);
        s.stop();
    }

    /** Job 11: targets edited by command, and the two targets shared out, one to each bot, both attacked. */
    @Test
    void targetsAreEditedAndSharedOut() throws Exception {
        StandInServer s = teamOf(run, "Gold", "Elm 0 64 3", "Fir 0 64 -3");
        // Carl is 20 blocks east and Dan 20 blocks west. Dan is put on Navy so that Navy can be
        // targeted.
        String out = TestServer.lines(s, "join Carl 20 64 0", "join Dan -20 64 0",
            "as Bob /tellarix team create Navy addplayer Dan",
            "as Bob /tellarix team Gold targets mode specific",
            "as Bob /tellarix team Gold targets add Elm",
            "as Bob /tellarix team Gold targets add Carl",
            "as Bob /tellarix team Gold targets remove Carl",
            "as Bob /tellarix team Gold targets addteam gold",
            "as Bob /tellarix team Gold targets addteam navy",
            "as Bob /tellarix team Gold targets clearteams",
            "as Bob /tellarix team Gold revenge off",
            "as Bob /tellarix team Gold targets add Carl",
            "as Bob /tellarix team Gold targets add Dan",
            "as Bob /tellarix team Gold targets");
        // A bot on the team's own roster is refused as a target, and so is the team itself.
        // Clearteams then empties the team list before Carl and Dan are added.
        assertTrue(out.contains("§eElm§r is on team §eGold§r's roster — cannot attack."), out);
        assertTrue(out.contains("A team cannot target itself.") && out.contains("now targets team §eNavy§r."), out);
        assertTrue(out.contains("revenge = §foff") && out.contains("targets = §fCarl§7, §fDan"), out);
        // Two targets shared over two bots: Elm gets Carl and Fir gets Dan.
        assertEquals(List.of("Carl", "Dan"), List.of(TeamManager.getAssignedTarget("Elm"), TeamManager.getAssignedTarget("Fir")));

        // 120 ticks for each bot to reach its share and hit it.
        s.tick(120);
        assertEquals("Carl", BotManager.currentTargetName("Elm"));
        assertEquals("Dan", BotManager.currentTargetName("Fir"));
        assertTrue(online(s, "Carl").getHealth() < 20 && online(s, "Dan").getHealth() < 20, "each share is attacked");
        s.stop();
    }

    /** Job 12: battle orders set and shown; the bound player's goat horn forms the bots up behind him, blown again stands them down. */
    @Test
    void ordersAndHornFormUpAndStandDown() throws Exception {
        StandInServer s = teamOf(run, "Jade", "Gum 0 64 5", "Hazel 0 64 -5", "Ivy 5 64 5");
        // The formation zigzag and the horn bugle are refused and leave the earlier values in
        // place.
        String out = TestServer.lines(s, "join Carl 20 64 0",
            "as Bob /tellarix team Jade orders formation wedge 3",
            "as Bob /tellarix team Jade orders formation zigzag",
            "as Bob /tellarix team Jade orders boss Gum",
            "as Bob /tellarix team Jade orders protectboss true",
            "as Bob /tellarix team Jade orders focusbosstarget true",
            "as Bob /tellarix team Jade orders followboss false",
            "as Bob /tellarix team Jade orders maintainformation true",
            "as Bob /tellarix team Jade orders retreatwhenlow true",
            "as Bob /tellarix team Jade orders horn Carl bugle",
            "as Bob /tellarix team Jade orders horn Carl ponder line",
            "as Bob /tellarix team Jade orders");
        assertTrue(out.contains("Unknown formation '§ezigzag§r'") && out.contains("'§ebugle§r' is not a goat horn."), out);
        assertTrue(out.contains("formation §ewedge§r  size §e3") && out.contains("boss §eGum§r  protect §etrue§r  focusTarget §etrue§r  follow §efalse")
            && out.contains("horn §eponder by Carl"), out);
        TeamTactics tc = TeamManager.get("Jade").tactics;
        assertTrue(tc.maintainFormation && tc.retreatWhenLow);

        // Carl, the bound player, blows the horn, and 100 ticks let the bots reach their slots.
        out = TestServer.lines(s, "/give Carl goat_horn", "use Carl", "tick 100");
        assertTrue(out.contains("[Carl] §6[TellaRix] §fTeam §eJade§f forms up on you (§a3§f bots)."), out);
        for (String b : List.of("Gum", "Hazel", "Ivy")) {
            ServerPlayer bot = online(s, b);
            assertEquals("Carl", BotManager.getFollowTarget(b));
            // The check takes negative z as behind Carl, within 6 blocks of him.
            assertTrue(bot.getZ() < -0.5 && bot.distanceTo(online(s, "Carl")) < 6, b + " stands behind Carl: " + bot.position());
        }
        // Blowing the horn again stands the team down and clears each bot's follow target.
        out = TestServer.lines(s, "use Carl");
        assertTrue(out.contains("§fTeam §eJade§f stands down."), out);
        assertNull(BotManager.getFollowTarget("Gum"));
        s.stop();
    }

    /** Job 13: the team marches, mines a region, griefs with TNT, then rings a player and attacks when he comes close. */
    @Test
    void teamMarchesMinesGriefsAndSurrounds() throws Exception {
        StandInServer s = teamOf(run, "Onyx", "Jay 0 64 3", "Kite 0 64 -3");
        // The bots start at z = ±3, so after 200 ticks both must be more than 24 blocks along
        // toward z = 30.
        String out = TestServer.lines(s, "as Bob /tellarix team Onyx goto 0 64 30", "tick 200", "as Bob /tellarix team Onyx goto stop");
        assertTrue(out.contains("Team §eOnyx§r is on the way."), out);
        assertTrue(online(s, "Jay").getZ() > 24 && online(s, "Kite").getZ() > 24, "marched: " + online(s, "Kite").position());

        // The region is 2 × 2 × 2 = 8 blocks, but only the three stone blocks placed in it are
        // mined, so the finish message reports 3.
        out = TestServer.lines(s, "/setblock 3 64 34 stone", "/setblock 4 64 34 stone", "/setblock 3 65 35 stone",
            "as Bob /tellarix team Onyx mine 3 64 34 4 65 35", "tick 400");
        assertTrue(out.contains("Team §eOnyx§r is mining §e8§r blocks.") && out.contains("[Bob] [TellaRix] Team §eOnyx§r finished mining (§e3§r blocks)."), out);
        assertTrue(s.server().overworld().getBlockState(new BlockPos(3, 65, 35)).isAir());

        // Per the final check, 20 is the run time in seconds.
        out = TestServer.lines(s, "as Bob /tellarix team Onyx grief 20 4 false");
        assertTrue(out.contains("Team §eOnyx§r is griefing with §e2§r bot(s)."), out);
        List<PrimedTnt> lit = List.of();
        int t = 0;
        // Polls every 2 ticks, for up to 200 ticks, for primed TNT within 20 blocks of Jay.
        for (; t < 200 && lit.isEmpty(); t += 2) {
            s.tick(2);
            lit = s.server().overworld().getEntitiesOfClass(PrimedTnt.class, online(s, "Jay").getBoundingBox().inflate(20));
        }
        assertFalse(lit.isEmpty(), "a griefer laid its TNT and lit it");
        BlockPos at = lit.get(0).blockPosition();
        // Of the four side neighbours of the first lit TNT, keeps those that are still TNT blocks,
        // the line meant to go off with it.
        List<BlockPos> line = List.of(at.offset(1, 0, 0), at.offset(-1, 0, 0), at.offset(0, 0, 1), at.offset(0, 0, -1)).stream()
            .filter(p -> s.server().overworld().getBlockState(p).is(Blocks.TNT)).toList();
        // Waits in 10-tick steps until no primed TNT is left within 30 blocks, or until t reaches
        // 400.
        for (; t < 400 && !s.server().overworld().getEntitiesOfClass(PrimedTnt.class, new AABB(at).inflate(30)).isEmpty(); t += 10) s.tick(10);
        assertTrue(s.server().overworld().getBlockState(at.below()).isAir(), "the TNT blew a hole in the ground");
        assertTrue(!line.isEmpty() && line.stream().noneMatch(p -> s.server().overworld().getBlockState(p).is(Blocks.TNT)), "the line went off with it");
        // Brings the total to 410 ticks from the grief start, just over 20 seconds at 20 ticks a
        // second; if t ended at 250, 160 more are run.
        assertTrue(TestServer.lines(s, "tick " + (410 - t), "as Bob /tellarix team Onyx grief stop").contains("was not griefing"), "the 20 s ran out");

        out = TestServer.lines(s, "join Carl 0 64 50", "as Bob /tellarix team Onyx surround Carl", "tick 200");
        assertTrue(out.contains("Team §eOnyx§r is surrounding §eCarl§r."), out);
        // Jay holds a ring of 8 blocks around Carl, give or take 2.
        assertTrue(Math.abs(online(s, "Jay").distanceTo(online(s, "Carl")) - 8) < 2, "ringed at the radius");
        // Ringing alone does not attack.
        assertFalse(online(s, "Carl").getHealth() < 20);
        // Carl is put on Jay's own x and z, which counts as too close and sets off the attack.
        out = TestServer.lines(s, "/tp Carl " + online(s, "Jay").getX() + " 64 " + online(s, "Jay").getZ(), "tick 100");
        assertTrue(out.contains("§eCarl§r came too close — team §eOnyx§r closes in."), out);
        assertTrue(online(s, "Carl").getHealth() < 20);
        s.stop();
    }
}
