/*
 * Checks nicknames and skins on bots, with account lookups answered by a local HTTP server. That
 * server answers two requests: a bulk lookup from name to id, and a profile with textures for each
 * id. It starts once for the class, and the profiles and session host system properties point at
 * it. skinLookups counts profile requests, so the last part can prove that a skin came from the
 * saved cache. Skin PNGs are prepared in the run folder before the server starts, and waitForSkin
 * ticks and sleeps because a new skin can take a while to show.
 */
package tellarix.nick;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.properties.Property;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.minecraft.server.StandInServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.TestServer;

/** Job 20: nicks, PNG skins, team skins and remembered account skins (accounts answered on 127.0.0.1). */
class NickSkinTest {
    @TempDir Path run;
    static HttpServer accounts;
    /**
     * Counts profile requests across the whole class, so tests compare a before and after value
     * rather than an absolute number.
     */
    static final AtomicInteger skinLookups = new AtomicInteger();
    /** The accounts the stand-in account service knows: name to id. */
    static final Map<String, String> IDS = Map.of("notch", "069a79f444e94726a5befca90e38aaf5", "jeb", "853c80ef3c3749fdaa49938b674adae6");

    @BeforeAll
    static void accountService() throws Exception {
        // Port 0 takes any free port on the loopback address, and 8 is the connection backlog.
        accounts = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 8);
        // The body is a JSON array of names. Each name is matched in lower case, unknown ones are
        // left out of the reply, and the status is 200 either way.
        accounts.createContext("/minecraft/profile/lookup/bulk/byname", x -> {
            JsonArray found = new JsonArray();
            for (JsonElement n : JsonParser.parseString(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray()) {
                String id = IDS.get(n.getAsString().toLowerCase());
                if (id != null) found.add(JsonParser.parseString("{\"id\":\"" + id + "\",\"name\":\"" + n.getAsString() + "\"}"));
            }
            reply(x, 200, found.toString());
        });
        // Whatever follows the prefix in the path is taken as the id. An unknown id gets 204 with
        // no body. A known id gets a profile whose textures value is the name plus -skin, so notch
        // gives notch-skin.
        accounts.createContext("/session/minecraft/profile/", x -> {
            skinLookups.incrementAndGet();
            String id = x.getRequestURI().getPath().substring("/session/minecraft/profile/".length());
            String name = IDS.entrySet().stream().filter(e -> e.getValue().equals(id)).map(Map.Entry::getKey).findFirst().orElse(null);
            reply(x, name == null ? 204 : 200, name == null ? null : "{\"id\":\"" + id + "\",\"name\":\"" + name
                + "\",\"properties\":[{\"name\":\"textures\",\"value\":\"" + name + "-skin\",\"signature\":\"sig\"}]}");
        });
        accounts.start();
        String host = "http://127.0.0.1:" + accounts.getAddress().getPort();
        // Both properties stay set for the rest of the JVM, so every account lookup goes to this
        // server.
        System.setProperty("minecraft.api.profiles.host", host);
        System.setProperty("minecraft.api.session.host", host);
    }

    @AfterAll
    static void stopAccountService() {
        accounts.stop(0);
    }

