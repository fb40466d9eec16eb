package tellarix.bot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import tellarix.BotSettings;
import tellarix.TellaRix;
import tellarix.bot.ai.FollowFormation;
import tellarix.bot.ai.MaceDiveForecast;
import tellarix.bot.ai.SwordPvpController;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.perf.LagMinimizer;
import tellarix.util.BotIdentity;
import tellarix.util.HeadMotion;
import tellarix.voice.VoiceLines;
import tellarix.when.WhenTriggers;

/**
 * The bots: which names are tracked, the spawn queue, one {@link SwordPvpController} per bot
 * (driven every server tick), and the attack and follow orders given to them by name.
 * Names are matched ignoring case.
 */
public final class BotManager {
    private BotManager() {}

    private record Spawn(String name, double x, double y, double z, float yaw, float pitch, String dimId) {}

    /** What a bot was told to follow, and how. */
    private record Follow(String target, FollowFormation.Type formation, int rowWidth) {}

    /** Every tracked name, queued or spawned: lower-case key -> name as given. */
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();
    /** Spawned bots by key. */
    private static final Map<String, BotPlayer> ENTITIES = new ConcurrentHashMap<>();
    private static final Map<String, SwordPvpController> AI = new ConcurrentHashMap<>();
    private static final ArrayDeque<Spawn> QUEUE = new ArrayDeque<>();

    private static final Map<String, String> ATTACK = new ConcurrentHashMap<>();
    private static final Map<String, Follow> FOLLOW = new ConcurrentHashMap<>();
    /** Bots whose AI has failed once; the failure is logged once per bot. */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    // ---- spawning ----

    /**
     * Queues a bot to join at this spot on a coming tick. False (nothing queued) for a bad or
     * taken name.
     */
    public static boolean queueSpawn(MinecraftServer server, String name, double x, double y, double z,
                                     float yaw, float pitch, String dimId) {
        if (server == null || name == null || !name.matches("[A-Za-z0-9_]{3,16}")) return false;
        String k = key(name);
        if (NAMES.containsKey(k) || server.getPlayerList().getPlayerByName(name) != null) return false;
        NAMES.put(k, name);
        synchronized (QUEUE) {
            QUEUE.add(new Spawn(name, x, y, z, yaw, pitch, dimId));
        }
        return true;
    }

    /** Spawns allowed this tick: the setting, or with 0 as many as the tick time leaves room for. */
    private static int spawnBudget(MinecraftServer server) {
        if (BotSettings.spawnsPerTick > 0) return BotSettings.spawnsPerTick;
        double ms = server.getAverageTickTimeNanos() / 1_000_000.0;
        return ms < 20.0 ? 4 : ms < 35.0 ? 2 : 1;
    }

    private static void spawnQueued(MinecraftServer server) {
        int budget = spawnBudget(server);
        while (budget > 0) {
            Spawn s;
            synchronized (QUEUE) {
                s = QUEUE.poll();
            }
            if (s == null) return;
            String k = key(s.name());
            // Removed while it waited.
            if (!NAMES.containsKey(k) || ENTITIES.containsKey(k)) continue;
            budget--;
            BotPlayer bot = BotPlayer.join(server, levelOf(server, s.dimId()), s.name(),
                    s.x(), s.y(), s.z(), s.yaw(), s.pitch());
            if (bot == null) {
                NAMES.remove(k);
                continue;
            }
            ENTITIES.put(k, bot);
            try {
                AI.put(k, new SwordPvpController(bot, server));
            } catch (RuntimeException e) {
                TellaRix.LOGGER.error("[TellaRix] Bot {} has no AI: {}", s.name(), e.toString());
            }
            WhenTriggers.botSpawn(bot);
            VoiceLines.say(bot, VoiceLines.Event.SPAWN);
        }
    }

    /** The level for a dimension id like "minecraft:overworld"; the overworld when unknown. */
    private static ServerLevel levelOf(MinecraftServer server, String dimId) {
        ServerLevel first = null, overworld = null;
        for (ServerLevel l : server.getAllLevels()) {
            String id = l.dimension().identifier().toString();
            if (id.equals(dimId)) return l;
            if (first == null) first = l;
            if (id.equals("minecraft:overworld")) overworld = l;
        }
        return overworld != null ? overworld : first;
    }

    // ---- leaving ----

    /** Takes a bot out of the game (or out of the queue). False when no such bot is tracked. */
    public static boolean removeBot(MinecraftServer server, String name) {
        if (name == null) return false;
        String k = key(name);
        BotPlayer bot = ENTITIES.get(k);
        if (bot != null) {
            bot.botPlayerDisconnect(Component.literal("Removed"));
            return true;
        }
        return NAMES.remove(k) != null;
    }

