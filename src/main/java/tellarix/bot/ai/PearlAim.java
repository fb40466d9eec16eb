package tellarix.bot.ai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Ender pearl trajectory solver and landing prediction.
 *
 * <p>The pearl inherits the thrower's movement, so the launch is solved with that carried
 * velocity: the sideways part of it is cancelled by the yaw, and each pitch is scored by
 * simulating the arc (gravity + drag) and measuring how far it lands off the aim point.
 * Candidate pitches are then replayed against the world's blocks.
 */
final class PearlAim {
    /** vanilla pearl speed, b/t. */
    private static final double SPEED = 1.5, GRAVITY = 0.03, DRAG = 0.99;
    /**
     * Integration uses gravity before drag on the vertical axis: vy = (vy − 0.03) · 0.99. solve,
     * landing and replay all step the same way.
     */
    private static final int MAX_TICKS = 120;

    /** How far a resolved landing can sit from {@code aim} before it is rejected (blocks). */
    private static final double LAND_SLACK = 1.6;

    /** One pitch/yaw solution. */
    record Shot(float yaw, float pitch, int ticks, Vec3 landing) {}

    private PearlAim() {}

    /**
     * Find a pitch/yaw that lands a pearl from {@code bot}'s eye on {@code aim}, carrying the
     * bot's live movement. Sweeps -89° → 89°, tries the found pitches highest first, verifies
     * every candidate by replaying it against the world, and returns null if none lands.
     */
    static Shot solve(ServerPlayer bot, Vec3 aim) {
        // The throw starts 0.1 below the eye. landing uses the same origin.
        Vec3 eye = new Vec3(bot.getX(), bot.getEyeY() - 0.1, bot.getZ());
        Vec3 vel = bot.getKnownMovement();
        // A bot on the ground adds no vertical speed. Only airborne movement carries vertically.
        Vec3 vel0 = new Vec3(vel.x, bot.onGround() ? 0 : vel.y, vel.z);

        double hx = aim.x - eye.x, hz = aim.z - eye.z;
        double horiz = Math.sqrt(hx * hx + hz * hz);
        if (horiz < 0.3) return null;   //aim point is (nearly) straight below/above
        double ux = hx / horiz, uz = hz / horiz;
        //split carried velocity into the part along the aim direction and the sideways part.
        double along = vel0.x * ux + vel0.z * uz;
        double tx = vel0.x - along * ux, tz = vel0.z - along * uz;
        double tangent = Math.sqrt(tx * tx + tz * tz);

        //the landing error is the search signal: sweep the pitch range and collect
        //every sign change, refined by bisection.
        double prevPitch = Double.NaN, prevMiss = Double.NaN;
        List<Double> roots = new ArrayList<>();
        // Pitch is sampled in 1° steps. A NaN sample on either side means no bracket is recorded
        // across that gap.
        for (double pitch = -89; pitch <= 89; pitch += 1) {
            double miss = missAt(pitch, horiz, aim.y - eye.y, tangent, along, vel0.y);
            if (!Double.isNaN(miss) && !Double.isNaN(prevMiss) && Math.signum(miss) != Math.signum(prevMiss))
                roots.add(refine(prevPitch, pitch, horiz, aim.y - eye.y, tangent, along, vel0.y));
            prevPitch = pitch;
            prevMiss = miss;
        }
        //highest pitch value first.
        roots.sort(Comparator.reverseOrder());

        for (double pitch : roots) {
            double p = Math.cos(Math.toRadians(pitch));
            double h = SPEED * p;
            // At pitch p the throw's horizontal speed is 1.5·cos p. Once the drift is cancelled,
            // sqrt(v2) is left for the aim direction. For example, at pitch 0 with tangent 0.2:
            // sqrt(2.25 − 0.04) ≈ 1.487.
            double v2 = h * h - tangent * tangent;
            if (v2 < 0) continue;   //can't cancel the sideways drift at this pitch
            //throw direction cancels the sideways drift; the carried along-speed is added back by vel0.
            double svx = ux * Math.sqrt(v2) - tx, svz = uz * Math.sqrt(v2) - tz;

            //yaw = atan2(-x, z)
            float yaw = (float) Math.toDegrees(Math.atan2(-svx, svz));
            Vec3 v0 = new Vec3(
                    -Math.sin(Math.toRadians(yaw)) * p,
                    -Math.sin(Math.toRadians(pitch)),
                    Math.cos(Math.toRadians(yaw)) * p).scale(SPEED).add(vel0);
            Shot shot = replay(bot.level(), bot, eye, v0, aim, horiz, yaw, (float) pitch);
            if (shot != null) return shot;
        }
        return null;
    }

