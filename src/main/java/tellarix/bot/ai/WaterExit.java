package tellarix.bot.ai;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import tellarix.BotSettings;
import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

/**
 * Gets a swimming bot out of the water when it is stuck against a bank too high to step onto.
 *
 * <p>Tried in order, cheapest first:
 * <ol>
 *   <li>find an existing low land column within a short swim and steer there;</li>
 *   <li>place one block beside the bot and step onto it;</li>
 *   <li>if mining is enabled, mine the bank in front;</li>
 *   <li>accept a low land column regardless of detour.</li>
 * </ol>
 */
final class WaterExit {
    /**
     * Half-width of the BFS square, so the search covers at most 25×25 columns.
     */
    private static final int SEARCH_RADIUS = 12;

    /** A low exit whose score exceeds the straight-line distance to the goal by more than this
     *  is refused, unless any detour is allowed. */
    private static final double MAX_DETOUR = 8.0;

    /** Land whose top is at most this far above the water surface counts as climbable. */
    static final double CLIMBABLE_LIP = 0.6;

    /** Horizontal-collision count against a high bank before an exit is sought. */
    private static final int STUCK_TRIGGER = 10;

    /**
     * Ticks spent steering at one exit before it is dropped.
     */
    private static final int EXIT_TIMEOUT = 300;

    private static final int DIG_TIMEOUT = 200;

    /**
     * Used both as the highest hardness mined by hand and as the bare-hand speed a tool must beat.
     */
    private static final float HAND_HARDNESS = 1.0f;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private Vec3 exit;
    private int exitTicks;

    private BlockPos dig;
    private BlockPos digColumn;
    private int digTicks;

    private int stuck;
    private int cooldown;

    /** Non-null → steer here instead of at the goal (see {@link #tick}). */
    private Vec3 steerTo;

    /** True while this tick drove a dig. */
    private boolean busy;

    WaterExit(ServerPlayer bot, MinecraftServer server, String botName) {
        this.bot = bot;
        this.server = server;
        this.botName = botName;
    }

    /** The point to steer at instead of the real goal while this returns non-null. */
    Vec3 steerTo() {
        return steerTo;
    }

    /** Whether the last {@link #tick} drove a dig. */
    boolean busy() {
        return busy;
    }

    /** Whether an exit attempt is still in flight: an exit being steered to or a dig in progress. */
    boolean active() {
        return exit != null || dig != null;
    }

    void reset() {
        // cooldown is not cleared here, so a reset does not allow an immediate retry.
        if (dig != null) BotCommands.stopMining(server, botName);
        exit = null;
        dig = null;
        digColumn = null;
        stuck = 0;
        steerTo = null;
        busy = false;
    }

    /** Stop mining WITHOUT losing the attempt's state. */
    void pause() {
        // dig is kept, so the next tickDig resumes mining the same block.
        if (dig != null) BotCommands.stopMining(server, botName);
    }

