/*
 * These tests drive "/tellarix when" commands through TestServer and check the chat lines printed,
 * including the output of the commands the triggers run, as well as the tellarix_when.json file in
 * the run directory. The first test starts a second server over the same directory to show
 * triggers are kept and that clearing empties the file. The second test covers each event kind,
 * its placeholders and the "for" filter. The third writes the file by hand before start to show
 * what loading keeps and how ids continue.
 */
package tellarix.when;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.StandInServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.TestServer;

/** Job 21: when triggers, typed as an admin would, fired by the game, kept across restarts. */
class WhenTriggersTest {
    @TempDir Path run;

    @Test
    void addListRemoveClearFireOnDeathAndComeBack() throws Exception {
        StandInServer s = TestServer.start(run);
        // The first two adds get ids 1 and 2 and the "boom" add is rejected. Removing trigger 2
        // leaves only the "{victim} died" trigger to run when Zed is killed.
        String out = TestServer.lines(s, "join Bob", "/op Bob",
                "as Bob /tellarix when add death say {victim} died", "as Bob /tellarix when add death say second",
                "as Bob /tellarix when add boom say x", "as Bob /tellarix when remove 2", "as Bob /tellarix when list",
                "as Bob /tellarix spawn Zed", "tick 5", "/kill Zed", "tick");
        assertTrue(out.contains("Added trigger §e#1§r: when death, run §fsay {victim} died"), out);
        assertTrue(out.contains("[Bob] [TellaRix] Unknown event '§eboom§r'"), out);
        assertTrue(out.contains("Removed trigger §e#2§r") && out.contains("#1§r death: §fsay {victim} died"), out);
        assertTrue(out.contains("[Bob] [Server] Zed died"), out);
        assertFalse(out.contains("[Server] second"), "a removed trigger does not run");
        s.stop();

        // Same run directory, so this server reads the file the first one wrote.
        s = TestServer.start(run);
        out = TestServer.lines(s, "join Bob", "/op Bob", "as Bob /tellarix when list", "as Bob /tellarix when clear",
                "as Bob /tellarix when list");
        assertTrue(out.contains("#1§r death: §fsay {victim} died"), "the trigger comes back after a restart: " + out);
        assertTrue(out.contains("Removed §e1§r trigger(s)") && out.contains("Triggers: none."), out);
        s.stop();
        // After clear and stop, the file holds an empty JSON array; strip allows a trailing
        // newline.
        assertTrue(Files.readString(run.resolve("tellarix_when.json")).strip().equals("[]"));
    }

    /** Each event kind fires on its own moment with its own subject, and "for" filters by name or team. */
    @Test
    void eventsSubjectsAndFilters() throws Exception {
        StandInServer s = TestServer.start(run);
        // The operator stands at 0 64 0 and the bot Zed at 2 64 0, within reach. Zed joins team
        // red, gets a sword and is told to attack; 300 ticks let the fight end in the operator's
        // death. Killing Zed then fires botdeath for red and teamwiped, since Zed is red's only
        // member.
        String out = TestServer.lines(s, "join Bob 0 64 0", "/op Bob",
                "/tellarix when add botspawn say spawned {player}",
                "/tellarix when add botdeath for red say botdeath {victim}",
                "/tellarix when add botdeath for Nobody say never",
                "/tellarix when add playerdeath say playerdeath {victim} by {killer}",
                "/tellarix when add kill say kill {player} got {victim}",
                "/tellarix when add teamwiped say wiped {team}",
                "/tellarix spawn Zed 2 64 0", "tick 3", "/tellarix team create red addbot Zed",
                "/give Zed diamond_sword", "/tellarix attack Bob Zed", "tick 300", "/kill Zed", "tick");
        assertTrue(out.contains("[Server] spawned Zed"), out);
        assertTrue(out.contains("[Server] playerdeath Bob by Zed"), out);
        assertTrue(out.contains("[Server] kill Zed got Bob"), "kill: {player} is the killer: " + out);
        assertTrue(out.contains("[Server] botdeath Zed") && out.contains("[Server] wiped red"), out);
        // "for Nobody" matches no one, and botdeath must not fire for the real player's death.
        assertFalse(out.contains("[Server] never") || out.contains("botdeath Bob"), out);
        s.stop();
    }

    /** A hand-edited file: unknown events are skipped, numbering resumes after the highest id, a leading slash is dropped. */
    @Test
    void loadsWhatItCanAndNumbersOn() throws Exception {
        // Of ids 2, 7 and 5, the sunrise entry (id 7) is dropped. The asserted next id is 6, which
        // follows 5, the highest id among the kept entries.
        Files.writeString(run.resolve("tellarix_when.json"), """
                [{"id": 2, "event": "kill", "command": "say a"},
                 {"id": 7, "event": "sunrise", "command": "say b"},
                 {"id": 5, "event": "totempop", "who": "red", "command": "say c"}]""");
        StandInServer s = TestServer.start(run);
        // Typed as "/say d" but listed as "say d", without the slash.
        String out = TestServer.lines(s, "/tellarix when add death /say d", "/tellarix when list");
        assertTrue(out.contains("Added trigger §e#6§r: when death, run §fsay d§r."), out);
        assertTrue(out.contains("#2§r kill: §fsay a") && out.contains("#5§r totempop for red: §fsay c"), out);
        assertFalse(out.contains("say b"), out);
        s.stop();
    }
}
