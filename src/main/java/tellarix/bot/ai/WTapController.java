package tellarix.bot.ai;

import java.util.concurrent.ThreadLocalRandom;

/**
 * W-tap timing: right after a swing the sprint is let go for a few ticks and picked up again
 * before the next swing, so every hit is a fresh sprint hit with full knockback.
 */
public final class WTapController {

    private int releaseTicks = 0;

    /** True while the sprint should be off: the short release after a swing, while the attack is still low. */
    public boolean shouldStopSprint(float charge) {
        if (releaseTicks <= 0) return false;
        releaseTicks--;
        // Sprint comes back once the next swing is nearly charged.
        return charge < 0.8f;
    }

    public void onAttack() {
        releaseTicks = 2 + ThreadLocalRandom.current().nextInt(3);
    }
}