    /**
     * @param surface the water surface height in the column being worked
     */
    void tick(Level level, Vec3 pos, Vec3 goal, double surface) {
        // These are per-tick outputs. They are cleared first so a stale value never survives into
        // a later tick.
        steerTo = null;
        busy = false;
        if (cooldown > 0) cooldown--;
        // The -0.01 keeps a surface that sits exactly on a block boundary in the row below. A
        // surface of 63.0 gives row 62, not the empty row 63.
        int sy = Mth.floor(surface - 0.01);

        // An in-progress dig owns the tick until it finishes or gives up.
        if (dig != null) { tickDig(level, sy); return; }

        if (exit != null) {
            // Keep steering at the chosen exit until it times out or its land is gone.
            BlockPos land = BlockPos.containing(exit.x, exit.y - 0.5, exit.z);
            // A timed-out or vanished exit waits 60 ticks before any new search.
            if (++exitTicks > EXIT_TIMEOUT || Double.isNaN(landTop(level, land, surface))) {
                exit = null;
                cooldown = 60;
            } else {
                steerTo = exit;
                return;
            }
        }

        float yaw = bot.getYRot();
        if (!highBankAhead(level, pos, yaw, surface)) {
            stuck = 0;
            return;
        }

        // Collisions raise the count and free ticks lower it by one, so scattered bumps do not add
        // up. Only 10 net collisions start a search.
        if (bot.horizontalCollision) stuck++;
        else if (stuck > 0) stuck--;

        if (stuck < STUCK_TRIGGER || cooldown > 0) return;
        // Cleared so the next attempt needs fresh collisions.
        stuck = 0;

        // 1. A lower bank we can reach and walk up to.
        Vec3 low = findLowExit(level, pos, goal, surface, sy, false);
        if (low != null) { setExit(low); return; }

        // 2. Place a block beside the bot to step onto.
        BlockPos step = placeStep(level, pos, yaw, sy);
        if (step != null) {
            setExit(new Vec3(step.getX() + 0.5, step.getY() + 1.0, step.getZ() + 0.5));
            return;
        }

        // 3. Mine the bank ahead — only when mining is enabled.
        if (BotSettings.gotoMining) {
            BlockPos column = ahead(pos, yaw, sy);
            BlockPos lip = column.above();
            // Only the lip directly above the column is mined, and only if it is solid and
            // diggable.
            if (solid(level, lip) && canDig(level, lip)) {
                digColumn = column;
                dig = lip;
                digTicks = 0;
                tickDig(level, sy);
                return;
            }
        }

        // 4. Accept a low exit regardless of detour.
        Vec3 far = findLowExit(level, pos, goal, surface, sy, true);
        if (far != null) { setExit(far); return; }

        // All four options failed, so nothing is tried again for 100 ticks.
        cooldown = 100;
    }

    private void setExit(Vec3 top) {
        exit = top;
        exitTicks = 0;
        steerTo = top;
    }

    // --- terrain -------------------------------------------------------------------------

    /** Walkable top of the land in {@code column} at the surface level or one above, with two
     *  free blocks over it, or NaN. */
    static double landTop(Level level, BlockPos column, double surface) {
        // Only rows sy and sy+1 are checked. The result is the block y plus its shape top: a full
        // block at 63 gives 64.0, a bottom slab gives 63.5.
        int sy = Mth.floor(surface - 0.01);
        for (int y = sy; y <= sy + 1; y++) {
            BlockPos b = new BlockPos(column.getX(), y, column.getZ());
            if (level.getFluidState(b).is(FluidTags.WATER)) continue; // still submerged here
            VoxelShape shape = level.getBlockState(b).getCollisionShape(level, b);
            if (shape.isEmpty()) continue;            // no ground here
            // Two free blocks are required above so a player fits.
            if (!free(level, b.above()) || !free(level, b.above(2))) continue; // no headroom
            return y + shape.max(Direction.Axis.Y);
        }
        return Double.NaN;
    }

    /** Whether a solid block one above the surface lies just ahead whose land is too high
     *  (or too obstructed) to step onto. */
    static boolean highBankAhead(Level level, Vec3 pos, float yaw, double surface) {
        double rad = Math.toRadians(yaw);
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        int sy = Mth.floor(surface - 0.01);
        // Probes at 0.7 and 1.3 blocks ahead. The 1.31 bound absorbs floating-point drift in the
        // sum. The first solid lip found decides the result.
        for (double step = 0.7; step <= 1.31; step += 0.6) {
            int x = Mth.floor(pos.x + fx * step);
            int z = Mth.floor(pos.z + fz * step);
            BlockPos lip = new BlockPos(x, sy + 1, z);
            if (!solid(level, lip)) continue;
            double top = landTop(level, new BlockPos(x, sy, z), surface);
            // With the surface at 63.9 and a land top of 65.0, the difference 1.1 exceeds 0.6, so
            // the bank counts as high.
            return Double.isNaN(top) || top - surface > CLIMBABLE_LIP;
        }
        return false;
    }

