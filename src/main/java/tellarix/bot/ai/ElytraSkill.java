package tellarix.bot.ai;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.level.ServerPlayer;

import tellarix.EffectiveSettings;

/**
 * Per-level mistake rates and timings for the elytra-mace controller, driven by
 * {@code EffectiveSettings.difficultyParams().elytraMaceLevel} (1..5).
 */
final class ElytraSkill {
    private ElytraSkill() {}

    /** Read the bot's elytra-mace difficulty level, clamped to 1..5. */
    static int level(ServerPlayer bot) {
        int lvl = EffectiveSettings.of(bot.getScoreboardName()).difficultyParams().elytraMaceLevel;
        return Math.max(1, Math.min(5, lvl));
    }

    private static double roll() {
        // Compared with a strict less-than, so a 0.0 rate never passes and a 1.0 rate always
        // passes.
        return ThreadLocalRandom.current().nextDouble();
    }

    // Indexed [level-1]: level 1..5.

    private static final double[] SKIP_LAUNCH = {0.50, 0.32, 0.25, 0.08, 0.0};

    private static final int[] HESITATE_TICKS = {70, 55, 45, 30, 0};

    /**
     * STEER and CHAIN_CONTINUE rise with level, unlike the mistake tables, which fall.
     */
    private static final double[] STEER = {0.35, 0.55, 0.65, 0.85, 1.0};

    /** Max horizontal dive miss in blocks. */
    private static final double[] DIVE_ERROR = {1.9, 1.35, 1.0, 0.45, 0.0};

    private static final double[] WHIFF = {0.28, 0.17, 0.12, 0.04, 0.0};

    private static final double[] CHAIN_CONTINUE = {0.25, 0.45, 0.60, 0.85, 1.0};

    static boolean skipLaunch(ServerPlayer bot) {
        return roll() < SKIP_LAUNCH[level(bot) - 1];
    }

    static int hesitateTicks(ServerPlayer bot) {
        return HESITATE_TICKS[level(bot) - 1];
    }

    static double steer(ServerPlayer bot) {
        return STEER[level(bot) - 1];
    }

    /** A random horizontal offset for the dive, between 40% and 100% of the level's max error. */
    static double[] diveOffset(ServerPlayer bot) {
        double max = DIVE_ERROR[level(bot) - 1];
        // Level 5 gives an exact zero offset without drawing any random numbers.
        if (max <= 0) return new double[] {0.0, 0.0};
        double angle = roll() * Math.PI * 2.0;
        // Level 1 example: max 1.9 gives a radius between 0.76 and 1.9 blocks, in a uniformly
        // random direction.
        double radius = max * (0.4 + 0.6 * roll());
        return new double[] {Math.cos(angle) * radius, Math.sin(angle) * radius};
    }

    static boolean whiff(ServerPlayer bot) {
        return roll() < WHIFF[level(bot) - 1];
    }

    static boolean continueChain(ServerPlayer bot) {
        return roll() < CHAIN_CONTINUE[level(bot) - 1];
    }
}
