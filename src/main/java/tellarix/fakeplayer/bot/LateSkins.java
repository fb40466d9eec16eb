package tellarix.fakeplayer.bot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.TellaRix;
import tellarix.nick.NickManager;
import tellarix.platform.Platform;

/**
 * Gives {@link BotPlayer bot accounts} their real skins.
 *
 * <p>Bots that join without textures are queued, and their skins are fetched from Mojang
 * through one worker thread, backing off whenever Mojang answers with anything but success.
 * Each skin is shown the moment it arrives, and a periodic sweep puts remembered skins on
 * bots that still have none.
 *
 * <p>Fetched skins are remembered by name and stored in the config directory.
 */
public final class LateSkins {
    private LateSkins() {}

    static final String PROFILES_HOST = System.getProperty("minecraft.api.profiles.host", "https://api.mojang.com");
    static final String SESSION_HOST = System.getProperty("minecraft.api.session.host", "https://sessionserver.mojang.com");

    /** Bulk id lookup pace; up to 10 names go in one request. */
    private static final long ID_GAP_MS = 1000;

    /** Skin-fetch pace. Starts optimistic and widens whenever Mojang says stop. */
    private static final long SKIN_GAP_MIN_MS = 350;
    private static final long SKIN_GAP_MAX_MS = 2000;

    /** Pause after a refused request, doubled on repeats, reset once requests flow again. */
    private static final long PAUSE_MIN_MS = 30_000;
    private static final long PAUSE_MAX_MS = 2 * 60_000;

    /** How often bots without a skin are re-checked for one that became known meanwhile. */
    private static final long SWEEP_MS = 15_000;

    /** Stored skins this old are dropped on load; the store holds at most KEEP_MAX names. */
    private static final long KEEP_DAYS = 30;
    private static final int KEEP_MAX = 5000;

    private static final Map<String, String[]> SKINS = new ConcurrentHashMap<>(); // lower -> {value, signature, dayStored}
    private static volatile boolean loaded;
    private static volatile boolean dirty;
    private static volatile long savedAt;

    /** lowercase name -> display name still waiting for a skin */
    private static final Map<String, String> WAITING = new LinkedHashMap<>();
    /**
     * This holds keys with a known id that still need a skin. It is only touched under the WAITING
     * lock.
     */
    private static final ArrayDeque<String> NEED_SKIN = new ArrayDeque<>();
    private static final Map<String, UUID> IDS = new ConcurrentHashMap<>();
    private static final Set<String> NO_SKIN = ConcurrentHashMap.newKeySet(); // answered before: steer clear

    private static Thread worker;
    private static volatile MinecraftServer server;
    /**
     * skinGap, pause and successes are only read and written on the worker thread.
     */
    private static long skinGap = SKIN_GAP_MIN_MS;
    private static long pause = PAUSE_MIN_MS;
    /** For the progress lines: bots skinned since the last line. */
    private static int doneSinceLog;
    /** Clean answers since the last slow-down -- enough of them forgives a bit of the caution. */
    private static int successes;

    /** When the last "N to go" line was said, for the progress chatter. */
    private static long lastProgress;

    /**
     * The profile with a remembered skin added. Only applied when the profile carries
     * no skin of its own -- it never replaces a real one.
     */
    static GameProfile withRemembered(GameProfile gp) {
        // A remembered skin never replaces textures the profile already has.
        if (gp == null || gp.name() == null || hasTextures(gp)) return gp;
        load();
        String[] skin = SKINS.get(gp.name().toLowerCase(Locale.ROOT));
        if (skin == null) return gp;
        // If adding the textures fails, the profile is returned as it came.
        try { return BotPlayer.withTextures(gp, skin[0], skin[1]); }
        catch (Throwable t) { return gp; }
    }

    /** Whether a skin for this name is remembered. */
    static boolean has(String name) {
        load();
        return name != null && SKINS.containsKey(name.toLowerCase(Locale.ROOT));
    }

    /** Remember the skin of a resolved profile under this name. */
    static void remember(String name, GameProfile resolved) {
        if (name == null || resolved == null) return;
        // Only the first textures property is kept. A profile with none stores nothing.
        for (Property p : resolved.properties().get("textures")) {
            put(name.toLowerCase(Locale.ROOT), p.value(), p.signature());
            return;
        }
    }

