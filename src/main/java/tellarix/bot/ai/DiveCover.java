package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class DiveCover {
    static final double SKY_HEIGHT = 12.0;
    static final double LAUNCH_HEADROOM = 6.0;

    private static final double HALF = 0.3;
    private static final int CACHE_TICKS = 5;

    private int cachedAt = Integer.MIN_VALUE;
    private int cachedId = Integer.MIN_VALUE;
    private boolean cached;

    /** Cached per target for a few ticks. */
    boolean reachable(LivingEntity target, int now) {
        // On the first call the tick difference can overflow. The id never matching
        // Integer.MIN_VALUE forces the first computation. A clock that went backwards (now <
        // cachedAt) also forces one.
        if (target.getId() != cachedId || now - cachedAt >= CACHE_TICKS || now < cachedAt) {
            cachedId = target.getId();
            cachedAt = now;
            cached = reachable(target);
        }
        return cached;
    }

    /** A target is reachable if it is not dug in and has open sky above it. */
    static boolean reachable(LivingEntity target) {
        if (dugIn(target)) return false;
        return openAbove(target, SKY_HEIGHT);
    }

    /** Casts rays up from the centre and four corners of the bounding box; any block hit means not open. */
    static boolean openAbove(LivingEntity entity, double height) {
        Level level = entity.level();
        AABB box = entity.getBoundingBox();
        double cx = (box.minX + box.maxX) / 2.0;
        double cz = (box.minZ + box.maxZ) / 2.0;
        double y0 = box.maxY + 0.05;
        // HALF of 0.3 is half a player's 0.6-block width, so the corner rays run along the edges
        // of a player-sized box.
        double[][] offs = {{0, 0}, {+HALF, +HALF}, {+HALF, -HALF}, {-HALF, +HALF}, {-HALF, -HALF}};
        for (double[] off : offs) {
            Vec3 from = new Vec3(cx + off[0], y0, cz + off[1]);
            Vec3 to = from.add(0, height, 0);
            // COLLIDER checks only blocks with collision shapes, and Fluid.NONE ignores fluids, so
            // water overhead never closes the sky.
            HitResult hit = level.clip(new ClipContext(
                    from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            // A single blocked ray of the five is enough to report the space above as closed.
            if (hit.getType() != HitResult.Type.MISS) return false;
        }
        return true;
    }

    /** Is the target dug in — three or more solid horizontal neighbours at eye level? */
    static boolean dugIn(LivingEntity target) {
        Level level = target.level();
        BlockPos eye = BlockPos.containing(target.getEyePosition());
        int walls = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos pos = eye.relative(dir);
            // Only blocks with a non-empty collision shape count as walls, so passable blocks at
            // eye level do not.
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) walls++;
        }
        // Three of the four horizontal sides is enough; one open side still counts as dug in.
        return walls >= 3;
    }
}
