/*
 * Covers what happens around the commands rather than inside them. A blocklist cache file refuses
 * listed players every spelling of /tellarix. A local HTTP server answers the update check, and a
 * fake dependent jar in plugins/ counts as an extension. Operators hear the resulting notices once
 * per run, and bots join without an nLogin accounts file. The cache and the update URL property
 * are set once before all tests and removed after, while each test gets its own run folder and
 * jar.
 */
package tellarix.access;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import net.minecraft.server.StandInServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.TestServer;

/** Job 23: the blocklist refuses /tellarix lines; ops hear the extension and update notices; bots join without nLogin. */
class AccessNoticesTest {
    /** The blocklist cache is read once per process, from config/ under the working folder. */
    private static final Path CACHE = Path.of("config", "tellarix-blocked.json");
    /**
     * This local HTTP server answers every path with the same JSON version, so the update check
     * always finds v99.0.1.
     */
    private static HttpServer updates;
    /**
     * This records whether config/ was missing before the tests, so cleanup deletes only a folder
     * the tests created.
     */
    private static boolean madeConfig;

    @TempDir Path run;

    @BeforeAll
    static void cacheAndUpdateServer() throws Exception {
        // The check must come before createDirectories, which would otherwise always make the
        // folder exist.
        madeConfig = !Files.exists(CACHE.getParent());
        Files.createDirectories(CACHE.getParent());
        // The entry has padding spaces and capitals, yet Eve is refused, so the match trims the
        // entry and ignores case.
        Files.writeString(CACHE, "{\"players\": [\" EVE \"]}");
        // Port 0 lets the OS pick a free port; the real one is read back with getAddress for the
        // URL.
        updates = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        updates.createContext("/", x -> {
            byte[] b = "{\"version\": \"v99.0.1\"}".getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        updates.start();
        // The property points the plug-in's update check at the local server; it is set before any
        // start in this class.
        System.setProperty("tellarix.update.url", "http://127.0.0.1:" + updates.getAddress().getPort() + "/latest");
    }

    @AfterAll
    static void cleanUp() throws Exception {
        updates.stop(0);
        Files.delete(CACHE);
        if (madeConfig) Files.delete(CACHE.getParent());
    }

    /** A plug-in jar in plugins/ that depends on TellaRix: an extension. */
    @BeforeEach
    void extension() throws Exception {
        Files.createDirectories(run.resolve("plugins"));
        // The jar holds only a plugin.yml whose depend list names TellaRix, and that is enough for
        // it to be listed as an extension.
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(run.resolve("plugins/Addon.jar")))) {
            z.putNextEntry(new ZipEntry("plugin.yml"));
            z.write("name: Addon\nversion: 1\ndepend: [TellaRix]\n".getBytes());
            z.closeEntry();
        }
    }

    @Test
    void blockedRefusedOpsToldBotsJoinWithoutNLogin() throws Exception {
        StandInServer s = TestServer.start(run);
        String out = TestServer.lines(s, "join Eve", "/op Eve", "as Eve /tellarix settings list", "join Bob", "/op Bob", "quit Bob");
        assertTrue(out.contains("[Eve] [TellaRix] §cEve can't run TellaRix commands."), out);
        assertFalse(out.contains("Settings (Global)"), out);
        // The notices arrive on a rejoin after the background update check has finished.
        out = rejoinUntilToldOfUpdate(s, "Bob");
        assertTrue(out.contains("[Bob] §8[§6TellaRix§8] §7Extensions installed: §fAddon"), out);
        assertTrue(out.contains("[Bob] §8[§6TellaRix§8] §eExtensions that change combat or movement are not recommended."), out);
        assertTrue(out.contains("[Bob] §8[§6TellaRix§8] §eTellaRix §fv99.0.1 §eis out; this server runs §f1.0.0§e."), out);
        assertTrue(Files.isDirectory(run.resolve("plugins/TellaRix")), "the config folder is made");

        // The spawned bot Zed shows up in /list, yet no nLogin accounts file is written.
        out = TestServer.lines(s, "/tellarix spawn Zed", "tick 5", "/list");
        assertTrue(out.contains("online: Eve, Bob, Zed"), out);
        assertFalse(Files.exists(run.resolve("plugins/TellaRix/nlogin-bot-accounts.txt")));
        s.stop();
    }

    /** Every spelling of the command is refused and nothing else; notices go to operators only, once a run. */
    @Test
    void refusalSpellingsAndWhoIsTold() throws Exception {
        StandInServer s = TestServer.start(run);
        String out = TestServer.lines(s, "join Eve", "/op Eve", "as Eve /TellaRix:TELLARIX", "as Eve /tellarix  kill Zed",
                "as Eve /list");
        // Three pieces means the refusal appears exactly twice: once for the namespaced upper-case
        // form and once for the double-spaced one, while /list is not refused.
        assertTrue(out.split("can't run TellaRix commands").length == 3, out);
        assertTrue(out.contains("[Eve] There are 1 of a max of 20 players online"), out);

        // Ann joins without /op, so she must receive no TellaRix notice.
        out = rejoinUntilToldOfUpdate(s, "Eve") + TestServer.lines(s, "join Ann", "tick");
        assertFalse(out.contains("[Ann] §8[§6TellaRix"), "a non-operator is not told: " + out);
        // Eve has already been told this run, so her rejoin brings nothing new.
        out = TestServer.lines(s, "quit Eve", "join Eve", "tick");
        assertFalse(out.contains("§8[§6TellaRix"), "told once a run: " + out);
        s.stop();
    }

    /** The update check runs in the background after the start: the op rejoins until it has been told (at most 5 s). */
    private static String rejoinUntilToldOfUpdate(StandInServer s, String op) throws InterruptedException {
        StringBuilder b = new StringBuilder();
        // 250 tries with a 20 ms sleep between them cap the wait near 5 seconds; the loop stops as
        // soon as "is out" has been printed.
        for (int i = 0; i < 250 && !b.toString().contains("is out"); i++) {
            b.append(TestServer.lines(s, "quit " + op, "join " + op, "tick"));
            Thread.sleep(20);
        }
        return b.toString();
    }
}
