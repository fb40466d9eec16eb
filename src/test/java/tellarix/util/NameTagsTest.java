/*
 * These tests start a server in a fresh run directory, feed it console lines through TestServer,
 * and then check two things: which scoreboard team each player or bot ends up on, and which level
 * events reach a player's connection. The asserted team names are "tellarix_t_bot_<colour>" while
 * tags are on and "tellarix_c_<colour>" while they are off. witherSounds empties the outbound
 * queue as it reads, so each call sees only packets written since the previous call. Each test
 * calls it once to clear the queue before the action it measures.
 */
package tellarix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.server.StandInServer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.TeamColor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.TestServer;

/** Job 26: name-tag colours and BOT tags on scoreboard teams, and the wither sound on a bot's death. */
class NameTagsTest {
    /**
     * JUnit creates a new directory for each test, so settings and saved files from one test
     * cannot reach the other.
     */
    @TempDir Path run;

    /**
     * Looks a team up by member name rather than team name, and returns null when the entry is on
     * no team, so assertEquals can compare against null directly.
     */
    private static String team(StandInServer s, String name) {
        PlayerTeam t = s.server().getScoreboard().getPlayersTeam(name);
        return t == null ? null : t.getName();
    }

    /** The wither-spawn level events written to the player's connection since the last call. */
    private static List<ClientboundLevelEventPacket> witherSounds(StandInServer s, String player) {
        // The cast assumes the player's connection runs over an embedded channel; with any other
        // channel type it throws ClassCastException.
        EmbeddedChannel ch = (EmbeddedChannel) s.server().getPlayerList().getPlayerByName(player).connection.connection.channel;
        List<ClientboundLevelEventPacket> out = new ArrayList<>();
        // Reads until readOutbound returns null, so every queued message is consumed and anything
        // other than a level event of type 1023 is thrown away.
        for (Object m; (m = ch.readOutbound()) != null; )
            if (m instanceof ClientboundLevelEventPacket p && p.type() == 1023) out.add(p);
        return out;
    }

    /**
     * Checks that a bot gets the tagged team in the colour its operator chose, a real player gets
     * the colour only, and one wither sound follows the bot's death.
     */
    @Test
    void tagsAndColoursOnTeamsAndWitherSoundOnDeath() throws Exception {
        StandInServer s = TestServer.start(run);
        // The three ticks let the spawned bot join before tags are turned on, and the final tick
        // applies the change.
        TestServer.lines(s, "join Bob", "/op Bob", "as Bob /tellarix settings nametagcolour gold",
            "as Bob /tellarix spawn Tagged 3.5 64 0.5", "tick 3", "as Bob /tellarix tag on", "tick");
        assertEquals("tellarix_t_bot_gold", team(s, "Tagged"));
        // getPlayerTeam looks up by team name, unlike getPlayersTeam in team above, which looks up
        // by member.
        assertEquals(Optional.of(TeamColor.GOLD), s.server().getScoreboard().getPlayerTeam("tellarix_t_bot_gold").getColor());
        assertEquals("tellarix_c_gold", team(s, "Bob"), "a player gets the colour and no tag");

        // Clears the packets queued since joining, so the count below covers only the kill.
        witherSounds(s, "Bob");
        TestServer.lines(s, "as Bob /tellarix settings witherdeatheffect on", "/kill Tagged");
        List<ClientboundLevelEventPacket> sounds = witherSounds(s, "Bob");
        assertEquals(1, sounds.size());
        // The bot was spawned at x 3.5, whose block x is 3, so the sound is placed where the bot
        // stood.
        assertTrue(sounds.get(0).globalEvent() && sounds.get(0).pos().getX() == 3, sounds.toString());
        s.stop();
    }

    @Test
    void teamColourTagOffForeignTeamsAndOneSoundPerTick() throws Exception {
        StandInServer s = TestServer.start(run);
        Scoreboard board = s.server().getScoreboard();
        // Scoreboard entries are keyed by name, so this player can be put on a foreign team before
        // joining.
        board.addPlayerToTeam("Carl", board.addPlayerTeam("server_staff"));
        // The global colour is aqua with tags on. RedBot's team overrides it with red, PlainBot's
        // team sets none, and Third has no team. Twenty ticks let the assignments settle.
        TestServer.lines(s, "join Bob", "join Carl", "/tellarix settings nametagcolour aqua", "/tellarix tag on",
            "/tellarix spawn RedBot 3 64 0", "/tellarix spawn PlainBot 5 64 0", "/tellarix spawn Third 7 64 0", "tick 3",
            "/tellarix team create Reds addbot RedBot", "/tellarix team Reds settings nametagcolour red",
            "/tellarix team create Blank addbot PlainBot", "/tellarix team Blank settings nametagcolour none", "tick 20");
        assertEquals("tellarix_t_bot_red", team(s, "RedBot"), "the team's colour wins");
        assertEquals("tellarix_t_bot_aqua", team(s, "PlainBot"), "a team without a colour takes the global one");
        assertEquals("server_staff", team(s, "Carl"), "a team that isn't ours is left alone");
        TestServer.lines(s, "/tellarix tag off", "tick");
        // With tags off, the bot keeps its team's colour and moves to the untagged team.
        assertEquals("tellarix_c_red", team(s, "RedBot"));

        witherSounds(s, "Bob");
        TestServer.lines(s, "/tellarix settings witherdeatheffect off", "/kill RedBot");
        assertEquals(0, witherSounds(s, "Bob").size(), "none while off");
        // The tick after turning the effect back on separates it from the two kills, which then
        // run in the same batch of lines.
        TestServer.lines(s, "/tellarix settings witherdeatheffect on", "tick", "/kill PlainBot", "/kill Third");
        assertEquals(1, witherSounds(s, "Bob").size(), "two deaths in one tick sound once");
        s.stop();
    }
}
