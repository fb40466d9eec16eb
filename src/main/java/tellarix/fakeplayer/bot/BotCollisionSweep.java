package tellarix.fakeplayer.bot;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import tellarix.platform.Internals;
import tellarix.platform.Platform;

/**
 * An AABB-vs-block collision query over the box widened by one block on
 * every side. It runs only when every chunk the widened box touches is fully
 * loaded. Inner cells are always read; border cells are read only where the
 * section may hold a block with a large collision shape or a moving piston,
 * or where the collision getter is not the cached chunk.
 */
final class BotCollisionSweep {
   static final int CLEAR = 0;
   static final int HIT = 1;
   /** The sweep could not run. */
   static final int UNKNOWN = 2;

   /** Only on Fabric, and not alongside moonrise. */
   static final boolean ENABLED = Platform.isInstalled()
      && "Fabric".equals(Platform.get().loaderName())
      && !Platform.get().isModLoaded("moonrise");

   /** States that border cells must still check. */
   private static final Predicate<BlockState> RING_STATE =
      state -> state.hasLargeCollisionShape() || state.is(Blocks.MOVING_PISTON);
   private final ServerLevel level;
   private final Entity entity;
   private final AABB box;
   private final boolean suffocatingOnly;
   private final boolean support;
   private BlockPos supportPos;
   /**
    * MAX_VALUE makes the first colliding block always win.
    */
   private double supportDistance = Double.MAX_VALUE;

   private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
   private int minX;
   private int maxX;
   private int minY;
   private int maxY;
   private int minZ;
   private int maxZ;
   private int cx0;
   private int cz0;
   private int sy0;
   private LevelChunk c0;
   private LevelChunk c1;
   private LevelChunk c2;
   private LevelChunk c3;
   /** Bit {@code column * 8 + (section - sy0)} is set when that section is
    * not all air and may hold a {@link #RING_STATE} block. */
   private int ring;
   private CollisionContext context;
   private VoxelShape boxShape;

   private BotCollisionSweep(ServerLevel level, Entity entity, AABB box, boolean suffocatingOnly, boolean support) {
      this.level = level;
      this.entity = entity;
      this.box = box;
      this.suffocatingOnly = suffocatingOnly;
      this.support = support;
   }

   /** @return {@link #CLEAR}, {@link #HIT} or {@link #UNKNOWN}. */
   static int sweep(ServerLevel level, Entity entity, AABB box, boolean suffocatingOnly) {
      BotCollisionSweep sweep = new BotCollisionSweep(level, entity, box, suffocatingOnly, false);
      // UNKNOWN means the caller must fall back to another collision check.
      if (!sweep.open()) return UNKNOWN;
      return sweep.walk() ? HIT : CLEAR;
   }

   /** @return null when the sweep could not run, otherwise the colliding
    * block closest to the entity, if any. */
   static Optional<BlockPos> supportingBlock(ServerLevel level, Entity entity, AABB box) {
      BotCollisionSweep sweep = new BotCollisionSweep(level, entity, box, false, true);
      // null means the sweep could not run; Optional.empty() means no block collides.
      if (!sweep.open()) return null;
      sweep.walk();
      return Optional.ofNullable(sweep.supportPos);
   }

   private boolean open() {
      if (level.isDebug()) return false;
      // The box's block range, widened by one in every direction.
      this.minX = Mth.floor(box.minX - 1.0E-7) - 1;
      this.maxX = Mth.floor(box.maxX + 1.0E-7) + 1;
      this.minY = Mth.floor(box.minY - 1.0E-7) - 1;
      this.maxY = Mth.floor(box.maxY + 1.0E-7) + 1;
      this.minZ = Mth.floor(box.minZ - 1.0E-7) - 1;
      this.maxZ = Mth.floor(box.maxZ + 1.0E-7) + 1;
      // The shift floors for negative coordinates too: -1 >> 4 is -1.
      this.cx0 = minX >> 4;
      this.cz0 = minZ >> 4;
      this.sy0 = minY >> 4;
      int cx1 = maxX >> 4;
      int cz1 = maxZ >> 4;
      int sy1 = maxY >> 4;
      // At most 2x2 chunks and 8 sections.
      if (cx1 - cx0 > 1 || cz1 - cz0 > 1 || sy1 - sy0 > 7) return false;
      Internals internals = Internals.get();
      c0 = internals.fullChunkNow(level, cx0, cz0);
      if (c0 == null) return false;
      // Chunks the box does not reach alias c0 and are never picked in walk().
      c1 = c2 = c3 = c0;
      if (cx1 != cx0 && (c1 = internals.fullChunkNow(level, cx1, cz0)) == null) return false;
      if (cz1 != cz0 && (c2 = internals.fullChunkNow(level, cx0, cz1)) == null) return false;
      if (cx1 != cx0 && cz1 != cz0 && (c3 = internals.fullChunkNow(level, cx1, cz1)) == null) return false;
      this.ring = ringSections(c0, sy1);
      // Column 1 is the +x chunk, 2 the +z chunk, 3 both; walk() computes the same index.
      if (cx1 != cx0) ring |= ringSections(c1, sy1) << 8;
      if (cz1 != cz0) ring |= ringSections(c2, sy1) << 16;
      if (cx1 != cx0 && cz1 != cz0) ring |= ringSections(c3, sy1) << 24;
      return true;
   }

