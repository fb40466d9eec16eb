package tellarix.update;

import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.TellaRix;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.i18n.VexText;
import tellarix.platform.Platform;

/**
 * Tells operators, once per uuid per server run, that a newer TellaRix is out. The latest version
 * is fetched once the server has started, in the background, from the address in the system
 * property {@code tellarix.update.url} (a plain version, or JSON with a "version" field); without
 * that property nothing is fetched and nobody is told.
 */
public final class UpdateNotice {

    private static final String URL_PROPERTY = "tellarix.update.url";

    private static final Set<UUID> TOLD = ConcurrentHashMap.newKeySet();

    /** The newer version found, or null. */
    private static volatile String latest;

    private UpdateNotice() {}

    public static void onServerStarted(MinecraftServer server) {
        String url = System.getProperty(URL_PROPERTY, "").strip();
        if (url.isEmpty()) return;
        String current = Platform.get().modVersion();
        try {
            HttpClient http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(15))
                    .header("User-Agent", "TellaRix")
                    .GET()
                    .build();
            http.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(res -> {
                if (res.statusCode() != 200) return;
                String body = res.body().strip();
                String v = body.startsWith("{")
                        ? JsonParser.parseString(body).getAsJsonObject().get("version").getAsString().strip() : body;
                if (newer(v, current)) {
                    latest = v;
                    TellaRix.LOGGER.info("[TellaRix] TellaRix {} is out; this server runs {}.", v, current);
                }
            }).exceptionally(failure -> {
                TellaRix.LOGGER.debug("[TellaRix] update check failed: {}", failure.toString());
                return null;
            });
        } catch (RuntimeException e) {
            TellaRix.LOGGER.debug("[TellaRix] update address {} unusable: {}", url, e.toString());
        }
    }

    /** Tells an operator who has not been told yet, if a newer version was found. */
    public static void join(ServerPlayer player, MinecraftServer server) {
        String v = latest;
        if (v == null || player == null || player instanceof BotPlayer) return;
        var src = player.createCommandSourceStack();
        if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(src)) return;
        if (!TOLD.add(player.getUUID())) return;
        String current = Platform.get().modVersion();
        server.execute(() -> src.sendSystemMessage(VexText.literal(src,
                "§8[§6TellaRix§8] §eTellaRix §f" + v + " §eis out; this server runs §f" + current + "§e.")));
    }

    /** Compares the numbers in two versions in order, e.g. 3.1.76 < 3.1.100 < v3.2. */
    private static boolean newer(String a, String b) {
        String[] x = a.replaceFirst("^[^0-9]+", "").split("[^0-9]+");
        String[] y = b.replaceFirst("^[^0-9]+", "").split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return p > q;
        }
        return false;
    }
}