    /** A bot without a skin just joined: queue it for its skin. */
    static void joined(MinecraftServer srv, BotPlayer bot) {
        try {
            if (hasTextures(bot.getGameProfile())) return;
            String name = bot.getGameProfile().name();
            String key = name.toLowerCase(Locale.ROOT);
            // Names known to have no account, or already answered with no skin, are never queued.
            if (BotPlayer.knownNoAccount(key) || NO_SKIN.contains(key)) return; // will never get one

            server = srv;
            synchronized (WAITING) {
                // putIfAbsent keeps a bot from being queued twice. The worker is created only
                // once, on the first bot queued.
                if (WAITING.putIfAbsent(key, name) != null) return; // already on the list
                if (worker == null) {
                    worker = new Thread(LateSkins::run, "TellaRix Skins");
                    worker.setDaemon(true);
                    worker.start();
                }
                WAITING.notifyAll();
            }
        } catch (Throwable t) {
            TellaRix.LOGGER.debug("[TellaRix] skin queue: {}", t.toString());
        }
    }

    static boolean hasTextures(GameProfile gp) {
        return gp != null && !gp.properties().get("textures").isEmpty();
    }

    /** Number of bots still waiting for a skin. */
    public static int waiting() { synchronized (WAITING) { return WAITING.size(); } }

    private static void run() {
        long lastIds = 0, lastSkin = 0, lastSweep = System.currentTimeMillis();
        while (true) {
            try {
                // Every so often look over the bots still without a skin, on the server thread.
                if (System.currentTimeMillis() - lastSweep >= SWEEP_MS) {
                    lastSweep = System.currentTimeMillis();
                    MinecraftServer srv = server;
                    // The sweep touches players, so it runs on the server thread.
                    if (srv != null && srv.isRunning()) srv.execute(() -> sweep(srv));
                }

                List<String> idBatch = new ArrayList<>();
                String skinKey = null;
                synchronized (WAITING) {
                    if (WAITING.isEmpty()) {
                        if (doneSinceLog > 0) {
                            TellaRix.LOGGER.info("[TellaRix] Skins: the last {} waiting bot skin(s) are on.",
                                    doneSinceLog);
                            doneSinceLog = 0;
                        }
                        // A forced save runs whenever the queue empties.
                        save(true);
                        // The timed wait keeps sweeps running while idle. joined() wakes the
                        // worker early.
                        WAITING.wait(SWEEP_MS);
                        continue;
                    }
                    long now = System.currentTimeMillis();
                    // A skin fetch that is due always goes before an id lookup, so known ids are
                    // used before new names are looked up.
                    if (!NEED_SKIN.isEmpty() && now - lastSkin >= skinGap) {
                        skinKey = NEED_SKIN.poll();
                    } else if (now - lastIds >= ID_GAP_MS) {
                        for (String key : WAITING.keySet()) {
                            // Keys that already have an id are either queued for a skin or being
                            // fetched, so they stay out of the batch.
                            if (IDS.containsKey(key)) continue;
                            UUID id = BotPlayer.knownId(key); // ids already known skip the lookup
                            if (id != null) { IDS.put(key, id); NEED_SKIN.add(key); continue; }
                            idBatch.add(key);
                            // The bulk lookup takes at most 10 names per request.
                            if (idBatch.size() == 10) break;
                        }
                    }
                }

                if (skinKey != null) {
                    lastSkin = System.currentTimeMillis();
                    if (!fetchSkin(skinKey)) slowDown(skinKey, null);
                } else if (!idBatch.isEmpty()) {
                    lastIds = System.currentTimeMillis();
                    if (!fetchIds(idBatch)) slowDown(null, idBatch);
                } else {
                    Thread.sleep(50); // nothing due yet
                }
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                TellaRix.LOGGER.debug("[TellaRix] skin queue: {}", t.toString());
                // Any other failure pauses the loop for 5 s and then carries on. Only an interrupt
                // ends the worker.
                try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
            }
        }
    }

    /** Mojang said stop for now: put the work back and back off. */
    private static void slowDown(String skinKey, List<String> idBatch) throws InterruptedException {
        synchronized (WAITING) {
            // The refused skin key goes to the front so it is retried first. A refused id batch
            // needs no putting back, because its keys are still in WAITING without an id and the
            // next scan picks them up again.
            if (skinKey != null && WAITING.containsKey(skinKey)) NEED_SKIN.addFirst(skinKey);
        }
        long wait = pause;
        // The pause doubles on each refusal in a row: 30 s, 60 s, then 120 s, where it stays until
        // a run of successes resets it.
        pause = Math.min(PAUSE_MAX_MS, pause * 2);
        // Each refusal widens the skin gap by half, capped at the maximum: 350, 525, 787, 1180,
        // 1770, then 2000 ms.
        skinGap = Math.min(SKIN_GAP_MAX_MS, skinGap * 3 / 2);
        successes = 0;
        TellaRix.LOGGER.info("[TellaRix] Skins: Mojang asked to slow down. {} bot skin(s) still to fetch, carrying on in {} s.",
                waiting(), wait / 1000);
        Thread.sleep(wait);
    }

