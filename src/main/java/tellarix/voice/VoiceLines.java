package tellarix.voice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundResourcePackPopPacket;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.api.TellaRixEvents;
import tellarix.i18n.VexText;
import tellarix.team.TeamManager;
import tellarix.util.BotIdentity;

/**
 * Resource-pack voice lines.
 *
 * <p>The server scans {@code tellarix_voicelines/<moment>/} subfolders, packs the audio
 * into a server resource pack (built by {@link VoicePack}) and offers it to every
 * player on join and whenever a new build appears. The bots' lines are then played as
 * {@code tellarix_voice} sound events through the client's own sound engine.
 *
 * <p>How often each moment plays is configured in {@code tellarix_voicelines.json}; the
 * on/off switch, distance and volume are bot settings (global or per team).
 */
public final class VoiceLines {
    /** The moments that can trigger a voice line. Folder names match the constants. */
    public enum Event {
        /**
         * Each key is the clip subfolder name, the sound id prefix, and the key used under
         * "chances" in the config.
         */
        SPAWN("spawn"), FIGHT("fight"), KILL("kill"), DEATH("death"),
        TOTEM_POP("totem_pop"), HEAL("heal");

        public final String key;

        Event(String key) {
            this.key = key;
        }
    }

    private static final String FILE = "tellarix_voicelines.json";
    private static final String FOLDER = "tellarix_voicelines";

    /** Fixed id of the voice line pack, so a push replaces and a pop removes the same pack. */
    private static final UUID PACK_ID = UUID.nameUUIDFromBytes("tellarix:voicelines".getBytes(StandardCharsets.UTF_8));

    private static final Random RNG = new Random();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Written into the config as {@code _help}. */
    private static final String HELP = "How often bots play a voice line. The clips are your own audio files in the "
            + FOLDER + " folder, one subfolder per moment (spawn, fight, kill, death, totem_pop, heal). chance = how often a bot speaks "
            + "(0 to 1), chances = per-moment overrides, cooldownSeconds = how long a bot waits before speaking "
            + "again (kills, deaths and totem pops ignore it). packAddress: leave it empty unless players can't "
            + "download the clips from the address they join with (behind a proxy); then the host:port that "
            + "reaches this server's game port. After editing: /tellarix voicelines reload";

    /**
     * Defaults in effect until readConfig runs.
     */
    private static volatile double defaultChance = 0.5;
    private static final Map<Event, Double> CHANCE = new EnumMap<>(Event.class);
    private static volatile long cooldownMs = 8_000L;
    private static volatile String packAddress = "";

    /** The host players download the voice pack from; empty = the join address. */
    public static String packAddress() {
        return packAddress;
    }

    /**
     * Maps a lowercased bot name to the time in milliseconds when it last played a line.
     */
    private static final Map<String, Long> LAST = new ConcurrentHashMap<>();

    /** The built pack; swapped atomically by the background builder. */
    private static volatile VoicePack.Built pack;
    /** A build is running on the worker: callers must not re-check the folder meanwhile. */
    private static volatile boolean building;

    /** Players we already offered the current pack to, with the sha1 we offered. */
    private static final Map<UUID, String> OFFERED = new ConcurrentHashMap<>();

