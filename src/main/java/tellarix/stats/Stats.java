package tellarix.stats;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;

import tellarix.BotSettings;
import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.extensions.ExtensionNotice;
import tellarix.team.TeamManager;

/**
 * Anonymous usage tallies for the public stats page (the {@code stats} setting). Counts are kept
 * on the server thread, sent every thirty minutes and when the server stops, then start again
 * from zero. Never player names, UUIDs, IPs, coordinates or chat.
 */
public final class Stats {

    public static final String URL = "https://stats.example/tellarix/stats";

    /** Overrides {@link #URL}; an empty value sends nothing. */
    public static final String URL_PROPERTY = "tellarix.stats.url";

    private static final int SEND_TICKS = 20 * 60 * 30;
    private static final int SAMPLE_TICKS = 20 * 60;
    private static final int TOP_NAMES = 10;

    private static final Map<String, Long> COUNTS = new HashMap<>();
    private static final Map<String, Long> COMMANDS = new HashMap<>();
    /** Bot name to the minutes it was seen online since the last send. */
    private static final Map<String, Long> NAMES = new HashMap<>();
    private static int ticks;

    private Stats() {}

    public static boolean enabled() {
        return BotSettings.statsEnabled;
    }

    public static void inc(String key) {
        add(key, 1);
    }

    public static void add(String key, long n) {
        COUNTS.merge(key, n, Long::sum);
    }

    /** A kill by a bot; the victim is a bot, another player or a mob. */
    public static void kill(boolean victimIsBot, boolean victimIsPlayer) {
        inc("kills");
        inc(victimIsBot ? "kills_bot" : victimIsPlayer ? "kills_player" : "kills_mob");
    }

    /** A {@code /tellarix} subcommand, {@code "bare"} for none. */
    public static void command(String sub) {
        COMMANDS.merge(sub, 1L, Long::sum);
    }

    public static void tick(MinecraftServer server) {
        // Turning the setting off drops what was counted, so none of it is sent later.
        if (!enabled()) {
            clear();
            ticks = 0;
            return;
        }
        if (++ticks % SAMPLE_TICKS == 0) {
            for (String name : BotManager.getBotNames()) NAMES.merge(name, 1L, Long::sum);
        }
        if (ticks >= SEND_TICKS) {
            ticks = 0;
            send();
        }
    }

    /** The last report of the run; waits a few seconds for it so the JVM does not exit first. */
    public static void stopping(MinecraftServer server) {
        ticks = 0;
        if (!enabled()) {
            clear();
            return;
        }
        try {
            send().get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            TellaRix.LOGGER.debug("[TellaRix] last stats report not sent: {}", e.toString());
        }
    }

    /** Builds the report on the calling thread and posts it on the HTTP client's threads. */
    private static CompletableFuture<?> send() {
        JsonObject o = new JsonObject();
        o.addProperty("bots_online", BotManager.getBotNames().size());
        o.addProperty("teams", TeamManager.teamNames().size());
        JsonObject counts = new JsonObject();
        COUNTS.forEach(counts::addProperty);
        o.add("counts", counts);
        JsonObject commands = new JsonObject();
        COMMANDS.forEach(commands::addProperty);
        o.add("commands", commands);
        JsonArray addons = new JsonArray();
        ExtensionNotice.installed().forEach(addons::add);
        o.add("addons", addons);
        JsonArray names = new JsonArray();
        NAMES.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(TOP_NAMES)
                .forEach(e -> names.add(e.getKey()));
        o.add("bot_names", names);
        clear();

        String url = System.getProperty(URL_PROPERTY, URL).strip();
        if (url.isEmpty()) return CompletableFuture.completedFuture(null);
        try {
            HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(15))
                    .header("User-Agent", "TellaRix")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(o.toString()))
                    .build();
            return http.sendAsync(req, HttpResponse.BodyHandlers.discarding()).exceptionally(failure -> {
                TellaRix.LOGGER.debug("[TellaRix] stats report not sent: {}", failure.toString());
                return null;
            });
        } catch (RuntimeException e) {
            TellaRix.LOGGER.debug("[TellaRix] stats address {} unusable: {}", url, e.toString());
            return CompletableFuture.completedFuture(null);
        }
    }

    private static void clear() {
        COUNTS.clear();
        COMMANDS.clear();
        NAMES.clear();
    }
}
