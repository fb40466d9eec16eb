package tellarix.bot.perf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import tellarix.compat.McCompat;

/**
 * Maps a bot's situation to an {@link BotAiTier}. When the bot has no target it
 * scans the player list for a nearby human. The list of non-bot players is
 * built once per server tick and shared by every bot instead of being
 * tag-filtered again for each bot; the range check itself still runs per bot.
 */
public final class BotAiTierResolver {
    private BotAiTierResolver() {}

    private static final double SLEEP_DIST = 48.0;
    private static final double LIGHT_DIST = 40.0;
    /** Range in which a human keeps a bot without a target at LIGHT instead of SLEEP. */
    private static final double NEARBY_PLAYER = 90.0;
    /** Range in which an airborne target keeps the bot at FULL, bypassing the
     *  distance gates. */
    private static final double AIR_CHASE_DIST = 50.0;

    /**
     * @param macePvpActive whether a MacePvp engagement is currently active for
     *     this bot; if so we never downgrade below FULL
     * @param specialPvpExecuting whether a special PvP routine is running; if
     *     so we never downgrade below FULL
     */
    public static BotAiTier resolve(ServerPlayer bot, LivingEntity target, double dist,
            boolean macePvpActive, boolean specialPvpExecuting) {
        // Active PvP always runs at full tier.
        if (macePvpActive || specialPvpExecuting) {
            // Active PvP returns before anything else, so neither the target nor the distance can
            // lower the tier.
            return BotAiTier.FULL;
        }
        // With no target, dist is ignored and only a nearby human decides between LIGHT and SLEEP.
        if (target == null) {
            // No target, but a human nearby keeps the bot at LIGHT instead
            // of letting it sleep.
            return humanWithin(bot, NEARBY_PLAYER) ? BotAiTier.LIGHT : BotAiTier.SLEEP;
        }
        // An airborne target (fall-flying / spin-attacking / well above the
        // bot) within AIR_CHASE_DIST keeps the bot at FULL and skips both
        // distance gates below.
        if (isAirborneTarget(bot, target) && dist <= AIR_CHASE_DIST) {
            // This is checked before the distance gates, so a flying target at 49 blocks stays
            // FULL where the gates alone would give SLEEP.
            return BotAiTier.FULL;
        }
        // The gates run from the far end: 49 gives SLEEP, 45 gives LIGHT, and 40 or less gives
        // FULL.
        if (dist > SLEEP_DIST) return BotAiTier.SLEEP;
        if (dist > LIGHT_DIST) return BotAiTier.LIGHT;
        return BotAiTier.FULL;
    }

    /** True when the target is off the ground and either elytra-flying,
     *  riptide-spinning, or more than 4 blocks above the bot. */
    private static boolean isAirborneTarget(ServerPlayer bot, LivingEntity target) {
        if (target.onGround()) return false;            // cheap reject first: most targets
        if (target.isFallFlying()) return true;         // elytra
        if (target.isAutoSpinAttack()) return true;     // riptide in-flight
        return target.getY() - bot.getY() > 4.0;        // already well above, falling/launching
    }

    /** True if a living, non-spectator, non-bot player in the same level is
     *  within range of this bot. Iterates the shared list from
     *  {@link #untaggedPlayers(MinecraftServer)}. */
    private static boolean humanWithin(ServerPlayer bot, double range) {
        net.minecraft.server.MinecraftServer server = bot.level().getServer();
        if (server == null) return false;
        String self = bot.getScoreboardName();
        for (ServerPlayer p : untaggedPlayers(server)) {
            // This tag check is needed even with the cache, because the first call for a new key
            // returns the unfiltered live list.
            if (McCompat.tags(p).contains("tellarix")) continue;
            if (p.level() != bot.level() || !p.isAlive() || p.isSpectator()) continue;
            if (p.getScoreboardName().equals(self)) continue;
            if (bot.distanceTo(p) <= range) return true;
        }
        return false;
    }

    // Per-tick cache of the players without the "tellarix" tag. The cache key is
    // the server, the server tick, the player count and the last player in the
    // list; when any of these changes the cache is reset and the live list is
    // returned, and the next call with the same key builds the filtered list.
    // Calls off the server thread bypass the cache so they never touch it
    // concurrently with the tick thread.
    private static final ArrayList<ServerPlayer> UNTAGGED = new ArrayList<>();
    private static MinecraftServer untaggedServer;
    private static int untaggedTick = -1;
    private static int untaggedSize = -1;
    private static ServerPlayer untaggedLast;
    private static boolean untaggedBuilt;

    private static List<ServerPlayer> untaggedPlayers(MinecraftServer server) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (!server.isSameThread()) return players;
        int size = players.size();
        // The last player is part of the key, so a leave plus a join in one tick still resets the
        // cache even though the size stays the same.
        ServerPlayer last = size == 0 ? null : players.get(size - 1);
        int tick = server.getTickCount();
        if (server == untaggedServer && tick == untaggedTick
                && size == untaggedSize && last == untaggedLast) {
            // Build the untagged list once for this key, then reuse it for
            // every further call with the same key.
            if (!untaggedBuilt) {
                // The filter only runs on the second call for a key, so a tick with a single
                // lookup never pays for it.
                for (ServerPlayer p : players) {
                    if (!McCompat.tags(p).contains("tellarix")) UNTAGGED.add(p);
                }
                untaggedBuilt = true;
            }
            // This is the shared cache itself, so callers must not modify it.
            return UNTAGGED;
        }
        untaggedServer = server;
        untaggedTick = tick;
        untaggedSize = size;
        untaggedLast = last;
        untaggedBuilt = false;
        // The list is cleared on reset so the next build does not append to the previous key's
        // players.
        UNTAGGED.clear();
        // The caller filters bots itself, so the live list is enough here.
        return players;
    }
}
