package tellarix.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.fakeplayer.bot.BotPlayer;

/**
 * Cobweb awareness for bot navigation and combat. These checks are
 * block-granular.
 */
public final class WebDetect {
    private WebDetect() {}

    private static final Predicate<BlockState> IS_WEB = s -> s.is(Blocks.COBWEB);

    /** The entity's own bounding box overlaps a cobweb cell. */
    public static boolean touchingWeb(Entity entity) {
        return firstWeb(entity) != null;
    }

    /** A cobweb cell overlapped by the entity's own bounding box, or null. A
     *  {@link BotPlayer} that is not stuck in a block always gets null. */
    public static BlockPos firstWeb(Entity entity) {
        // A bot not stuck in a block skips the scan entirely.
        if (entity instanceof BotPlayer bp && !bp.stuckInBlock()) return null;
        Level level = entity.level();
        AABB box = entity.getBoundingBox();
        // Flooring the max side includes the cell a box edge touches, e.g. maxY 2.0 scans y 2 as
        // well.
        int minX = Mth.floor(box.minX), maxX = Mth.floor(box.maxX);
        int minY = Mth.floor(box.minY), maxY = Mth.floor(box.maxY);
        int minZ = Mth.floor(box.minZ), maxZ = Mth.floor(box.maxZ);
        // Whole-region early-out: skip the per-cell scan when no section in range
        // can hold a web.
        if (!sectionsMayHoldWeb(level, minX, minY, minZ, maxX, maxY, maxZ)) return null;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.set(x, y, z);
                    if (level.getBlockState(pos).is(Blocks.COBWEB)) {
                        return pos.immutable();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fractions of the box size per axis: 5 × 3 × 3 = 45 sample points; 0.02 and 0.98 stay just
     * inside the faces.
     */
    private static final double[] HIT_FY = {0.10, 0.35, 0.60, 0.85, 0.98};
    private static final double[] HIT_FW = {0.02, 0.50, 0.98};

    /**
     * True when the attacker's eye is inside a cobweb cell, or when the attacker's
     * aim ray and every sampled ray from its eye to points on {@code target}'s
     * bounding box pass through a cobweb cell.
     */
    public static boolean webBlocksHit(Entity attacker, Entity target) {
        Level level = attacker.level();
        Vec3 eye = attacker.getEyePosition();
        AABB box = target.getBoundingBox();
        // Early-out: no section between eye and box can hold a web → every ray is
        // clear.
        {
            // The span covers both eye and box, so every straight ray between them stays inside
            // it.
            int minX = Mth.floor(Math.min(eye.x, box.minX)), maxX = Mth.floor(Math.max(eye.x, box.maxX));
            int minY = Mth.floor(Math.min(eye.y, box.minY)), maxY = Mth.floor(Math.max(eye.y, box.maxY));
            int minZ = Mth.floor(Math.min(eye.z, box.minZ)), maxZ = Mth.floor(Math.max(eye.z, box.maxZ));
            if (!sectionsMayHoldWeb(level, minX, minY, minZ, maxX, maxY, maxZ)) return false;
        }
        // Collect the cobweb cells overlapping the span ONCE, then test rays
        // against those few boxes with raw clip().
        List<AABB> webs = null;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = Mth.floor(Math.min(eye.y, box.minY)); y <= Mth.floor(Math.max(eye.y, box.maxY)); y++) {
            for (int x = Mth.floor(Math.min(eye.x, box.minX)); x <= Mth.floor(Math.max(eye.x, box.maxX)); x++) {
                for (int z = Mth.floor(Math.min(eye.z, box.minZ)); z <= Mth.floor(Math.max(eye.z, box.maxZ)); z++) {
                    pos.set(x, y, z);
                    if (level.getBlockState(pos).is(Blocks.COBWEB)) {
                        AABB cell = new AABB(pos);
                        // An eye inside a web cell counts as blocked whatever the rays do.
                        if (cell.contains(eye)) return true; // stuck in the web
                        if (webs == null) webs = new ArrayList<>();
                        webs.add(cell);
                    }
                }
            }
        }
        if (webs == null) return false; // no web near the span at all
        // A web-free ray along the attacker's current aim that hits the box is
        // enough; a blocked aim ray decides nothing.
        {
            // The aim ray runs 2 blocks past the distance to the box centre so it can reach the
            // box's far side.
            Vec3 look = eye.add(attacker.getViewVector(1.0F).scale(eye.distanceTo(box.getCenter()) + 2.0));
            Optional<Vec3> aimed = box.clip(eye, look);
            if (aimed.isPresent() && clearOf(webs, eye, aimed.get())) return false;
        }
        // One clear sample is enough to allow the hit; true only when all 45 cross a web.
        for (double fy : HIT_FY) for (double fx : HIT_FW) for (double fz : HIT_FW) {
            Vec3 p = new Vec3(
                box.minX + box.getXsize() * fx,
                box.minY + box.getYsize() * fy,
                box.minZ + box.getZsize() * fz);
            if (clearOf(webs, eye, p)) return false;
        }
        return true;
    }

    // Aim order: body-front columns first, flanks after, extremes last.
    private static final double[] AIM_FY = {0.60, 0.85, 0.35, 0.95, 0.15};
    private static final double[] AIM_FW = {0.50, 0.20, 0.80};

    /**
     * A point on {@code target}'s bounding box with an unobstructed ray from
     * {@code attacker}'s eye, or null when blocks block every probe. Up to 45
     * clip calls.
     */
    public static Vec3 clearAimPoint(Entity attacker, Entity target) {
        Level level = attacker.level();
        Vec3 eye = attacker.getEyePosition();
        AABB box = target.getBoundingBox();
        // The first clear point in AIM order is returned, so the order sets which point is
        // preferred.
        for (double fy : AIM_FY) for (double fx : AIM_FW) for (double fz : AIM_FW) {
            Vec3 p = new Vec3(
                box.minX + box.getXsize() * fx,
                box.minY + box.getYsize() * fy,
                box.minZ + box.getZsize() * fz);
            // OUTLINE shapes so non-colliding blocks such as cobwebs also block the ray.
            HitResult hit = level.clip(new ClipContext(eye, p,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, attacker));
            if (hit.getType() == HitResult.Type.MISS) return p;
        }
        return null;
    }

    /** True if the segment from {@code from} to {@code to} crosses none of the web cells. */
    private static boolean clearOf(List<AABB> webs, Vec3 from, Vec3 to) {
        for (AABB web : webs) {
            if (web.clip(from, to).isPresent()) return false;
        }
        return true;
    }

    /**
     * Whether ANY cobweb block CAN exist in [minX..maxX]×[minY..maxY]×[minZ..maxZ],
     * answered from each chunk section's {@code maybeHas} check instead of a
     * per-cell block-state probe.
     */
    private static boolean sectionsMayHoldWeb(Level level, int minX, int minY, int minZ,
                                              int maxX, int maxY, int maxZ) {
        // Debug levels: don't trust the sections, always run the exact scan.
        if (level.isDebug()) return true;
        // Only heights the level can hold.
        int lo = Math.max(minY, level.getMinY());
        // Clamped to the level's height range so section indices are not taken for out-of-world
        // heights.
        int hi = Math.min(maxY, level.getMaxY());
        if (lo > hi) return false; // no in-world cell to hold a web
        int loSection = level.getSectionIndex(lo);
        int hiSection = level.getSectionIndex(hi);
        // >> 4 floors toward negative infinity, so block -1 maps to chunk -1, not 0.
        for (int cx = minX >> 4; cx <= (maxX >> 4); cx++) {
            for (int cz = minZ >> 4; cz <= (maxZ >> 4); cz++) {
                if (!ChunkPos.isValid(cx, cz)) continue;
                LevelChunkSection[] sections = level.getChunk(cx, cz).getSections();
                // Clamped to the array so an index beyond the chunk's sections is never read.
                for (int i = Math.max(0, loSection); i <= Math.min(hiSection, sections.length - 1); i++) {
                    // True here only allows a web; the caller's per-cell scan decides.
                    if (sections[i].maybeHas(IS_WEB)) return true;
                }
            }
        }
        return false;
    }
}