    /**
     * A single worker runs builds one at a time in submission order; it is a daemon thread so it
     * does not keep the JVM alive.
     */
    private static final ExecutorService BUILDER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TellaRix voice lines");
        t.setDaemon(true);
        return t;
    });

    /** The README written into the clip folder. */
    private static final String README = """
            TellaRix voice lines

            Put your own audio clips in these folders. When it happens, the bot plays one of them at random:
              spawn      the bot spawns
              fight      it starts a fight
              kill       it gets a kill
              death      it dies
              totem_pop  it pops a totem
              heal       it starts healing

            Clips must be .ogg (Ogg Vorbis). Mono clips get quieter with distance; stereo ones don't.
            Other formats (.mp3, .wav, ...) work only if ffmpeg is installed on the server, which converts them.

            Then: /tellarix settings voicelines on, and /tellarix voicelines reload after adding or removing clips.
            Players are offered a small resource pack with the clips when they join (or right after a reload) and hear them
            once they accept it. It is a server pack: it is not listed in the Resource Packs menu.
            Nothing is offered while voice lines are off, and they are off until you turn them on.
            How far away they are heard: /tellarix settings voicelinedistance <blocks> (default 48).
            How loud: /tellarix settings voicelinevolume <percent> (default 100).
            How often bots speak: tellarix_voicelines.json, next to this folder.
            """;

    private VoiceLines() {
    }

    public static Path path(MinecraftServer server) {
        return server.getServerDirectory().resolve(FILE);
    }

    public static Path folder(MinecraftServer server) {
        return server.getServerDirectory().resolve(FOLDER);
    }

    /** Forgets all offers, parses the json and builds the pack, logging the result. */
    public static void load(MinecraftServer server) {
        // Clearing the offers makes every online player get the pack again once it is built.
        OFFERED.clear();
        // Strips each section sign together with the formatting character after it, so the log
        // gets plain text.
        reload(server, status -> TellaRix.LOGGER.info("[TellaRix] {}", status.replaceAll("§.", "")));
    }

    /**
     * Re-reads the json and the clip folders, rebuilds the pack off the main thread,
     * and tells {@code done} the result when it is ready. The previous pack keeps
     * being served until the new one lands.
     */
    public static void reload(MinecraftServer server, Consumer<String> done) {
        readConfig(server);
        Path dir = folder(server);
        ensureFolders(dir);
        // Captured now and baked into the pack; serverTick compares it to the current setting to
        // notice a change.
        int distance = BotSettings.voiceLineDistance;
        // Set before queueing the build, so serverTick does not queue another rebuild each second
        // while the distance still differs from the current pack.
        building = true;
        BUILDER.execute(() -> {
            VoicePack.Built built;
            Exception failure = null;
            try {
                built = VoicePack.build(dir, distance);
            } catch (Exception e) {
                built = null;
                failure = e;
                TellaRix.LOGGER.warn("[TellaRix] Could not read the voice line clips: {}", e.toString());
            }
            VoicePack.Built b = built;
            String error = failure == null ? null : failure.toString();
            if (b != null && b.sha1() != null)
                TellaRix.LOGGER.info("[TellaRix] Voice line pack: {} clip(s), {} KB, sha1 {}",
                        b.total(), b.zip().length / 1024, b.sha1());
            // The new pack and the cleared flag are applied together on the server thread, which
            // is where serverTick reads them, so it never sees a finished build with the flag
            // still set.
            server.execute(() -> {
                // A failed build leaves the previous pack in place and still being served.
                if (b != null)
                    pack = b;
                building = false;
                if (done != null)
                    done.accept(error != null
                            ? "§cCould not read the voice line clips: " + error
                            : status(b));
            });
        });
    }

    private static String status(VoicePack.Built b) {
        StringBuilder s = new StringBuilder();
        if (b.total() == 0) {
            s.append("No voice line clips yet. Put .ogg files in §e").append(FOLDER)
                    .append("/spawn§r, §efight§r, §ekill§r, §edeath§r, §etotem_pop§r or §eheal§r, then §e/tellarix voicelines reload§r.");
        } else {
            s.append("Loaded §e").append(b.total()).append("§r voice line clip(s): ").append(counts(b)).append('.');
        }
        for (String note : b.notes())
            s.append("\n§7- ").append(note);
        if (b.total() > 0 && !enabledAnywhere())
            s.append("\n§eVoice lines are off, so nobody is offered the clips yet: §e/tellarix settings voicelines on§r.");
        else if (b.total() > 0)
            s.append("\n§7Players are asked to accept the clips as a resource pack (it isn't in the Resource Packs menu).");
        return s.toString();
    }

    /**
     * Every moment is listed, including those with no clips, e.g. "spawn 2, fight 0, kill 1, ...".
     */
    private static String counts(VoicePack.Built b) {
        StringBuilder s = new StringBuilder();
        for (Event e : Event.values()) {
            if (s.length() > 0)
                s.append(", ");
            s.append(e.key).append(' ').append(b.counts().getOrDefault(e, 0));
        }
        return s.toString();
    }

    /** How voice lines stand, human-readable. */
    public static String describe(MinecraftServer server) {
        VoicePack.Built b = pack;
        int total = b == null ? 0 : b.total();
        return "[TellaRix] Voice lines are §e" + (BotSettings.voiceLines ? "on" : "off") + "§r globally"
                + " (teams have their own: §e/tellarix team <team> settings voicelines on§r). "
                + (total == 0
                ? "No clips yet: put .ogg files in §e" + FOLDER + "/<spawn|fight|kill|death|totem_pop|heal>§r."
                : "§e" + total + "§r clip(s): " + counts(b) + ".")
                + " Heard up to §e" + BotSettings.voiceLineDistance + "§r blocks away at §e"
                + BotSettings.voiceLineVolume + "%§r. After adding or removing clips, §e/tellarix voicelines reload§r.";
    }

    /**
     * The bot says a line for this moment (server thread): a random clip of the
     * moment's pack entry, sounding from the bot. No-op when this bot didn't opt in,
     * the volume is zero, or the moment has no clips.
     */
    public static void say(ServerPlayer bot, Event event) {
        // Only bots speak; real players are ignored.
        if (bot == null || !BotIdentity.isBot(bot))
            return;
        String name = bot.getScoreboardName();
        if (!EffectiveSettings.of(name).voiceLines())
            return;
        // One snapshot, so the clip count and the distance come from the same build.
        VoicePack.Built b = pack;
        int clips = b == null ? 0 : b.counts().getOrDefault(event, 0);
        if (clips == 0 || BotSettings.voiceLineVolume <= 0)
            return;
        if (!(bot.level() instanceof ServerLevel level))
            return;

        String who = name.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        // These moments skip the cooldown check but still roll the chance and still reset the
        // cooldown below.
        boolean always = event == Event.KILL || event == Event.DEATH || event == Event.TOTEM_POP;
        Long last = LAST.get(who);
        // Example: cooldownMs 8000, last line at 10_000, now 15_000; 5000 < 8000, so the bot stays
        // silent.
        if (!always && last != null && now - last < cooldownMs)
            return;
        double chance = CHANCE.getOrDefault(event, defaultChance);
        // nextDouble is in [0, 1): a chance of 0 never plays and a chance of 1 always plays.
        if (RNG.nextDouble() >= chance)
            return;
        // The cooldown starts only when a line actually plays.
        LAST.put(who, now);

        Holder<SoundEvent> sound = Holder.direct(SoundEvent.createFixedRangeEvent(
                Identifier.fromNamespaceAndPath("tellarix_voice", event.key + "." + RNG.nextInt(clips)), b.distance()));
        // A percentage becomes a float volume, e.g. 100 gives 1.0f and 150 gives 1.5f.
        float volume = BotSettings.voiceLineVolume / 100f;
        if (event == Event.DEATH) {
            // The bot is a corpse: sound from where it fell, not from the body.
            level.playSeededSound(null, bot.getX(), bot.getEyeY(), bot.getZ(), sound,
                    SoundSource.VOICE, volume, 1.0f, RNG.nextLong());
        } else {
            // Follows the bot around.
            level.playSeededSound(null, bot, sound, SoundSource.VOICE, volume, 1.0f, RNG.nextLong());
        }
    }

    /** Kill and death lines come from the death listener. */
    public static void registerDeathHook() {
        TellaRixEvents.registerDeathListener((victim, killer) -> {
            // A bot that kills itself gets no kill line; the victim always gets a chance at a
            // death line.
            if (killer != null && killer != victim)
                say(killer, Event.KILL);
            say(victim, Event.DEATH);
        });
    }

    /** Drops the bot's voice line cooldown. */
    public static void forget(String botName) {
        // Lowercased the same way as the key in say, so any casing of the name matches.
        if (botName != null)
            LAST.remove(botName.toLowerCase(Locale.ROOT));
    }

    /**
     * Server tick, once a second: offers the pack to players we haven't offered this
     * build to (join or rebuild) while voice lines are on somewhere (global or any
     * team), and pops it again once there is no pack with clips.
     *
     * <p>A changed distance rebuilds the pack ({@link VoicePack} bakes the distance
     * into it); once it is built, the new sha1 pushes it to everyone.
     */
    public static void serverTick(MinecraftServer server) {
        // Once every 20 ticks, i.e. once a second at the normal 20 ticks per second.
        if (server.getTickCount() % 20 != 0)
            return;
        VoicePack.Built b = pack;
        // Reads the distance from the same pack snapshot that is offered below, so a reload queued
        // here does not hold up this tick's offers.
        if (b != null && b.distance() != BotSettings.voiceLineDistance && !building)
            reload(server, null);
        // With no pack or no sha1, everyone who was offered the pack has it popped, and no new
        // offers are made.
        if (b == null || b.sha1() == null) {
            if (!OFFERED.isEmpty())
                withdraw(server);
            return;
        }
        if (!enabledAnywhere())
            return;

        PackHttp.install(server);

        for (var p : server.getPlayerList().getPlayers()) {
            // Storing the sha1 per player means a rebuild with a different sha1 is offered again,
            // while the same build is skipped.
            if (BotIdentity.isBot(p) || b.sha1().equals(OFFERED.get(p.getUUID())))
                continue;
            // Recorded before the address check, so a missing address is warned about once per
            // player and build, not every second.
            OFFERED.put(p.getUUID(), b.sha1());
            String url = PackHttp.url(p, b.sha1(), packAddress);
            if (url == null) {
                TellaRix.LOGGER.warn("[TellaRix] No address to offer {} the voice line clips at; set packAddress in {}",
                        p.getScoreboardName(), FILE);
                continue;
            }
            // The fixed PACK_ID makes this push replace the voice pack the client already has
            // instead of stacking a second one; the pack is not required.
            p.connection.send(new ClientboundResourcePackPushPacket(PACK_ID, url, b.sha1(),
                    false, Optional.of(VexText.literal("TellaRix voice lines: lets you hear the bots talk."))));
        }
        // Players who left are dropped, so they are offered the pack again when they rejoin.
        OFFERED.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
    }

    private static void withdraw(MinecraftServer server) {
        for (UUID id : OFFERED.keySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null)
                p.connection.send(new ClientboundResourcePackPopPacket(Optional.of(PACK_ID)));
        }
        OFFERED.clear();
    }

    /** Is it worth the players' attention at all: global switch or any team opted in. */
    private static boolean enabledAnywhere() {
        if (BotSettings.voiceLines)
            return true;
        for (var t : TeamManager.allTeams())
            if (t.voiceLines)
                return true;
        return false;
    }

    /** The HTTP server asks here for the bytes (see {@link PackHttp}); null if that hash is gone. */
    static byte[] packBytes(String name) {
        VoicePack.Built b = pack;
        // Only the exact name "<current sha1>.zip" is served; a request for an older build's hash
        // gets null.
        return b == null || b.sha1() == null || name == null || !name.equals(b.sha1() + ".zip")
                ? null : b.zip();
    }

    public static void stop() {
        PackHttp.stop();
    }

    // ======================================================= voicelines config

    private static void readConfig(MinecraftServer server) {
        Path p = path(server);
        try {
            if (!Files.exists(p))
                Files.writeString(p, GSON.toJson(defaults()) + "\n", StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject();
            // A "lines" key marks the old format. The backup overwrites any earlier backup, only
            // the four listed keys carry over, and defaults fill in the rest.
            if (root.has("lines")) {
                // The old chat-line config: back up, salvage what transfers,
                // rewrite in the new shape.
                Files.copy(p, p.resolveSibling(FILE + ".chat-lines.bak"),
                        StandardCopyOption.REPLACE_EXISTING);
                JsonObject migrated = defaults();
                for (String k : new String[]{"chance", "cooldownSeconds", "chances", "packAddress"})
                    if (root.has(k))
                        migrated.add(k, root.get(k));
                root = migrated;
                Files.writeString(p, GSON.toJson(root) + "\n", StandardCharsets.UTF_8);
            }
            // Cleared first, so overrides removed from the file fall back to the default chance.
            CHANCE.clear();
            // Clamped into [0, 1], e.g. 1.5 becomes 1.0; a missing key means 0.5.
            defaultChance = root.has("chance") ? clamp(root.get("chance").getAsDouble()) : 0.5;
            // Negative values become 0; seconds are converted to milliseconds, e.g. 2.5 gives
            // 2500.
            cooldownMs = (long) (Math.max(0, root.has("cooldownSeconds")
                    ? root.get("cooldownSeconds").getAsDouble() : 8.0) * 1000);
            // A "chances" value that is not an object is ignored, as if it were absent.
            JsonObject chances = root.has("chances") && root.get("chances").isJsonObject()
                    ? root.getAsJsonObject("chances") : new JsonObject();
            for (Event e : Event.values())
                if (chances.has(e.key))
                    CHANCE.put(e, clamp(chances.get(e.key).getAsDouble()));
            // Anything that is not a primitive counts as empty; surrounding whitespace is
            // stripped.
            packAddress = root.has("packAddress") && root.get("packAddress").isJsonPrimitive()
                    ? root.get("packAddress").getAsString().strip() : "";
        } catch (Exception ex) {
            // Fields assigned before the failure keep their new values, and the later ones keep
            // their old values.
            TellaRix.LOGGER.warn("[TellaRix] Could not read {}: {}", p, ex.toString());
        }
    }

    private static JsonObject defaults() {
        JsonObject root = new JsonObject();
        root.addProperty("_help", HELP);
        root.addProperty("chance", 0.5);
        root.addProperty("cooldownSeconds", 8);
        JsonObject chances = new JsonObject();
        chances.addProperty("kill", 0.8);
        chances.addProperty("death", 0.6);
        chances.addProperty("totem_pop", 0.7);
        root.add("chances", chances);
        root.addProperty("packAddress", "");
        return root;
    }

    /** Creates the clip folders and a README so users have somewhere to put the clips. */
    private static void ensureFolders(Path dir) {
        try {
            for (Event e : Event.values())
                Files.createDirectories(dir.resolve(e.key));
            // Because && binds tighter than ||, the README is written when it is missing, or when
            // it starts with our header and differs from the current text; a file without that
            // header is left alone.
            Path p = dir.resolve("README.txt");
            // Rewrite only a missing README or an outdated one of ours.
            if (!Files.exists(p) || Files.readString(p, StandardCharsets.UTF_8).startsWith("TellaRix voice lines\n")
                    && !Files.readString(p, StandardCharsets.UTF_8).equals(README))
                Files.writeString(p, README, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            TellaRix.LOGGER.warn("[TellaRix] Could not create {}: {}", dir, ex.toString());
        }
    }

    private static double clamp(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }
}
