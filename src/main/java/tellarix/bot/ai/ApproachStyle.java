package tellarix.bot.ai;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A humanlike opening approach for sword and axe: a curved walk on one side of the straight line,
 * short hesitations while still far out against a standing target, and sprint and hop choices
 * that depend on the distance.
 */
public final class ApproachStyle {

    private int side = ThreadLocalRandom.current().nextBoolean() ? 1 : -1;
    private int pauseTicks = 0;
    private int pauseCooldown = 40;
    private boolean hopper = ThreadLocalRandom.current().nextInt(3) == 0;
    private double angle = 30.0;

    public void tick(double dist, double strafeAngle, boolean targetMoving) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        angle = strafeAngle;
        if (pauseTicks > 0) { pauseTicks--; return; }
        if (pauseCooldown > 0) { pauseCooldown--; return; }
        // Only far out and against a standing target: a pause in reach would just be a free hit.
        if (dist > 8.0 && !targetMoving && rng.nextInt(40) == 0) {
            pauseTicks = 4 + rng.nextInt(8);
            pauseCooldown = 60 + rng.nextInt(60);
            // The next stretch may come in from the other side.
            if (rng.nextBoolean()) side = -side;
            hopper = rng.nextInt(3) == 0;
        }
    }

    public boolean paused() { return pauseTicks > 0; }

    /** Walk goal: a point beside the target, off the straight line by the strafe angle, converging in reach. */
    public Vec3 goal(LivingEntity target, Vec3 botPos, double dist) {
        Vec3 t = target.position();
        double dx = t.x - botPos.x, dz = t.z - botPos.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0e-3 || dist < 4.0) return t;
        // The offset shrinks with the distance, so the curve closes onto the target.
        double off = Math.min(3.0, (dist - 3.0) * Math.tan(Math.toRadians(Math.min(60.0, angle))) * 0.5);
        return t.add(-dz / len * off * side, 0.0, dx / len * off * side);
    }

    /** Sprint from far out; walk the last stretch when strafing wide, so the entry is not telegraphed. */
    public boolean shouldSprint(double dist, double strafeAngle) {
        return dist > 6.0 || strafeAngle < 25.0;
    }

    /** Some approaches hop on the long run in; none hop inside 6 blocks. */
    public boolean shouldHop(double dist) {
        return hopper && dist > 6.0;
    }
}
