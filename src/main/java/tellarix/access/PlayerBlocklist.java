/*
 * Decides whether a command sender may use TellaRix commands by checking a set of lowercased
 * names. The set starts empty and is filled from a local cache file on first use. A background
 * HTTP fetch replaces it at server start and again every REFRESH_TICKS ticks, and each successful
 * fetch also rewrites the cache. isTellaRixCommand and refusal let callers recognise the command
 * text and build the message shown to a refused player.
 */
package tellarix.access;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.TellaRix;

/**
 * Holds the lowercased names refused TellaRix commands. The set is swapped whole and never edited,
 * so readers take no lock.
 */
public final class PlayerBlocklist {

    public static final String URL = "https://mods.example/tellarix-extensions/tellarix-blocked.json";

    private static final Path CACHE = Path.of("config", "tellarix-blocked.json");

    private static final Set<String> BUILT_IN = Set.of(
    );

    /**
     * 20 ticks per second times 60 times 30 gives 36000 ticks, about thirty minutes at the normal
     * tick rate.
     */
    private static final int REFRESH_TICKS = 20 * 60 * 30;

    /**
     * volatile so a set swapped in by the HTTP callback thread is seen by readers on other threads
     * without a lock.
     */
    private static volatile Set<String> names = BUILT_IN;
    /**
     * Read and written only inside the synchronized loadCache.
     */
    private static boolean cacheLoaded;
    /**
     * Counts ticks since the last refresh and is reset to zero when it reaches REFRESH_TICKS.
     */
    private static int ticks;

    private PlayerBlocklist() {}

    public static boolean isBlocked(String name) {
        loadCache();
        // Lowercased with Locale.ROOT to match how parse stores names; a null name is never
        // blocked.
        return name != null && names.contains(name.toLowerCase(Locale.ROOT));
    }

    public static boolean isBlocked(CommandSourceStack src) {
        // getPlayer is null for sources that are not a player, such as the console, so those are
        // never blocked.
        ServerPlayer player = src.getPlayer();
        return player != null && isBlocked(player.getGameProfile().name());
    }

    /**
     * Matches "tellarix" or "tellarix <args>" with an optional leading slash and "tellarix:" prefix,
     * ignoring case and outer spaces; "vexbotx" does not match.
     */
    public static boolean isTellaRixCommand(String line) {
        if (line == null) return false;
        String command = line.strip().toLowerCase(Locale.ROOT);
        // Example: " /TellaRix:tellarix list " becomes "tellarix:tellarix list", then "tellarix
        // list", which matches.
        if (command.startsWith("/")) command = command.substring(1);
        if (command.startsWith("tellarix:")) command = command.substring("tellarix:".length());
        // The trailing space keeps longer words such as "tellarixes" from matching.
        return command.equals("tellarix") || command.startsWith("tellarix ");
    }

    public static String refusal(String name) {
        // "§c" is Minecraft's red text formatting code.
        return "[TellaRix] §c" + name + " can't run TellaRix commands.";
    }

    public static void onServerStarted(MinecraftServer server) {
        refreshAsync();
    }

    public static void tick(MinecraftServer server) {
        if (++ticks >= REFRESH_TICKS) {
            ticks = 0;
            refreshAsync();
        }
    }

    private static synchronized void loadCache() {
        if (cacheLoaded) return;
        // The flag is set before the read, so a missing or malformed file is tried only once and
        // names keeps its current set.
        cacheLoaded = true;
        try {
            if (Files.isRegularFile(CACHE)) {
                names = parse(Files.readString(CACHE));
            }
        } catch (Exception ignored) {
        }
    }

    //fetches the list in the background and keeps a local copy for the next start
    private static void refreshAsync() {
        // The cache loads before the fetch starts, so a later first isBlocked call cannot
        // overwrite a freshly fetched set with the older file.
        loadCache();
        HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        HttpRequest req = HttpRequest.newBuilder(URI.create(URL))
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", "TellaRix")
                .GET()
                .build();

        // Request failures end in exceptionally and leave the set unchanged until the next
        // refresh.
        http.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(res -> {
            // Any status other than 200 leaves both the set and the cache file untouched.
            if (res.statusCode() != 200) return;
            try {
                // Parsing happens before the swap, so malformed JSON throws here and neither names
                // nor the cache changes.
                Set<String> fresh = parse(res.body());
                names = fresh;
                Files.createDirectories(CACHE.getParent());
                Files.writeString(CACHE, res.body());
            } catch (Exception e) {
                TellaRix.LOGGER.debug("[TellaRix] block list not updated: {}", e.toString());
            }
        }).exceptionally(failure -> null);
    }

    //accepts either a plain array of names or an object with a "players" array
    private static Set<String> parse(String json) {
        // Example: ["Steve", " ALEX "] gives {"steve", "alex"}; a root that is neither an array
        // nor an object with "players" throws to the caller.
        JsonElement root = JsonParser.parseString(json);
        JsonArray arr = root.isJsonArray() ? root.getAsJsonArray()
                : root.getAsJsonObject().getAsJsonArray("players");
        HashSet<String> out = new HashSet<>();
        for (JsonElement element : arr) {
            out.add(element.getAsString().strip().toLowerCase(Locale.ROOT));
        }
        // Set.copyOf returns an unmodifiable set, which keeps the swapped-in set from being
        // edited.
        return Set.copyOf(out);
    }
}