    private static void succeeded() {
        // A run of clean answers resets the pause and narrows the gap a little.
        if (++successes >= 20) {
            successes = 0;
            pause = PAUSE_MIN_MS;
            // Narrowing by a fifth walks back down from the cap: 2000, 1600, 1280, 1024, 819, 655,
            // 524, 419, then the 350 ms floor.
            skinGap = Math.max(SKIN_GAP_MIN_MS, skinGap * 4 / 5);
        }
    }

    /** Returns false when the request was refused or failed (and nothing was consumed). */
    private static boolean fetchIds(List<String> keys) {
        try {
            JsonArray body = new JsonArray();
            synchronized (WAITING) {
                // Sends the display name, or the key itself if the entry has already left the
                // list.
                for (String k : keys) body.add(WAITING.getOrDefault(k, k));
            }
            HttpURLConnection c = open(PROFILES_HOST + "/minecraft/profile/lookup/bulk/byname");
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            int code = c.getResponseCode();
            // Reading the error body lets the connection be reused before giving up.
            if (code != 200) { drain(c); return false; }

            JsonElement root;
            try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                root = JsonParser.parseReader(in);
            }
            Map<String, UUID> found = new HashMap<>();
            if (root.isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray()) {
                    JsonObject o = el.getAsJsonObject();
                    // The name is lowercased so the answer matches the lowercase keys, whatever
                    // case the reply uses.
                    found.put(o.get("name").getAsString().toLowerCase(Locale.ROOT), dashed(o.get("id").getAsString()));
                }
            }
            synchronized (WAITING) {
                for (String k : keys) {
                    UUID id = found.get(k);
                    if (id != null) {
                        IDS.put(k, id);
                        BotPlayer.rememberId(k, id);
                        if (WAITING.containsKey(k)) NEED_SKIN.add(k);
                    } else {
                        // Any name missing from the answer, for whatever reason, is recorded as
                        // having no account and dropped from the list for good.
                        BotPlayer.rememberNoAccount(k); // no account by that name
                        WAITING.remove(k);
                    }
                }
            }
            succeeded();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean fetchSkin(String key) {
        UUID id = IDS.get(key);
        String name;
        synchronized (WAITING) { name = WAITING.get(key); }
        // This returns true on purpose: a key that left the list is not a refusal and must not
        // trigger a slow-down.
        if (id == null || name == null) { done(key); return true; }  // lost its spot on the list
        try {
            // The session server wants the id without dashes. unsigned=false asks for the
            // signature too.
            HttpURLConnection c = open(SESSION_HOST + "/session/minecraft/profile/" + id.toString().replace("-", "") + "?unsigned=false");
            int code = c.getResponseCode();
            // A 204 or 404 is an answer meaning there is no skin, not a refusal. The name is
            // remembered so it is never queued again.
            if (code == 204 || code == 404) {
                drain(c);
                NO_SKIN.add(key);
                done(key); // answered: it has no skin
                return true;
            }
            // Any other status puts the key back and backs off through the caller.
            if (code != 200) { drain(c); return false; } // 429 among them: slow down
            JsonObject o;
            try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                o = JsonParser.parseReader(in).getAsJsonObject();
            }
            String value = null, signature = null;
            if (o.has("properties")) {
                for (JsonElement el : o.getAsJsonArray("properties")) {
                    JsonObject p = el.getAsJsonObject();
                    if (!"textures".equals(p.get("name").getAsString())) continue;
                    value = p.get("value").getAsString();
                    signature = p.has("signature") ? p.get("signature").getAsString() : null;
                }
            }
            // A 200 without a textures property is treated the same way as a 204.
            if (value == null) NO_SKIN.add(key); // a 200 with no textures is still "no skin"
            if (value != null) {
                put(key, value, signature);
                // The lambda below needs effectively final copies of these values.
                String v = value, s = signature;
                MinecraftServer srv = server;
                // The skin is put on the bot on the server thread, never on this worker.
                if (srv != null) srv.execute(() -> wear(srv, name, v, s));
            }
            done(key);
            succeeded();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void done(String key) {
        synchronized (WAITING) {
            WAITING.remove(key);
            doneSinceLog++;
            // A progress line at most every 30 seconds while work remains.
            long now = System.currentTimeMillis();
            if (!WAITING.isEmpty() && now - lastProgress >= 30_000L) {
                lastProgress = now;
                TellaRix.LOGGER.info("[TellaRix] Skins: {} more bot skin(s) fetched, {} still to go.",
                        doneSinceLog, WAITING.size());
                doneSinceLog = 0;
            }
        }
        IDS.remove(key);
        save(false);
    }

    /** Server thread: put the fetched skin on the bot if it still needs one. */
    private static void wear(MinecraftServer srv, String name, String value, String signature) {
        try {
            ServerPlayer p = srv.getPlayerList().getPlayerByName(name);
            if (!(p instanceof BotPlayer bot) || bot.isRemoved()) return; // it left
            if (hasTextures(bot.getGameProfile())) return;           // the real thing arrived first
            if (NickManager.isNicked(bot)) return;                   // its identity is someone else's
            bot.wearTextures(value, signature);
        } catch (Throwable t) {
            TellaRix.LOGGER.debug("[TellaRix] skin for {}: {}", name, t.toString());
        }
    }

    /** Puts remembered skins on bots still without one (at most 40 a sweep) and queues the rest. */
    private static void sweep(MinecraftServer srv) {
        try {
            int worn = 0;
            // Iterating over a copy keeps changes to the player list from disturbing the loop.
            for (ServerPlayer p : new ArrayList<>(srv.getPlayerList().getPlayers())) {
                if (!(p instanceof BotPlayer bot) || bot.isRemoved()) continue;
                if (hasTextures(bot.getGameProfile()) || NickManager.isNicked(bot)) continue;
                String[] skin = SKINS.get(bot.getGameProfile().name().toLowerCase(Locale.ROOT));
                // joined() ignores bots already waiting or known to have no skin.
                if (skin == null) { joined(srv, bot); continue; } // back on the list if it lost the race
                // At most 40 skins are put on per sweep. The rest wait for later sweeps, every 15
                // s.
                if (worn++ < 40) bot.wearTextures(skin[0], skin[1]);
            }
        } catch (Throwable t) {
            TellaRix.LOGGER.debug("[TellaRix] skin sweep: {}", t.toString());
        }
    }

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        c.setRequestProperty("User-Agent", "TellaRix (bot skins)");
        c.setRequestProperty("Accept", "application/json");
        return c;
    }

