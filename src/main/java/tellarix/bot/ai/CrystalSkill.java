/*
 * Maps a bot's crystal-PvP level to fixed tuning values. Each accessor reads the level fresh,
 * indexes a five-entry table with level-1, and either returns the entry or rolls it as a
 * probability. Every rolled table holds 0.0 at level 5, so those mistakes never happen at the top
 * level.
 */
package tellarix.bot.ai;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.level.ServerPlayer;

import tellarix.EffectiveSettings;

/**
 * Per-level mistake rates and timings for crystal PvP, driven by
 * {@code EffectiveSettings.difficultyParams().crystalPvpLevel} (1..5).
 */
final class CrystalSkill {
    private CrystalSkill() {}

    /** Read the bot's crystal-PvP difficulty level, clamped to 1..5. */
    static int level(ServerPlayer bot) {
        int lvl = EffectiveSettings.of(bot.getScoreboardName()).difficultyParams().crystalPvpLevel;
        // Out-of-range settings are pinned, e.g. 0 becomes 1 and 9 becomes 5, so the level-1 index
        // stays within 0..4.
        return Math.max(1, Math.min(5, lvl));
    }

    private static boolean roll(double chance) {
        // nextDouble lies in [0,1), so 0.08 passes on about 8% of calls; a non-positive chance
        // returns false without drawing.
        return chance > 0 && ThreadLocalRandom.current().nextDouble() < chance;
    }

    // Indexed [level-1]: level 1..5.

    private static final double[] SKIP_SESSION = {0.55, 0.35, 0.08, 0.03, 0.0};

    private static final int[] HESITATE_TICKS = {40, 28, 12, 8, 0};

    private static final double[] BAD_SEAT = {0.65, 0.40, 0.10, 0.04, 0.0};

    /**
     * Unlike the rolled tables, this grows with level and is returned as a raw value, e.g. level 3
     * gives 1.25.
     */
    private static final double[] SELF_CARE = {0.45, 0.80, 1.25, 1.35, 1.40};

    private static final double[] NO_INSTANT_HIT = {0.55, 0.35, 0.08, 0.03, 0.0};

    private static final double[] FUMBLE = {0.35, 0.22, 0.05, 0.02, 0.0};

    private static final int[] SESSION_GAP = {40, 26, 12, 10, 8};

    private static final double[] ANCHOR_DUD = {0.25, 0.12, 0.03, 0.01, 0.0};

    private static final int[] MAX_ROUNDS = {2, 3, 6, 8, 8};

    static boolean skipSession(ServerPlayer bot) {
        return roll(SKIP_SESSION[level(bot) - 1]);
    }

    static int hesitateTicks(ServerPlayer bot) {
        return HESITATE_TICKS[level(bot) - 1];
    }

    static boolean badSeat(ServerPlayer bot) {
        return roll(BAD_SEAT[level(bot) - 1]);
    }

    static double selfCare(ServerPlayer bot) {
        return SELF_CARE[level(bot) - 1];
    }

    static boolean noInstantHit(ServerPlayer bot) {
        return roll(NO_INSTANT_HIT[level(bot) - 1]);
    }

    static boolean fumble(ServerPlayer bot) {
        return roll(FUMBLE[level(bot) - 1]);
    }

    static int sessionGap(ServerPlayer bot) {
        return SESSION_GAP[level(bot) - 1];
    }

    static boolean anchorDud(ServerPlayer bot) {
        return roll(ANCHOR_DUD[level(bot) - 1]);
    }

    static int maxRounds(ServerPlayer bot) {
        return MAX_ROUNDS[level(bot) - 1];
    }
}