    /** Every bot leaves and the queue empties (server stop). */
    public static void killAll(MinecraftServer server) {
        synchronized (QUEUE) {
            QUEUE.clear();
        }
        for (BotPlayer bot : new ArrayList<>(ENTITIES.values())) {
            try {
                bot.botPlayerDisconnect(Component.literal("Server closed"));
            } catch (RuntimeException e) {
                TellaRix.LOGGER.warn("[TellaRix] Bot {} did not leave cleanly: {}", bot.getScoreboardName(), e.toString());
            }
        }
        NAMES.clear();
        ENTITIES.clear();
        AI.clear();
        ATTACK.clear();
        FOLLOW.clear();
        FAILED.clear();
    }

    /** The bot has left (BotPlayer calls this): it is no longer tracked, and its orders go. */
    public static void botLeft(BotPlayer bot) {
        String k = null;
        // By identity: a nick may have changed the bot's name since it spawned.
        for (Map.Entry<String, BotPlayer> e : ENTITIES.entrySet()) {
            if (e.getValue() == bot) { k = e.getKey(); break; }
        }
        if (k == null) return;
        String name = NAMES.remove(k);
        ENTITIES.remove(k);
        SwordPvpController ai = AI.remove(k);
        if (ai != null) {
            try { ai.shutdown(); } catch (RuntimeException e) { TellaRix.LOGGER.debug("[TellaRix] AI shutdown: {}", e.toString()); }
        }
        ATTACK.remove(k);
        FOLLOW.remove(k);
        FAILED.remove(k);
        VoiceLines.forget(name);
    }

    // ---- the tick ----

    public static void onServerTick(MinecraftServer server) {
        spawnQueued(server);

        List<SwordPvpController> live = new ArrayList<>(AI.size());
        for (Map.Entry<String, SwordPvpController> e : AI.entrySet()) {
            ServerPlayer bot = e.getValue().getBot();
            // A bot dropped from the game some other way is no longer tracked.
            if (bot.isRemoved() && server.getPlayerList().getPlayer(bot.getUUID()) != bot) {
                if (bot instanceof BotPlayer bp) botLeft(bp);
                continue;
            }
            if (bot.isAlive()) live.add(e.getValue());
        }
        if (live.isEmpty()) return;

        MaceDiveForecast.beginAiPass();
        LagMinimizer.beginPass(server, live);
        try {
            for (SwordPvpController ai : live) {
                ServerPlayer bot = ai.getBot();
                if (LagMinimizer.skipThink(server, bot, ai)) continue;
                // The AI works from its own aim; viewers see it eased.
                HeadMotion.restore(bot);
                try {
                    ai.tick();
                } catch (RuntimeException | LinkageError t) {
                    if (FAILED.add(key(bot.getScoreboardName()))) {
                        TellaRix.LOGGER.error("[TellaRix] The AI of bot {} failed", bot.getScoreboardName(), t);
                    }
                }
                HeadMotion.present(bot);
                MaceDiveForecast.afterTick(bot);
            }
        } finally {
            LagMinimizer.endPass(server);
            MaceDiveForecast.endAiPass();
        }
    }

    // ---- roster ----

