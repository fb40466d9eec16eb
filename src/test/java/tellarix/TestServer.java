package tellarix;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.StandInServer;

import tellarix.paper.TellaRixPaper;

/** The stand-in server started in a run folder with the real plug-in enabled, as the start does. */
public final class TestServer {
    private TestServer() {}

    /** Starts the server; a start after a stop in the same JVM stands for a new server process. */
    public static StandInServer start(Path run) throws Exception {
        Field installed = Class.forName("tellarix.platform.Platform$Holder").getDeclaredField("INSTANCE");
        installed.setAccessible(true);
        installed.set(null, null);
        StandInServer s = StandInServer.start(run, null);
        s.enable(TellaRixPaper.class);
        return s;
    }

    /** Runs the lines in order and returns everything they printed. */
    public static String lines(StandInServer s, String... lines) {
        StringBuilder b = new StringBuilder();
        for (String l : lines) for (String out : s.line(l)) b.append(out).append('\n');
        return b.toString();
    }

    public static boolean printed(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }
}
