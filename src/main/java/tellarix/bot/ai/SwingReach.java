package tellarix.bot.ai;

import java.util.concurrent.ThreadLocalRandom;

/**
 * The reach the bot swings at, humanised per swing: a human misjudges range a little, so each
 * new swing rolls a reach slightly short of the full range. {@code reachFlips} (difficulty: 10
 * easy, 8 hard, 6 expert, 0 perfect) sets how much shorter it may be, in hundredths of a block
 * times five.
 */
public final class SwingReach {

    private double shortBy = 0.0;
    private boolean rolledThisCharge = false;

    /** Rolls a new reach once per charge cycle, when the charge starts over. */
    public void tick(float charge, double range, int reachFlips) {
        if (charge < 0.5f) {
            rolledThisCharge = false;
            return;
        }
        if (rolledThisCharge) return;
        rolledThisCharge = true;
        double maxShort = Math.min(range * 0.3, reachFlips * 0.05);
        shortBy = maxShort <= 0 ? 0.0 : ThreadLocalRandom.current().nextDouble(maxShort);
    }

    public double get(double range) {
        return range - shortBy;
    }
}
