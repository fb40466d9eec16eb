package tellarix.bot.ai;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Velocity extrapolation for aiming dives and pearls: tracks a target's speed and predicts where it will be. */
public final class DiveLead {

    /** Weight of the newest sample in the smoothed velocity. */
    private static final double SMOOTH = 0.5;
    private static final int MAX_TICKS = 40;

    private int trackedId = Integer.MIN_VALUE;
    private long lastTick = Long.MIN_VALUE;
    private Vec3 lastPos;
    private Vec3 vel = Vec3.ZERO;

    /** Updates the tracked velocity (once per game tick) and returns it, in blocks per tick. */
    public Vec3 track(LivingEntity target) {
        long now = target.level().getGameTime();
        if (target.getId() != trackedId || lastPos == null) {
            trackedId = target.getId();
            vel = target.getDeltaMovement();
        } else if (now != lastTick) {
            Vec3 step = target.position().subtract(lastPos).scale(1.0 / Math.max(1L, now - lastTick));
            vel = vel.scale(1.0 - SMOOTH).add(step.scale(SMOOTH));
        } else {
            return vel;
        }
        lastTick = now;
        lastPos = target.position();
        return vel;
    }

    /** Where the target will stand after {@code ticks} ticks, horizontally extrapolated. */
    public Vec3 lead(LivingEntity target, double ticks) {
        Vec3 v = track(target);
        double t = Math.max(0.0, Math.min(MAX_TICKS, ticks));
        return target.position().add(v.x * t, 0.0, v.z * t);
    }

    /** Ticks a fall of {@code height} blocks takes from vertical speed {@code vy}, with gravity and drag. */
    public static int ticksToDrop(double height, double vy) {
        double fallen = 0.0;
        double v = vy;
        int t = 0;
        while (fallen < height && t < MAX_TICKS) {
            v = (v - 0.08) * 0.98;
            fallen -= v;
            t++;
        }
        return t;
    }
}
