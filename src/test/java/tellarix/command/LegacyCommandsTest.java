package tellarix.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.StandInServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.TestServer;

/** Jobs 27 and 28: an old spelling runs as the new one for a player and the console; replies stay English. */
class LegacyCommandsTest {
    @TempDir Path run;

    @Test
    void oldTeamSettingsLineRunsAsTheNewOneInEnglish() throws Exception {
        StandInServer s = TestServer.start(run);
        String out = TestServer.lines(s, "join Bob", "/op Bob", "as Bob /tellarix team create Reds",
            "as Bob /tellarix teamsettings Reds retreat on", "/tellarix:tellarix teamsettings Reds retreat",
            "as Bob /tellarix language es", "as Bob /tellarix language auto");
        assertTrue(out.contains("[Bob] [TellaRix] Team §bReds§r §eretreat§r: §foff §7→ §fon"), out);
        assertTrue(out.contains("[Console] [TellaRix] Team §bReds§r §eretreat§r = §fon"), out);
        // The language codes are blank in the first commit: no language to pick, and every reply is English.
        assertTrue(out.contains("[Bob] [TellaRix] Unknown language '§ees§r'.") && out.contains("[Bob] [TellaRix] Language: §eauto§r."), out);
        s.stop();
    }
}