    /** BFS through open water around the bot for a land column with a climbable top, scored by
     *  swim distance plus distance to the goal. A column scoring more than MAX_DETOUR over the
     *  straight-line distance to the goal is refused unless {@code anyDetour} allows it. */
    private Vec3 findLowExit(Level level, Vec3 pos, Vec3 goal, double surface, int sy,
                             boolean anyDetour) {
        BlockPos start = new BlockPos(Mth.floor(pos.x), sy, Mth.floor(pos.z));
        Map<BlockPos, Integer> dist = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        dist.put(start, 0);
        queue.add(start);
        BlockPos best = null;
        double bestTop = 0;
        double bestScore = Double.MAX_VALUE;
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            int d = dist.get(p);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos n = p.relative(dir);
                // dist doubles as the visited set, so each cell is queued at most once inside the
                // ±12 square.
                if (Math.abs(n.getX() - start.getX()) > SEARCH_RADIUS
                        || Math.abs(n.getZ() - start.getZ()) > SEARCH_RADIUS || dist.containsKey(n)) continue;
                // Only water cells with free space above are expanded. Land cells are scored but
                // never expanded, so the swim never crosses land.
                if (level.getFluidState(n).is(FluidTags.WATER) && free(level, n.above())) {
                    dist.put(n, d + 1);
                    queue.add(n);
                    continue;
                }
                double top = landTop(level, n, surface);
                if (Double.isNaN(top) || top - surface > CLIMBABLE_LIP) continue;
                double gx = goal.x - (n.getX() + 0.5);
                double gz = goal.z - (n.getZ() + 0.5);
                // Score is the swim steps to reach the land plus the straight distance from the
                // land's center to the goal.
                double score = d + 1 + Math.sqrt(gx * gx + gz * gz);
                if (score < bestScore) {
                    bestScore = score;
                    best = n;
                    bestTop = top;
                }
            }
        }
        double sx = goal.x - pos.x;
        double sz = goal.z - pos.z;
        // With the goal 20 blocks away, a score of 27 passes because it is within 28. A score of
        // 29 is refused unless any detour is allowed.
        if (best == null || (!anyDetour
                && bestScore > Math.sqrt(sx * sx + sz * sz) + MAX_DETOUR)) return null;
        return new Vec3(best.getX() + 0.5, bestTop, best.getZ() + 0.5);
    }

    // --- building ------------------------------------------------------------------------

    /** Place one block at surface level to either side of the bot, against the bank or the
     *  floor, and return its position if it is now solid. */
    private BlockPos placeStep(Level level, Vec3 pos, float yaw, int sy) {
        int slot = blockSlot();
        if (slot < 0) return null;
        // The bank is taken as the horizontal direction nearest the bot's yaw.
        Direction toBank = Direction.fromYRot(yaw);
        BlockPos here = new BlockPos(Mth.floor(pos.x), sy, Mth.floor(pos.z));
        AABB body = bot.getBoundingBox();
        // Right of the bank direction is tried first, then left.
        for (Direction side : new Direction[] { toBank.getClockWise(), toBank.getCounterClockWise() }) {
            BlockPos cell = here.relative(side);
            if (!level.getBlockState(cell).canBeReplaced()) continue;
            // A block overlapping the bot's box could not be placed there.
            if (new AABB(cell).intersects(body)) continue; // would overlap the bot
            if (!free(level, cell.above()) || !free(level, cell.above(2))) continue;
            BlockPos click;
            Direction face;
            // Placement needs a solid face to click. The bank's face is preferred, then the floor.
            if (solid(level, cell.relative(toBank))) {       // anchor against the bank's face
                click = cell.relative(toBank);
                face = toBank.getOpposite();
            } else if (solid(level, cell.below())) {         // anchor against the floor
                click = cell.below();
                face = Direction.UP;
            } else continue;

            // Slot 40 stands for the offhand in blockSlot. Any other slot is moved to the hotbar
            // and selected.
            InteractionHand hand = slot == 40 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            if (hand == InteractionHand.MAIN_HAND) {
                Inventory inv = bot.getInventory();
                InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, slot));
            }
            // The stack is read after selecting, so it is the block being placed.
            ItemStack stack = hand == InteractionHand.OFF_HAND ? bot.getOffhandItem() : bot.getMainHandItem();
            Vec3 hitVec = Vec3.atCenterOf(click)
                    .add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
            faceBlock(click);
            bot.gameMode.useItemOn(bot, level, stack, hand, new BlockHitResult(hitVec, face, click, false));
            McCompat.swing(bot, hand);
            // Success is judged by the world. If the cell is still not solid, the other side is
            // tried.
            if (solid(level, cell)) return cell;
        }
        return null;
    }

    /** First inventory slot holding a pillar block, 40 for the offhand, or -1. */
    private int blockSlot() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) if (ScaffoldController.isPillarBlock(inv.getItem(i))) return i;
        return ScaffoldController.isPillarBlock(bot.getOffhandItem()) ? 40 : -1;
    }

    // --- mining --------------------------------------------------------------------------

    /** Mine the lip of the bank, then the block above it, then steer onto the cleared column. */
    private void tickDig(Level level, int sy) {
        busy = true;
        // Once the current block is gone: if it was the lip and the block above is solid and
        // diggable, mining moves up to that block. Otherwise the column is clear and the bot
        // steers to stand on it.
        if (!solid(level, dig)) {
            BotCommands.stopMining(server, botName);
            BlockPos over = dig.above();
            if (dig.getY() != digColumn.getY() + 1 || !solid(level, over) || !canDig(level, over)) {
                dig = null;
                busy = false;
                setExit(new Vec3(digColumn.getX() + 0.5, digColumn.getY() + 1.0, digColumn.getZ() + 0.5));
                return;
            }
            dig = over;
            digTicks = 0;
        }
        // A dig that takes over 200 ticks or becomes undiggable is abandoned with a 200-tick
        // cooldown.
        if (++digTicks > DIG_TIMEOUT || !canDig(level, dig)) {
            BotCommands.stopMining(server, botName);
            dig = null;
            busy = false;
            cooldown = 200;
            return;
        }
        // Hold still while mining: movement stops and horizontal velocity is zeroed. Jump input is
        // set only while underwater.
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
        bot.setJumping(bot.isUnderWater());
        Vec3 v = bot.getDeltaMovement();
        bot.setDeltaMovement(0, v.y, 0);
        int tool = toolSlot(level.getBlockState(dig));
        if (tool >= 0) {
            Inventory inv = bot.getInventory();
            InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, tool));
        }
        faceBlock(dig);
        BotCommands.mineContinuous(server, botName);
    }

    private boolean canDig(Level level, BlockPos p) {
        BlockState st = level.getBlockState(p);
        float hardness = st.getDestroySpeed(level, p);
        // Negative hardness and blocks with block entities are refused. Anything else needs a tool
        // faster than the hand, or hardness of at most 1.0.
        if (hardness < 0 || st.hasBlockEntity()) return false;
        return toolSlot(st) >= 0 || hardness <= HAND_HARDNESS;
    }

    /** Slot of the fastest item that beats the bare hand on this block, or -1. */
    private int toolSlot(BlockState state) {
        Inventory inv = bot.getInventory();
        int best = -1;
        // Items must be strictly faster than 1.0, so tools that do nothing for this block are
        // skipped.
        float bestSpeed = HAND_HARDNESS;
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) continue;
            float sp = s.getDestroySpeed(state);
            if (sp > bestSpeed) { bestSpeed = sp; best = i; }
        }
        return best;
    }

    // --- helpers -------------------------------------------------------------------------

    /** The column 0.9 blocks ahead of {@code pos} along {@code yaw}, at {@code sy}. */
    private static BlockPos ahead(Vec3 pos, float yaw, int sy) {
        double rad = Math.toRadians(yaw);
        return new BlockPos(Mth.floor(pos.x - Math.sin(rad) * 0.9), sy,
                Mth.floor(pos.z + Math.cos(rad) * 0.9));
    }

    /** Full 3D look at the center of {@code p}. */
    private void faceBlock(BlockPos p) {
        Vec3 c = Vec3.atCenterOf(p);
        double dx = c.x - bot.getX();
        double dy = c.y - bot.getEyeY();
        double dz = c.z - bot.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.max(horiz, 0.001))));
        bot.yHeadRot = bot.getYRot();
    }

    private static boolean solid(Level level, BlockPos p) {
        return !level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }

    private static boolean free(Level level, BlockPos p) {
        return level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }
}