    /**
     * Where a pearl thrown from the bot's CURRENT position at {@code yaw}/{@code pitch}
     * lands, carrying live movement.
     * null = no block hit within MAX_TICKS, or fell below the world.
     */
    static Vec3 landing(ServerPlayer bot, float yaw, float pitch) {
        Vec3 eye = new Vec3(bot.getX(), bot.getEyeY() - 0.1, bot.getZ());
        Vec3 vel = bot.getKnownMovement();
        double p = Math.cos(Math.toRadians(pitch));
        Vec3 v = new Vec3(
                -Math.sin(Math.toRadians(yaw)) * p,
                -Math.sin(Math.toRadians(pitch)),
                Math.cos(Math.toRadians(yaw)) * p).scale(SPEED).add(vel.x, bot.onGround() ? 0 : vel.y, vel.z);
        Vec3 pos = eye;
        Level level = bot.level();
        for (int t = 0; t < MAX_TICKS; t++) {
            // This is the same per-tick step as replay, but with no aim check. The first block hit
            // is returned as is.
            v = new Vec3((v.x * DRAG), (v.y - GRAVITY) * DRAG, (v.z * DRAG));
            Vec3 next = pos.add(v);
            BlockHitResult hit = level.clip(new ClipContext(pos, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bot));
            if (hit.getType() != HitResult.Type.MISS) return hit.getLocation();
            //fell below the world.
            if (next.y < level.getMinY()) return null;
            pos = next;
        }
        return null;
    }

    /** Signed vertical landing error at the target distance for one pitch, or NaN where it never gets there. */
    private static double missAt(double pitchDeg, double horiz, double dy, double tangent, double along, double vy0) {
        double c = Math.cos(Math.toRadians(pitchDeg));
        double h = SPEED * c;
        double v2 = h * h - tangent * tangent;
        if (v2 < 0) return Double.NaN;   //can't cancel the sideways drift at this pitch
        // The carried along-speed adds to the throw's own forward speed.
        double ah = Math.sqrt(v2) + along;
        if (ah <= 1e-4) return Double.NaN;
        double vh = ah, vy = -SPEED * Math.sin(Math.toRadians(pitchDeg)) + vy0;
        double x = 0, y = 0;
        for (int t = 0; t < MAX_TICKS; t++) {
            vy = (vy - GRAVITY) * DRAG;
            vh *= DRAG;
            double nx = x + vh, ny = y + vy;
            // The height is interpolated linearly where the step crosses horiz. A positive result
            // means the pearl passes above the aim point.
            if (nx >= horiz) return y + (ny - y) * ((horiz - x) / (nx - x)) - dy;
            x = nx;
            y = ny;
            //far below the target: give up.
            if (y - dy < -64) return Double.NaN;
        }
        return Double.NaN;
    }

    /** Bisect between the bracketing pitches, returning the crossing pitch. */
    private static double refine(double lo, double hi, double horiz, double dy, double tangent, double along, double vy0) {
        double mlo = missAt(lo, horiz, dy, tangent, along, vy0);
        // 24 halvings of a 1° bracket narrow it to about 6e-8°. A NaN midpoint stops early and
        // returns the current bracket's midpoint.
        for (int i = 0; i < 24; i++) {
            double mid = (lo + hi) / 2;
            double m = missAt(mid, horiz, dy, tangent, along, vy0);
            if (Double.isNaN(m)) break;
            if (Math.signum(m) == Math.signum(mlo)) { lo = mid; mlo = m; }
            else hi = mid;
        }
        return (lo + hi) / 2;
    }

    /** Tick the arc against the world for a fixed yaw/pitch; a Shot if it lands near {@code aim}
     *  or reaches the target distance unobstructed, else null. */
    private static Shot replay(Level level, ServerPlayer bot, Vec3 eye, Vec3 v0, Vec3 aim, double horiz, float yaw, float pitch) {
        Vec3 pos = eye, v = v0;
        for (int t = 1; t <= MAX_TICKS; t++) {
            v = new Vec3((v.x * DRAG), (v.y - GRAVITY) * DRAG, (v.z * DRAG));
            Vec3 next = pos.add(v);
            BlockHitResult hit = level.clip(new ClipContext(pos, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bot));
            if (hit.getType() != HitResult.Type.MISS) {
                Vec3 land = hit.getLocation();
                double off = Math.sqrt((land.x - aim.x) * (land.x - aim.x) + (land.z - aim.z) * (land.z - aim.z));
                // Accepted if within LAND_SLACK horizontally and 2.5 blocks vertically. Any other
                // first hit rejects the pitch.
                if (off <= LAND_SLACK && Math.abs(land.y - aim.y) <= 2.5) return new Shot(yaw, pitch, t, land);
                return null;
            }
            //reached the target's horizontal distance without hitting anything.
            double dxh = next.x - eye.x, dzh = next.z - eye.z;
            // An arc that clears the target distance counts as a Shot. Its landing is then that
            // mid-air point, not a block.
            if (dxh * dxh + dzh * dzh >= horiz * horiz) return new Shot(yaw, pitch, t, next);
            pos = next;
        }
        return null;
    }
}