    private static void drain(HttpURLConnection c) {
        try (InputStream in = c.getErrorStream()) { if (in != null) in.readAllBytes(); } catch (Exception ignored) {}
    }

    static UUID dashed(String hex) {
        // A bare 32-digit id is split 8-4-4-4-12, for example 0123456789abcdef0123456789abcdef
        // becomes 01234567-89ab-cdef-0123-456789abcdef.
        return hex.contains("-") ? UUID.fromString(hex)
                : UUID.fromString(hex.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
    }

    /* ---------------- remembered skins, stored in the config directory ----------------- */

    private static void put(String key, String value, String signature) {
        load();
        if (value == null || value.isEmpty()) return;
        // Once the cap is reached, new names are refused, but names already stored can still be
        // refreshed.
        if (SKINS.size() >= KEEP_MAX && !SKINS.containsKey(key)) return;
        // A missing signature is stored as "". The day is kept as a string holding the epoch day.
        SKINS.put(key, new String[] {value, signature == null ? "" : signature, Long.toString(LocalDate.now().toEpochDay())});
        dirty = true;
    }

    private static Path file() {
        return Platform.get().configDir().resolve("tellarix_skins.json");
    }

    private static synchronized void load() {
        if (loaded) return;
        // This is set before reading, so a missing or unreadable file is only tried once.
        loaded = true;
        try {
            Path f = file();
            if (!Files.isRegularFile(f)) return;
            long today = LocalDate.now().toEpochDay();
            JsonObject o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                JsonArray a = e.getValue().getAsJsonArray();
                // Drops entries 30 or more days old. For example, an entry stored on day 100 is
                // dropped on day 130.
                if (today - a.get(2).getAsLong() >= KEEP_DAYS) continue;
                SKINS.put(e.getKey(), new String[] {a.get(0).getAsString(), a.get(1).getAsString(), a.get(2).getAsString()});
            }
        } catch (Exception e) {
            TellaRix.LOGGER.warn("[TellaRix] Could not read tellarix_skins.json: {}", e.toString());
        }
    }

    public static synchronized void save(boolean force) {
        long now = System.currentTimeMillis();
        // Saving before load() would write an empty map over the file, so nothing is written until
        // the file has been read. Unforced saves are at most one every 20 seconds.
        if (!loaded || !dirty || (!force && now - savedAt < 20_000)) return;
        savedAt = now;
        dirty = false;
        try {
            JsonObject o = new JsonObject();
            SKINS.forEach((name, s) -> {
                JsonArray a = new JsonArray();
                // The day goes back to the file as a number, the form load() reads.
                a.add(s[0]); a.add(s[1]); a.add(Long.parseLong(s[2]));
                o.add(name, a);
            });
            Files.writeString(file(), o.toString());
        } catch (Exception e) {
            TellaRix.LOGGER.warn("[TellaRix] Could not write tellarix_skins.json: {}", e.toString());
        }
    }
}
