/*
 * Tests for stats reports and combat recording. Before each test, a JDK HttpServer on a free local
 * port collects every request body into reports, and the Stats URL property is pointed at it. The
 * tests run commands through TestServer.lines and take the CSV path from the chat output. They
 * check rows in the CSV file, and after the server stops they check what was posted. The HTTP
 * server is stopped after each test.
 */
package tellarix.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import net.minecraft.server.StandInServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.TestServer;

/** Job 24: stats tallies sent to an address on this machine, hits seen by TierLab's hook, combat recorded to CSV. */
class StatsRecordingTest {
    @TempDir Path run;
    private HttpServer stats;
    /**
     * Synchronized because the handler adds from the HTTP server's threads while the test thread
     * reads the list.
     */
    private final List<String> reports = Collections.synchronizedList(new ArrayList<>());

    @BeforeEach
    void statsServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        stats = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stats.createContext("/", x -> {
            reports.add(new String(x.getRequestBody().readAllBytes()));
            // Status 204 with length -1 sends no body, and close ends the exchange.
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        stats.start();
        // The real port is read back because 0 was asked for. The property is set before the test
        // starts its server.
        System.setProperty(Stats.URL_PROPERTY, "http://127.0.0.1:" + stats.getAddress().getPort() + "/stats");
    }

    @AfterEach
    void stopStatsServer() {
        // Stops with no wait for open exchanges.
        stats.stop(0);
    }

    @Test
    void talliesSentAndCombatRecorded() throws Exception {
        StandInServer s = TestServer.start(run);
        // Bob hits the bot with a sword, selects hotbar slot 4, and is then attacked by an armed
        // Zed for 300 ticks before Zed is killed.
        String out = TestServer.lines(s, "join Bob 0 64 0", "/op Bob", "as Bob /tellarix settings stats on",
                "as Bob /tellarix record start", "/tellarix spawn Zed 2 64 0", "tick 3", "/give Bob diamond_sword",
                "attack Bob Zed", "hold Bob 4", "/give Zed diamond_sword", "/tellarix attack Bob Zed", "tick 300",
                "/kill Zed", "tick", "/tellarix record stop");
        assertEquals(4, s.server().getPlayerList().getPlayerByName("Bob").getInventory().getSelectedSlot(), "input passes the hooks");
        assertTrue(out.contains("Bob was slain by Zed"), out);
        // Takes the text between "Combat recording: §e" and the next §. With no match, replaceAll
        // returns the whole output, and reading it as a path fails.
        String file = out.replaceAll("(?s).*Combat recording: §e([^§]*)§r.*", "$1");
        List<String> rows = Files.readAllLines(Path.of(file));
        assertTrue(Path.of(file).getFileName().toString().matches("combat-\\d+\\.csv") && rows.get(0).startsWith("tick,kind,name"), file);
        // Damage is written with three decimals, and the column after the name reads false for
        // Bob's hit and true for the bot's.
        assertTrue(rows.stream().anyMatch(r -> r.contains(",HIT,Bob,false,") && r.contains(",Zed,7.000,")), "Bob's hit");
        assertTrue(rows.stream().anyMatch(r -> r.contains(",HIT,Zed,true,") && r.contains(",Bob,")), "the bot's hits");
        assertTrue(rows.stream().anyMatch(r -> r.contains(",STATE,Bob,")));
        s.stop();

        // Exactly one request, sent when the server stops.
        assertEquals(1, reports.size(), "the last report goes out on stop");
        JsonObject report = JsonParser.parseString(reports.get(0)).getAsJsonObject();
        JsonObject counts = report.getAsJsonObject("counts"), commands = report.getAsJsonObject("commands");
        assertEquals(1, counts.get("kills").getAsInt(), report.toString());
        assertEquals(1, counts.get("kills_player").getAsInt(), report.toString());
        assertEquals(1, counts.get("bot_deaths").getAsInt(), report.toString());
        // Both record start and record stop are counted.
        assertEquals(2, commands.get("record").getAsInt(), report.toString());
        assertEquals(1, commands.get("spawn").getAsInt(), report.toString());
    }

    /** With stats off nothing is counted or sent; a stop with no start writes nothing; a focus records only players near it. */
    @Test
    void statsOffRecordingEmptyAndFocused() throws Exception {
        StandInServer s = TestServer.start(run);
        // Far is 200 blocks away, and stopping before any start gives the nothing-recorded reply.
        String out = TestServer.lines(s, "join Bob 0 64 0", "join Far 200 64 0", "/op Bob", "as Bob /tellarix settings stats off",
                "as Bob /tellarix record stop", "as Bob /tellarix record start Bob", "tick 5", "as Bob /tellarix record stop");
        assertTrue(out.contains("[Bob] [TellaRix] Nothing was recorded."), out);
        List<String> rows = Files.readAllLines(Path.of(out.replaceAll("(?s).*Combat recording: §e([^§]*)§r.*", "$1")));
        // The 5 ticks give one STATE row per tick for Bob, plus the header.
        assertEquals(6, rows.size(), "a header and five STATE rows of Bob: " + rows);
        assertTrue(rows.stream().noneMatch(r -> r.contains(",Far,")), rows.toString());
        s.stop();
        // With stats off, not even the stop sends a report.
        assertTrue(reports.isEmpty(), reports.toString());
    }
}