    /**
     * For null json, a length of -1 tells HttpServer that there is no body; otherwise the exact
     * byte length is sent. The exchange is closed in both cases.
     */
    private static void reply(HttpExchange x, int code, String json) throws java.io.IOException {
        byte[] b = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, json == null ? -1 : b.length);
        if (json != null) x.getResponseBody().write(b);
        x.close();
    }

    /** A skin PNG with its cached texture, as an earlier upload leaves them. */
    private static void skinPng(Path dir, String name, String value) throws Exception {
        Files.createDirectories(dir);
        byte[] png = ("png of " + name).getBytes(StandardCharsets.UTF_8);
        Files.write(dir.resolve(name + ".png"), png);
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(png));
        Files.writeString(dir.resolve(name + ".png.tex.json"),
            "{\"sha1\":\"" + sha1 + "\",\"value\":\"" + value + "\",\"signature\":\"sig\"}");
    }

    private static String skin(ServerPlayer p) {
        // Returns the value of the first textures property, or null when the profile has none.
        for (Property t : p.getGameProfile().properties().get("textures")) return t.value();
        return null;
    }

    /** Ticks (and waits) until the player wears the skin, or gives up after 5 s. */
    private static String waitForSkin(StandInServer s, ServerPlayer p, String value) throws InterruptedException {
        // Up to 100 rounds of a 50 ms sleep plus one tick, about 5 s in all. It returns whatever
        // skin is worn by then, so a failed assertion shows it.
        for (int i = 0; i < 100 && !value.equals(skin(p)); i++) {
            Thread.sleep(50);
            s.tick(1);
        }
        return skin(p);
    }

    @Test
    void nicksAndSkins() throws Exception {
        skinPng(run.resolve("tellarix_skins"), "ninja", "ninja-skin");
        skinPng(run.resolve("tellarix_teamskins"), "red", "red-skin");
        StandInServer s = TestServer.start(run);
        // Kai is nicked as Zed. Bob is refused because he is online, and bad-name is refused for
        // its hyphen.
        String out = TestServer.lines(s, "join Bob", "/op Bob", "as Bob /tellarix spawn Kai", "tick 40",
            "as Bob /tellarix nick Kai Zed", "as Bob /tellarix nick Kai Bob", "as Bob /tellarix nick Kai bad-name");
        // Kai is found by the nick, which may show up either as the scoreboard name or as the
        // profile name.
        ServerPlayer kai = s.server().getPlayerList().getPlayers().stream().filter(p -> p.getScoreboardName().equals("Zed")
            || p.getGameProfile().name().equals("Zed")).findFirst().orElseThrow();
        assertTrue(out.contains("§aKai is now nicked as §fZed"), out);
        assertTrue(out.contains("§c'Bob' is already another player's or bot's name"), out);
        assertTrue(out.contains("§cNick must be 1-16 letters/digits/underscores"), out);
        out = TestServer.lines(s, "as Bob /tellarix unnick Zed");
        // unnick by the nick Zed brings the profile name back to Kai.
        assertEquals("Kai", kai.getGameProfile().name(), out);

        // The fourth argument names a skin: ninja comes from the PNG folder, and Notch is looked
        // up as an account through the local server.
        TestServer.lines(s, "as Bob /tellarix nick Kai Zed ninja");
        assertEquals("ninja-skin", waitForSkin(s, kai, "ninja-skin"), "the PNG's cached texture is worn");
        TestServer.lines(s, "as Bob /tellarix nick Kai Zed Notch");
        assertEquals("notch-skin", waitForSkin(s, kai, "notch-skin"), "an account's skin is worn");
        TestServer.lines(s, "as Bob /tellarix unnick Kai", "as Bob /tellarix spawn Jeb", "tick 40");
        assertEquals("jeb-skin", waitForSkin(s, s.server().getPlayerList().getPlayerByName("Jeb"), "jeb-skin"),
            "a new bot gets its account's skin");

        out = TestServer.lines(s, "as Bob /tellarix team create red addbot Kai", "as Bob /tellarix team red skin red");
        assertEquals("red-skin", waitForSkin(s, kai, "red-skin"), out);
        out = TestServer.lines(s, "as Bob /tellarix team skins", "as Bob /tellarix team red skin clear", "tick 20");
        // 1/1 wearing means that Kai, the team's single member, wears the red skin.
        assertTrue(out.contains("Team skins in §etellarix_teamskins/§r: §fred") && out.contains("§ered§7=§fred§7 (1/1 wearing)"), out);
        assertTrue(!"red-skin".equals(skin(kai)), "out of uniform");
        s.stop();

        // The account skin fetched from the server is saved to
        // plugins/TellaRix/tellarix_skins.json.
        assertTrue(Files.readString(run.resolve("plugins/TellaRix/tellarix_skins.json")).contains("notch-skin"));
        int lookups = skinLookups.get();
        // A new server on the same folder. The bot Notch must get the saved skin without any new
        // profile request.
        s = TestServer.start(run);
        TestServer.lines(s, "join Bob", "/op Bob", "as Bob /tellarix spawn Notch", "tick 40");
        assertEquals("notch-skin", skin(s.server().getPlayerList().getPlayerByName("Notch")), "a remembered account skin");
        assertEquals(lookups, skinLookups.get(), "from memory, not asked again");
        s.stop();
    }
}