   private int ringSections(LevelChunk chunk, int sy1) {
      LevelChunkSection[] sections = chunk.getSections();
      int bits = 0;
      for (int sy = sy0; sy <= sy1; sy++) {
         int index = chunk.getSectionIndex(sy << 4);
         // Sections outside the build height leave their bit clear.
         if (index < 0 || index >= sections.length) continue;
         LevelChunkSection section = sections[index];
         if (section.hasOnlyAir()) continue;
         if (!section.maybeHas(RING_STATE)) continue;
         bits |= 1 << (sy - this.sy0);
      }
      return bits;
   }

   private boolean walk() {
      BlockGetter getter = null;
      int getterColumn = -1;
      for (int z = minZ; z <= maxZ; z++) {
         int zEdge = z == minZ || z == maxZ ? 1 : 0;
         // Column index: +1 when x lies in the second chunk, +2 when z does.
         int zColumn = (z >> 4) == cz0 ? 0 : 2;
         for (int y = minY; y <= maxY; y++) {
            int yzEdge = zEdge + (y == minY || y == maxY ? 1 : 0);
            int section = (y >> 4) - sy0;
            for (int x = minX; x <= maxX; x++) {
               // type counts the axes on which the cell lies on the widened
               // border; corner cells (3) are skipped.
               int type = yzEdge + (x == minX || x == maxX ? 1 : 0);
               // Face cells (1) matter only for large collision shapes and edge cells (2) only for
               // moving pistons, since only those can reach into the box.
               if (type == 3) continue;
               int column = zColumn + ((x >> 4) != cx0 ? 1 : 0);
               if (getter == null || column != getterColumn) {
                  // The getter is fetched again only when the column changes; when it is null the
                  // cell is skipped.
                  getter = level.getChunkForCollisions(x >> 4, z >> 4);
                  getterColumn = column;
                  if (getter == null) continue;
               }
               LevelChunk chunk = column == 0 ? c0 : column == 1 ? c1 : column == 2 ? c2 : c3;
               // Border cells of the cached chunk are skipped in sections without a ring state.
               if (type != 0 && getter == chunk && (ring & 1 << column * 8 + section) == 0) continue;
               pos.set(x, y, z);
               BlockState state = getter.getBlockState(pos);
               // The suffocation filter runs before the costlier shape test.
               if (suffocatingOnly && !state.isSuffocating(getter, pos)) continue;
               if (type == 1) { if (!state.hasLargeCollisionShape()) continue; }
               else if (type == 2) { if (!state.is(Blocks.MOVING_PISTON)) continue; }
               if (!yields(state, x, y, z)) continue;
               // Without support the first collision ends the walk.
               if (!support) return true;
               // The closest block wins; on a tie, the greater position.
               double distance = pos.distToCenterSqr(entity.position());
               if (distance < supportDistance
                  || distance == supportDistance
                     && (supportPos == null || supportPos.compareTo(pos) < 0)) {
                  // pos is reused for every cell, so the winner is copied.
                  supportPos = pos.immutable();
                  supportDistance = distance;
               }
            }
         }
      }
      return false;
   }

   private boolean yields(BlockState state, int x, int y, int z) {
      // The context and the box shape are built lazily, once per sweep.
      if (context == null) context = CollisionContext.of(entity);
      VoxelShape shape = context.getCollisionShape(state, level, pos);
      // A full block needs only an AABB test; intersects() is strict, so a box that only touches
      // the block does not collide.
      if (shape == Shapes.block()) return box.intersects(x, y, z, x + 1.0, y + 1.0, z + 1.0);
      VoxelShape moved = shape.move(pos);
      if (moved.isEmpty()) return false;
      if (boxShape == null) boxShape = Shapes.create(box);
      return Shapes.joinIsNotEmpty(moved, boxShape, BooleanOp.AND);
   }
}
