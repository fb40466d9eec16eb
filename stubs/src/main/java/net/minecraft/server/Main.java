// Stand-in for the Minecraft server (net.minecraft): the main class; starts the stand-in server in a run folder and feeds it standard input line by line.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {
    /** {@code args[0]}: the run folder (default: the current folder). Ends on "stop" or the end of input. */
    public static void main(String[] args) throws IOException {
        // With slf4j-simple on the class path the plug-in's log goes to standard output too.
        if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) {
            System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        }
        StandInServer server = StandInServer.start(Path.of(args.length > 0 ? args[0] : "."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.isRunning() && (line = in.readLine()) != null; ) {
            try {
                server.line(line);
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
        }
        server.stop();
        System.out.flush();
        System.exit(0);
    }
}