    /** Names of the bots in the game (queued ones not yet), in alphabetical order. */
    public static Collection<String> getBotNames() {
        List<String> out = new ArrayList<>(ENTITIES.size());
        for (String k : ENTITIES.keySet()) {
            String n = NAMES.get(k);
            if (n != null) out.add(n);
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /** Whether the name is a bot in the game or waiting to spawn. */
    public static boolean isTrackedBotName(String name) {
        return name != null && NAMES.containsKey(key(name));
    }

    /** The tracked bot's name as it was given, or null. */
    public static String resolveCanonicalBotName(String name) {
        return name == null ? null : NAMES.get(key(name).strip());
    }

    /** The tracked bot's player object, also when it is not in the player list. */
    public static ServerPlayer trackedBotEntity(String name) {
        return name == null ? null : ENTITIES.get(key(name));
    }

    // ---- name lookups ----

    /** The tracked bot of this name while it is in the game, or null. */
    public static ServerPlayer resolveTrackedBotPlayer(MinecraftServer server, String name) {
        if (name == null) return null;
        String k = key(name);
        BotPlayer bot = ENTITIES.get(k);
        if (bot != null && !bot.isRemoved()) return bot;
        if (!NAMES.containsKey(k) || server == null) return null;
        // A respawn may have put a fresh object in the player list.
        ServerPlayer p = server.getPlayerList().getPlayerByName(NAMES.get(k));
        if (p instanceof BotPlayer bp) {
            ENTITIES.put(k, bp);
            return bp;
        }
        return null;
    }

    /** An online player of this name that is not a bot, or null. */
    public static ServerPlayer resolveNonBotPlayerByName(MinecraftServer server, String name) {
        if (server == null || name == null) return null;
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        return p != null && !BotIdentity.isBot(p) ? p : null;
    }

    /** An online player or a tracked bot of this name, or null. */
    public static ServerPlayer resolvePlayerOrBotByName(MinecraftServer server, String name) {
        if (server == null || name == null) return null;
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        return p != null ? p : resolveTrackedBotPlayer(server, name);
    }

    /** As {@link #resolvePlayerOrBotByName}, but never {@code self}. */
    public static ServerPlayer resolveOtherPlayerByName(MinecraftServer server, ServerPlayer self, String name) {
        ServerPlayer p = resolvePlayerOrBotByName(server, name);
        return p == self ? null : p;
    }

    // ---- attack orders ----

    public static String getAttackTarget(String bot) {
        return bot == null ? null : ATTACK.get(key(bot));
    }

    public static void setAttackTarget(String bot, String target) {
        if (bot == null) return;
        if (target == null) ATTACK.remove(key(bot));
        else ATTACK.put(key(bot), target);
    }

    public static void clearAttackTarget(String bot) {
        if (bot != null) ATTACK.remove(key(bot));
    }

    /** The name of whatever the bot's AI is fighting right now, or null. */
    public static String currentTargetName(String bot) {
        SwordPvpController ai = bot == null ? null : AI.get(key(bot));
        LivingEntity t = ai == null ? null : ai.getTarget();
        if (t == null || !t.isAlive()) return null;
        return t instanceof ServerPlayer sp ? sp.getScoreboardName() : t.getName().getString();
    }

    /** FFA loot mode (loot chests and drops, fight the nearest): nothing in this tree turns it on. */
    public static boolean isInFfaLootMode(String bot) {
        return false;
    }

    // ---- follow orders ----

    /** The bot follows {@code target} (a player, bot or team) on foot, in a formation. */
    public static void setFollowTarget(String bot, String target, FollowFormation.Type formation, int rowWidth) {
        if (bot == null || target == null) return;
        FOLLOW.put(key(bot), new Follow(target, formation == null ? FollowFormation.Type.NONE : formation, rowWidth));
    }

    public static String getFollowTarget(String bot) {
        Follow f = bot == null ? null : FOLLOW.get(key(bot));
        return f == null ? null : f.target();
    }

    public static void clearFollowTarget(String bot) {
        if (bot != null) FOLLOW.remove(key(bot));
    }

    /** Following by elytra: no order in this tree asks for it, so every follow is on foot. */
    public static boolean isFollowElytra(String bot) {
        return false;
    }

    public static FollowFormation.Type getFollowFormation(String bot) {
        Follow f = bot == null ? null : FOLLOW.get(key(bot));
        return f == null ? FollowFormation.Type.NONE : f.formation();
    }

    /** Bots per formation row; 0 lets the formation choose. */
    public static int getFollowRowWidth(String bot) {
        Follow f = bot == null ? null : FOLLOW.get(key(bot));
        return f == null ? 0 : f.rowWidth();
    }

    /** The living bots following {@code player} the same way (on foot or by elytra), by name. */
    public static List<String> followGroupAlive(MinecraftServer server, String player, boolean fly) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Follow> e : FOLLOW.entrySet()) {
            Follow f = e.getValue();
            if (fly || !f.target().equalsIgnoreCase(player)) continue;
            String name = NAMES.get(e.getKey());
            ServerPlayer bot = name == null ? null : resolveTrackedBotPlayer(server, name);
            if (bot != null && bot.isAlive()) out.add(name);
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    // ---- look orders ----

    /** The bot's look order, or null when it has none: nothing in this tree gives look orders. */
    public static Object getLookOrder(String bot) {
        return null;
    }

    /** Turns the bot toward its look order, if it has one (see {@link #getLookOrder}). */
    public static void tickLookAt(ServerPlayer bot, MinecraftServer server) {
    }

    // ---- hits ----

    /** A bot was hit: its AI takes revenge on the attacker. */
    public static void notifyBotHurtBy(String victim, String attacker) {
        if (victim == null || attacker == null || victim.equalsIgnoreCase(attacker)) return;
        SwordPvpController ai = AI.get(key(victim));
        if (ai != null) ai.notifyHurtBy(attacker);
    }

    /** A player (or bot) was hit: the bots escorting it turn on the attacker. */
    public static void notifyPlayerHurtBy(String victim, String attacker) {
        if (victim == null || attacker == null || victim.equalsIgnoreCase(attacker)) return;
        Set<String> escorts = new HashSet<>();
        for (Map.Entry<String, Follow> e : FOLLOW.entrySet()) {
            if (e.getValue().target().equalsIgnoreCase(victim)) escorts.add(e.getKey());
        }
        for (String k : escorts) {
            SwordPvpController ai = AI.get(k);
            if (ai != null && !k.equals(key(attacker))) ai.notifyHurtBy(attacker);
        }
    }
}
