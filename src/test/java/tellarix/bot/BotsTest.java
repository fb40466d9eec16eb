/*
 * Drives a StandInServer, started in a temporary run folder, through scripted console lines and
 * checks how bots are spawned, removed, kept across a restart and given orders. Each test starts
 * its own server with TestServer.start, sends commands and ticks through TestServer.lines, reads
 * players back from the live player list and stops the server at the end. BotSettings is static
 * state shared by every test in the JVM, so defaults() resets it before each one. TeamManager and
 * BotManager are read through static calls to check team rosters, tracked names and targets.
 */
package tellarix.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.StandInServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.BotSettings;
import tellarix.TestServer;
import tellarix.compat.McCompat;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.team.TeamManager;

/** Jobs 2-5: spawning, removing, keeping bots across a restart, and the attack, follow and goto orders. */
class BotsTest {
    /**
     * JUnit gives each test method a fresh folder here, so tellarix_bots.json, kit files and name
     * pools written by one test are never seen by the next.
     */
    @TempDir Path run;

    /** The tests share one JVM: the settings they change start from their defaults. */
    @BeforeEach
    void defaults() {
        BotSettings.advancedSpawn = false;
        BotSettings.botDontLeave = false;
        BotSettings.botLeaveOnDeath = true;
        // 0 selects the automatic rate rather than stopping spawns. spawnsBots sets 1 through a
        // command, and without this reset that value would carry into later tests.
        BotSettings.spawnsPerTick = 0;
    }

    /**
     * Returns null when nobody by that name is online, which the tests use to prove that a bot has
     * left.
     */
    private static ServerPlayer online(StandInServer s, String name) {
        return s.server().getPlayerList().getPlayerByName(name);
    }

