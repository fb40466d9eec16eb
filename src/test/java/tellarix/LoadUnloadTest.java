/*
 * Runs the plug-in through a full start, use, stop and restart in one temporary run folder. Typed
 * lines go through TestServer, and the static BotSettings fields are read directly to see what a
 * command changed. The second start in the same folder must read the settings file the first stop
 * wrote.
 */
package tellarix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.StandInServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the plug-in loads, answers /tellarix, has its listeners in, saves its state on stop and loads it on the next start. */
class LoadUnloadTest {
    @TempDir Path run;

    @Test
    void enablesAnswersSavesAndLoadsAgain() throws Exception {
        StandInServer s = TestServer.start(run);
        String out = TestServer.lines(s, "join Bob", "/op Bob", "as Bob /tellarix settings list", "/tellarix team create Red",
            "as Bob /tellarix teamsettings Red retreat", "/tellarix settings retreat on");
        assertTrue(out.contains("[Bob] [TellaRix] Settings (Global):"), out);
        assertTrue(out.contains("[Bob] [TellaRix] Team §bRed§r §eretreat§r = "), "the listeners are in: an old spelling is rewritten: " + out);
        assertTrue(BotSettings.retreat);
        s.tick(5);
        s.stop();
        assertTrue(Files.readString(run.resolve("tellarix_settings.json")).contains("retreat"));

        // Clearing the static field first means the assertion after the restart can only pass if
        // the start reads retreat back from tellarix_settings.json.
        BotSettings.retreat = false;
        s = TestServer.start(run);
        assertTrue(BotSettings.retreat, "the saved setting comes back on the next start");
        s.stop();
    }
}
