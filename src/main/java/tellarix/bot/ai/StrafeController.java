package tellarix.bot.ai;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Combat strafing: the angle off the straight line to the target and its direction, which flips
 * now and then (and after some swings) so the strafe is hard to read.
 */
public final class StrafeController {

    private int dir = 1;
    private int nextFlip = 0;
    private int swingsSinceFlip = 0;

    /** Signed strafe angle in degrees for this tick, swaying a little around {@code baseDeg}. */
    public float getYawOffset(int tickCount, float baseDeg) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        if (tickCount >= nextFlip) {
            dir = -dir;
            nextFlip = tickCount + 15 + rng.nextInt(26);
        }
        // A slow sway of ±20% keeps the arc from being a perfect circle.
        float sway = 1.0f + 0.2f * (float) Math.sin(tickCount * 0.3);
        return dir * baseDeg * sway;
    }

    /** Sideways input on the attack tick: a light nudge in the current direction. */
    public float attackTickStrafe() {
        return dir * 0.3f;
    }

    /** After two to four swings the direction flips, so each exchange comes from a new side. */
    public void onAttack() {
        if (++swingsSinceFlip >= 2 + ThreadLocalRandom.current().nextInt(3)) {
            dir = -dir;
            swingsSinceFlip = 0;
        }
    }
}