    /**
     * Adds up the stack sizes of every slot whose item's registry path equals item, so
     * "diamond_sword" matches minecraft:diamond_sword and split stacks are summed. Empty slots are
     * skipped before the registry lookup.
     */
    private static int count(ServerPlayer p, String item) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            var st = p.getInventory().getItem(i);
            if (!st.isEmpty() && BuiltInRegistries.ITEM.getKey(st.getItem()).getPath().equals(item)) n += st.getCount();
        }
        return n;
    }

    /**
     * Counts everyone online, humans and bots alike, so with Bob joined a single bot makes 2.
     */
    private static int players(StandInServer s) {
        return s.server().getPlayerList().getPlayers().size();
    }

    /** Job 2: spawn by name, at a spot with a kit, and three into a team one a tick. */
    @Test
    void spawnsBots() throws Exception {
        StandInServer s = TestServer.start(run);
        // The tick before /list gives the queued spawn its turn, because bots join on ticks, as
        // the per-tick checks below show.
        String out = TestServer.lines(s, "join Bob", "/op Bob", "as Bob /tellarix spawn Alice", "tick", "/list");
        assertTrue(out.contains("[Bob] [TellaRix] Spawning §eAlice§r."), out);
        assertTrue(out.contains("online: Bob, Alice"), out);
        assertInstanceOf(BotPlayer.class, online(s, "Alice"));
        // Besides being a BotPlayer, the spawned bot carries the tellarix entity tag, read through
        // McCompat.
        assertTrue(McCompat.tags(online(s, "Alice")).contains("tellarix"));

        // createkit duel records Bob's inventory, including the sword, as the kit duel.
        // advancedspawn has to be on before a spawn with a kit is accepted, as refusesBadSpawns
        // shows.
        TestServer.lines(s, "/give Bob minecraft:diamond_sword", "as Bob /tellarix createkit duel",
            "/tellarix settings advancedspawn on", "/tellarix spawn Carl 10 64 -5 duel", "tick 2");
        // The coordinates are used as given and not moved to a block centre, so 10 64 -5 gives
        // exactly (10, 64, -5).
        assertEquals(new Vec3(10, 64, -5), online(s, "Carl").position());
        assertEquals(1, count(online(s, "Carl"), "diamond_sword"));

        // With spawnspertick 1, at most one queued bot joins in each tick.
        out = TestServer.lines(s, "/tellarix settings spawnspertick 1", "/tellarix team create red",
            "/tellarix team red massspawn 3 duel");
        assertTrue(out.contains("Spawning §e3§r bot(s) into team §ered§r."), out);
        // Bob, Alice and Carl make 3 online, so each of the three ticks must add exactly one bot:
        // 4, then 5, then 6.
        for (int want = 4; want <= 6; want++) {
            s.tick(1);
            assertEquals(want, players(s), "one bot a tick");
        }
        // One more tick before the roster is read. Each team member must then carry the duel kit's
        // single sword.
        s.tick(1);
        assertEquals(3, TeamManager.get("red").getBotNames().size());
        for (String bot : TeamManager.get("red").getBotNames()) assertEquals(1, count(online(s, bot), "diamond_sword"), bot);
        s.stop();
    }

    /** A kit needs advancedspawn and must exist; a bad or taken name is refused; nothing joins. */
    @Test
    void refusesBadSpawns() throws Exception {
        StandInServer s = TestServer.start(run);
        // Sent from the console with advancedspawn still at its default off, so the kit argument
        // alone causes the refusal.
        String out = TestServer.lines(s, "join Bob", "/tellarix spawn Carl 1 64 1 duel");
        assertTrue(out.contains("Spawning with a kit is off. Turn it on with §e/tellarix settings advancedspawn on§r."), out);
        out = TestServer.lines(s, "/tellarix settings advancedspawn on", "/tellarix spawn Carl 1 64 1 nokit",
            "/tellarix team create blue", "/tellarix team blue massspawn 2 nokit");
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of times the text occurs. Both the single spawn and the massspawn must report the
        // missing kit.
        assertEquals(2, out.split("Kit '§enokit§r' not found. Run §e/tellarix givekit list§r.", -1).length - 1, out);
        out = TestServer.lines(s, "/tellarix spawn Bob", "/tellarix spawn ab");
        // Bob is taken by the online player and ab has two characters, under the 3-16 range. Both
        // get the same refusal.
        assertEquals(2, out.split("a bot name is 3-16 letters, digits or _ and not taken", -1).length - 1, out);
        s.tick(2);
        // After two ticks only Bob is online, which shows that no refused spawn was left in the
        // queue.
        assertEquals(1, players(s));
        assertTrue(TeamManager.get("blue").getBotNames().isEmpty());
        s.stop();
    }

    /** Without a name: a free, valid name from the pool file, then Bot1, Bot2, … */
    @Test
    void namesFromThePool() throws Exception {
        StandInServer s = TestServer.start(run);
        // Files.writeString does not create parent folders, so tellarix_names exists once the
        // server has started. In the pool, Zed is online and therefore taken, x is too short and #
        // marks a comment line, which leaves Yan as the only usable name. After Yan the pool is
        // spent and names fall back to Bot1, then Bot2.
        Files.writeString(run.resolve("tellarix_names/default.txt"), "# pool\nZed\nx\nYan\n");
        String out = TestServer.lines(s, "join Zed", "/tellarix spawn", "/tellarix spawn", "/tellarix spawn");
        assertTrue(out.contains("Spawning §eYan§r.") && out.contains("Spawning §eBot1§r.") && out.contains("Spawning §eBot2§r."), out);
        s.stop();
    }

    /** spawnspertick 0 lets four in a tick when ticks are quick; a bot killed while queued never joins. */
    @Test
    void throttlesSpawnsAutomatically() throws Exception {
        StandInServer s = TestServer.start(run);
        // Six bots are queued into green and Bot1 is killed before any tick runs. The kill still
        // reports one bot removed, even though Bot1 was only queued.
        String out = TestServer.lines(s, "/tellarix team create green", "/tellarix settings advancedspawn on", "/tellarix team green massspawn 6 randomgear", "/tellarix kill Bot1");
        assertTrue(out.contains("§e1§r bot(s) removed."), out);
        s.tick(1);
        // No human joined here, so 4 means four bots joined in the first tick under the automatic
        // rate.
        assertEquals(4, players(s));
        assertNull(online(s, "Bot1"));
        s.tick(1);
        // Six queued minus the killed Bot1 leaves five, so the second tick brings only the last
        // one.
        assertEquals(5, players(s));
        s.stop();
    }

    /** Job 3: kill removes a bot; a bot slain in a fight leaves (botleaveondeath is on by default). */
    @Test
    void removesBots() throws Exception {
        StandInServer s = TestServer.start(run);
        String out = TestServer.lines(s, "join Bob", "/tellarix spawn Alice", "/tellarix spawn Carl 2 64 2", "tick",
            "/tellarix kill Alice", "tick");
        assertTrue(out.contains("§e1§r bot(s) removed."), out);
        assertNull(online(s, "Alice"));
        // kill also drops the name from BotManager's tracking, not just from the player list.
        assertFalse(BotManager.isTrackedBotName("Alice"));

        TestServer.lines(s, "/give Bob minecraft:diamond_sword");
        // Each round Bob swings at Carl and then eleven ticks pass. Three rounds with the diamond
        // sword must be enough to slay Carl.
        for (int i = 0; i < 3; i++) TestServer.lines(s, "attack Bob Carl", "tick 11");
        assertTrue(TestServer.printed(s.output(), "Carl was slain by Bob"));
        assertNull(online(s, "Carl"));
        // With botleaveondeath on, as defaults() sets it, Carl's death removes him. Alice was
        // killed earlier, so no bot names remain tracked.
        assertTrue(BotManager.getBotNames().isEmpty());
        s.stop();
    }

    /** With botleaveondeath off a dead bot comes back at full health, still a bot that kill removes. */
    @Test
    void respawnsWhenDeathDoesNotEndIt() throws Exception {
        StandInServer s = TestServer.start(run);
        TestServer.lines(s, "/tellarix settings botleaveondeath off", "/tellarix spawn Carl 7 64 7", "tick", "/kill Carl", "tick 2");
        ServerPlayer carl = online(s, "Carl");
        assertNotNull(carl);
        assertTrue(carl.isAlive());
        assertEquals(carl.getMaxHealth(), carl.getHealth());
        // After respawning Carl is still tracked as a bot, so kill counts him as one removed bot.
        assertTrue(TestServer.lines(s, "/tellarix kill Carl", "tick").contains("§e1§r bot(s) removed."));
        assertNull(online(s, "Carl"));
        s.stop();
    }

    /** Job 4: with botdontleave on, a bot's place, inventory, ender chest and health come back after a restart. */
    @Test
    void keepsBotsAcrossRestarts() throws Exception {
        StandInServer s = TestServer.start(run);
        TestServer.lines(s, "join Bob", "/op Bob", "/give Bob minecraft:diamond_sword", "/give Bob minecraft:book 3",
            "as Bob /tellarix createkit duel", "/tellarix settings advancedspawn on", "/tellarix settings botdontleave on",
            "/tellarix spawn Carl 6 64 3 duel", "tick", "attack Bob Carl", "tick 5");
        ServerPlayer carl = online(s, "Carl");
        Vec3 at = carl.position();
        float health = carl.getHealth();
        // Carl must have taken damage, so a matching health after the restart proves that a stored
        // value was restored rather than a fresh full-health spawn.
        assertTrue(health < carl.getMaxHealth());
        // The pearls are put straight into ender chest slot 2 after the kit spawn, so only the
        // saved roster can bring them back.
        carl.getEnderChestInventory().setItem(2, new ItemStack(Items.ENDER_PEARL, 16));
        s.stop();
        assertTrue(Files.readString(run.resolve("tellarix_bots.json")).contains("\"Carl\""));

        // Same run folder and same JVM, so BotSettings still has botdontleave on. Two ticks let
        // the saved bot rejoin.
        s = TestServer.start(run);
        s.tick(2);
        carl = online(s, "Carl");
        assertInstanceOf(BotPlayer.class, carl);
        assertEquals(at, carl.position());
        assertEquals(health, carl.getHealth());
        assertEquals(1, count(carl, "diamond_sword"));
        // The 3 books and the one sword come from Bob's inventory, captured in the duel kit.
        assertEquals(3, count(carl, "book"));
        assertTrue(carl.getEnderChestInventory().getItem(2).is(Items.ENDER_PEARL), "the ender chest comes back");
        s.stop();
    }

    /** With botdontleave off the roster file is deleted on stop, and a stale one is dropped at start. */
    @Test
    void forgetsBotsWhenTheyMayLeave() throws Exception {
        // A roster left from an earlier run. botdontleave is off by default, as defaults() sets
        // it.
        Files.writeString(run.resolve("tellarix_bots.json"),
            "{\"bots\":[{\"name\":\"Carl\",\"dim\":\"minecraft:overworld\",\"x\":0,\"y\":64,\"z\":0,\"yaw\":0,\"pitch\":0}]}");
        StandInServer s = TestServer.start(run);
        s.tick(2);
        // Nobody is online, so the stale Carl was not brought back, and the file is already
        // deleted at start.
        assertEquals(0, players(s));
        assertFalse(Files.exists(run.resolve("tellarix_bots.json")));
        // Alice is online when the server stops, yet no roster file is written.
        TestServer.lines(s, "/tellarix spawn Alice", "tick");
        s.stop();
        assertFalse(Files.exists(run.resolve("tellarix_bots.json")));
    }

    /** Job 5: attack and its stop, follow as the player moves and its stop, goto for a bot and for a team. */
    @Test
    void obeysOrders() throws Exception {
        StandInServer s = TestServer.start(run);
        TestServer.lines(s, "join Bob", "/tellarix spawn Carl 12 64 0.5", "/tellarix spawn Zed 0.5 64 5", "/tellarix spawn Yan", "tick");
        ServerPlayer bob = online(s, "Bob"), carl = online(s, "Carl"), zed = online(s, "Zed"), yan = online(s, "Yan");

        // The attack order runs for 20 ticks before Carl's distance to Bob is measured.
        assertTrue(TestServer.lines(s, "/tellarix attack Bob Carl", "tick 20").contains("§e1§r bot(s) attacking §eBob§r."));
        // currentTargetName gives the name of the player the bot is fighting. After attack stop,
        // both it and the attack target are null.
        assertEquals("Bob", BotManager.currentTargetName("Carl"));
        assertTrue(carl.distanceTo(bob) < 8, "Carl closes in: " + carl.position());
        TestServer.lines(s, "/tellarix attack stop Carl", "tick");
        assertNull(BotManager.getAttackTarget("Carl"));
        assertNull(BotManager.currentTargetName("Carl"));

        // Bob is teleported away, and 100 ticks give Zed time to walk after him.
        TestServer.lines(s, "/tellarix follow Zed Bob", "/tp Bob 20 64 -15", "tick 100");
        assertTrue(zed.distanceTo(bob) < 5, "Zed keeps near Bob: " + zed.position());
        // Zed's position when following stops. Bob then moves far off, and Zed must stay within 3
        // blocks of this spot.
        Vec3 left = zed.position();
        TestServer.lines(s, "/tellarix follow Zed stop", "/tp Bob -20 64 20", "tick 40");
        assertNull(BotManager.getFollowTarget("Zed"));
        assertTrue(zed.position().distanceTo(left) < 3, "Zed stays: " + zed.position());

        assertTrue(TestServer.lines(s, "/tellarix goto Yan -20 64 30", "tick 200").contains("§e1§r bot(s) on the way."));
        assertTrue(yan.position().distanceTo(new Vec3(-20, 64, 30)) < 3, "Yan arrives: " + yan.position());
        // Yan joins team gold in the same line, and the team goto moves him from about (-20, 64,
        // 30) to (0.5, 64, 40), a walk of about 22.8 blocks, with a looser 4-block tolerance.
        assertTrue(TestServer.lines(s, "/tellarix team create gold addbot Yan", "/tellarix team gold goto 0.5 64 40", "tick 200")
            .contains("Team §egold§r is on the way."));
        assertTrue(yan.position().distanceTo(new Vec3(0.5, 64, 40)) < 4, "the team marches: " + yan.position());
        s.stop();
    }
}
