package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;
import tellarix.util.WaterRules;
import tellarix.util.WebDetect;
import tellarix.util.WebPlacer;

/**
 * Self-escape from cobwebs. Once the bot is snared and its reaction delay has
 * passed, the methods are tried in order:
 *
 *  0. Shears — mine the web with the web-cutting tool.
 *  1. Water bucket — place a water source over the web, then scoop it back.
 *  2. Ender pearl — throw it at a standable cell away from the nearest wall.
 *
 * Without a pearl the bot falls back to mining the web.
 */
public final class CobwebEscapeController {
    /**
     * Tick counts: 10 ticks before the scoop, 100 for the scoop phase, 40 between pearl throws.
     */
    private static final int PICKUP_DELAY = 10;
    private static final int SCOOP_TIMEOUT = 100;
    private static final double SCOOP_REACH = 4.2;
    private static final int PEARL_RADIUS = 5;
    private static final int PEARL_RETRY = 40;
    /**
     * Negative pitch aims upward.
     */
    private static final float PEARL_PITCH = -24f;

    private final ServerPlayer bot;

    private boolean escaping = false;
    private int pickupTimer = 0;
    private int scoopTicks = 0;
    private BlockPos waterPos = null;
    private BlockPos cobwebPos = null;
    private int bucketSlot = -1;
    private int prevSelected = -1;
    private int pearlRetry = 0;

    /** Per-cobweb reaction delay; -1 = not started yet. */
    private int reactTicks = -1;

    // ---- mining the snared cobweb ----

    private boolean mining = false;
    private BlockPos miningPos = null;
    private int miningTicks = 0;
    private float mineProgress = 0f;

    public CobwebEscapeController(ServerPlayer bot) {
        this.bot = bot;
    }

    /**
     * Drive the escape. Returns true while the escape owns the bot this tick,
     * false when there is nothing to escape.
     */
    public boolean tick() {
        // Decrement up front so every early return below can't strand the timer.
        if (pearlRetry > 0) pearlRetry--;

        // The setting only blocks starting an escape: a water escape already under way runs to the
        // end even after the setting is turned off.
        if (!escaping && !EffectiveSettings.of(bot.getScoreboardName()).webEscape()) {
            if (mining) endSwordMine();
            return false;
        }
        if (mining) {
            Level level = bot.level();
            if (!isTrappedInCobweb(level)) {
                endSwordMine();
                return false;
            }
            return tickSwordMine(level);
        }
        if (escaping) {
            Level level = bot.level();
            boolean cobwebGone = cobwebPos == null || !level.getBlockState(cobwebPos).is(Blocks.COBWEB);
            // The pickup delay counts down only while the web still stands; once it is gone the
            // bot goes straight to scooping.
            if (!cobwebGone && --pickupTimer > 0) return true;

            // A successful scoop removes the source, so the next tick finds no water here and ends
            // the escape; this is the normal way out, not only the failure path.
            BlockPos waterAt = findWaterSourceNearby(level);
            if (waterAt == null) {
                endWaterEscape();
                return false;
            }
            // Caps the walk-and-scoop phase at 100 ticks after the pickup delay ends.
            if (++scoopTicks > SCOOP_TIMEOUT) {
                endWaterEscape();
                return false;
            }
            Vec3 src = Vec3.atCenterOf(waterAt);
            // Squared distances are compared: 4.2 squared is 17.64.
            if (bot.getEyePosition().distanceToSqr(src) > SCOOP_REACH * SCOOP_REACH) {
                // Walk to the water source before scooping it back.
                double dx = src.x - bot.getX();
                double dz = src.z - bot.getZ();
                // Minecraft yaw: 0 faces +Z, and dx=1, dz=0 gives -90, facing +X.
                bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
                bot.yHeadRot = bot.getYRot();
                BotCommands.setMovement(server(), bot.getScoreboardName(), 1f, 0f);
                return true;
            }
            BotCommands.stopMoving(server(), bot.getScoreboardName());
            // An empty bucket in the offhand is used first, leaving the hotbar selection
            // untouched.
            if (bot.getOffhandItem().is(Items.BUCKET)) {
                // Scoop with the empty bucket held in the offhand.
                aimAtBlock(waterAt);
                bot.gameMode.useItem(bot, level, bot.getOffhandItem(), InteractionHand.OFF_HAND);
                return true;
            }
            // Scoop: select the empty bucket, use it on the water source.
            int emptyBucket = findEmptyBucket();
            if (emptyBucket < 0) {
                endWaterEscape();
                return false;
            }
            Inventory inv = bot.getInventory();
            // The stack may land in another slot, so the returned index is the one selected and
            // used.
            emptyBucket = InventoryUtils.moveToHotbarSafe(inv, emptyBucket);
            InventoryUtils.select(inv, emptyBucket);
            aimAtBlock(waterAt);
            bot.gameMode.useItem(bot, level, inv.getItem(emptyBucket), InteractionHand.MAIN_HAND);
            return true;
        }

        // Nothing to escape from?
        Level level = bot.level();
        BlockPos web = WebDetect.firstWeb(bot);
        if (web == null) {
            reactTicks = -1;
            return false;
        }

        // -1 marks "not read yet", so the delay is taken once per snare; a delay of 0 acts on the
        // same tick.
        if (reactTicks < 0) {
            reactTicks = new EffectiveSettings(bot.getScoreboardName()).difficultyParams().webEscapeDelayTicks();
        }
        // Returns false while waiting, so other logic may drive the bot during the reaction delay.
        if (reactTicks > 0) {
            reactTicks--;
            return false;
        }
        // Reset so the delay is read again next tick; any path that leaves neither mining nor
        // escaping set, such as a pearl throw, waits the full delay before its next attempt.
        reactTicks = -1;

        // 0. Cut it with shears.
        if (WebPlacer.hasShears(bot)) {
            return tickSwordMine(level);
        }

        // 1. Water bucket, unless the water would evaporate here.
        BlockPos waterPlace = WaterRules.evaporates(level, web) ? null : findWaterPlacementPos(level, web);
        if (waterPlace != null) {
            if (findWaterBucket() >= 0 || giveWaterBucket()) {
                startWaterEscape(level, web, waterPlace);
                return true;
            }
        }

        // 2. Ender pearl, retried on a fixed cadence.
        if (pearlRetry <= 0) {
            if (tryPearlEscape(level)) {
                pearlRetry = PEARL_RETRY;
                return true;
            }
        }
        // Holding a pearl keeps control between throws rather than falling back to mining.
        if (findPearl() >= 0) return true; // pearl on hand, waiting for the next try
        // No pearl: mine the web instead.
        return tickSwordMine(level);
    }

    /**
     * Mine the web the bot is caught in, accumulating destroy progress each
     * tick until the block breaks.
     */
    private boolean tickSwordMine(Level level) {
        String name = bot.getScoreboardName();
        BlockPos web = pickCobwebToMine(level);
        if (web == null) {
            endSwordMine();
            return false;
        }
        // Progress restarts whenever the target web changes; the continuous-mine command is sent
        // only on the first mining tick.
        if (!mining || !web.equals(miningPos)) {
            miningPos = web;
            miningTicks = 0;
            mineProgress = 0f;
            equipSword();
            if (!mining) {
                mining = true;
                BotCommands.mineContinuous(server(), name);
            }
        }
        miningTicks++;
        // A raised shield is lowered before swinging at the web.
        if (bot.isUsingItem() && bot.getUseItem().is(Items.SHIELD)) bot.stopUsingItem();
        aimAtBlock(miningPos);
        McCompat.swing(bot, InteractionHand.MAIN_HAND);

        BlockState webState = level.getBlockState(miningPos);
        if (webState.is(Blocks.COBWEB)) {
            // Destroy progress is a per-tick fraction; at 0.25 per tick the web breaks on the
            // fourth tick.
            mineProgress += webState.getDestroyProgress(bot, level, miningPos);
            if (mineProgress >= 1.0f) {
                bot.gameMode.destroyBlock(miningPos);
            }
        }
        return true;
    }

    private void endSwordMine() {
        if (mining) {
            BotCommands.stopMining(server(), bot.getScoreboardName());
        }
        mining = false;
        miningPos = null;
        miningTicks = 0;
        mineProgress = 0f;
    }

    /** The web one step away from the nearest player, else the first web the bot touches. */
    private BlockPos pickCobwebToMine(Level level) {
        Player threat = level.getNearestPlayer(bot, 16.0);
        if (threat != null) {
            // Direction away from the threat, normalized on the horizontal plane.
            double dx = bot.getX() - threat.getX();
            double dz = bot.getZ() - threat.getZ();
            double len = Math.hypot(dx, dz);
            // The threat at the same x/z gives no direction; skip to avoid dividing by zero.
            if (len > 0.001) {
                dx /= len;
                dz /= len;
                BlockPos feet = bot.blockPosition();
                // Probes one block outward at foot height and at eye height. The unit step can
                // stay inside the feet cell: with both components at 0.707 from x=0.1, z=0.1, it
                // reaches 0.807, 0.807, the same block, hence the feet check below.
                BlockPos[] outward = {BlockPos.containing(bot.getX() + dx, bot.getY() + 0.1, bot.getZ() + dz),
                        BlockPos.containing(bot.getX() + dx, bot.getEyeY(), bot.getZ() + dz)};
                for (BlockPos p : outward) {
                    if (!p.equals(feet) && level.getBlockState(p).is(Blocks.COBWEB)) {
                        return p;
                    }
                }
            }
        }
        return WebDetect.firstWeb(bot);
    }

    /** Equips the web-cutting tool. */
    private void equipSword() {
        WebPlacer.equipWebCutter(bot);
    }

    private MinecraftServer server() {
        return bot.level().getServer();
    }

    private boolean isTrappedInCobweb(Level level) {
        return WebDetect.touchingWeb(bot);
    }

    /**
     * Where the water source goes: the air above the web, or above the web
     * stacked on it; null when neither is free.
     */
    private BlockPos findWaterPlacementPos(Level level, BlockPos web) {
        BlockPos above = web.above();
        // With two webs stacked, the water goes above the upper one; if that cell is not air,
        // water is not used.
        if (level.getBlockState(above).is(Blocks.COBWEB)) {
            return level.getBlockState(above.above()).isAir() ? above.above() : null;
        }
        if (level.getBlockState(above).isAir()) return above;
        return null;
    }

    private void startWaterEscape(Level level, BlockPos web, BlockPos waterPlace) {
        bucketSlot = findWaterBucket();
        if (bucketSlot < 0) return;
        waterPos = waterPlace;
        cobwebPos = web;
        Inventory inv = bot.getInventory();
        prevSelected = InventoryUtils.selected(inv);
        bucketSlot = InventoryUtils.moveToHotbarSafe(inv, bucketSlot);
        InventoryUtils.select(inv, bucketSlot);
        // Place the water directly and swap the water bucket for an empty one.
        aimAtBlock(waterPlace);
        // The block is set directly and the bucket swapped by hand, not placed through item use.
        level.setBlockAndUpdate(waterPlace, Blocks.WATER.defaultBlockState());
        inv.setItem(bucketSlot, new ItemStack(Items.BUCKET));
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
        level.playSound(null, waterPlace, SoundEvents.BUCKET_EMPTY, SoundSource.PLAYERS, 1f, 1f);
        escaping = true;
        pickupTimer = PICKUP_DELAY;
    }

    /**
     * The water source to scoop: the placement spot and the cells below it
     * first, then the bot's feet and the cell above them.
     */
    private BlockPos findWaterSourceNearby(Level level) {
        BlockPos feet = bot.blockPosition();
        // Without a placement spot only the feet cell and the cell above them are checked.
        BlockPos[] candidates = waterPos == null
                ? new BlockPos[]{feet, feet.above()}
                : new BlockPos[]{waterPos, waterPos.below(), waterPos.below(2), feet, feet.above()};
        for (BlockPos p : candidates) {
            FluidState fluid = level.getFluidState(p);
            // Only a source block can be scooped; flowing water is skipped.
            if (fluid.isSource() && fluid.is(FluidTags.WATER)) return p;
        }
        return null;
    }

    /** Turns an empty bucket, or else a free slot, into a water bucket. */
    private boolean giveWaterBucket() {
        Inventory inv = bot.getInventory();
        int slot = findEmptyBucket();
        // Slots 0 to 35 are the main inventory; armor and offhand are never filled.
        for (int i = 0; i < 36 && slot < 0; i++) {
            if (inv.getItem(i).isEmpty()) slot = i;
        }
        if (slot < 0) return false; // full inventory and no empty bucket to reuse
        inv.setItem(slot, new ItemStack(Items.WATER_BUCKET));
        return true;
    }

    private int findEmptyBucket() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) if (inv.getItem(i).is(Items.BUCKET)) return i;
        return -1;
    }

    private void endWaterEscape() {
        if (escaping) BotCommands.stopMoving(server(), bot.getScoreboardName());
        if (prevSelected >= 0) {
            InventoryUtils.select(bot.getInventory(), prevSelected);
            prevSelected = -1;
        }
        escaping = false;
        waterPos = null;
        cobwebPos = null;
        bucketSlot = -1;
        scoopTicks = 0;
    }

    // ---- ender pearl ----

    /**
     * Throws an ender pearl at a standable landing spot, restoring the
     * previously selected slot afterwards.
     */
    private boolean tryPearlEscape(Level level) {
        if (bot.getCooldowns().isOnCooldown(new ItemStack(Items.ENDER_PEARL))) return false;
        int pearlSlot = findPearl();
        if (pearlSlot < 0) return false;
        Vec3 target = findPearlTarget(level);
        if (target == null) return false;

        // Move the pearl to the hotbar, select it and verify the held item before use.
        pearlSlot = InventoryUtils.moveToHotbarSafe(bot.getInventory(), pearlSlot);
        // Taken after the move so it records the slot that was selected before the switch.
        prevSelected = InventoryUtils.selected(bot.getInventory());
        InventoryUtils.select(bot.getInventory(), pearlSlot);
        aimAtPoint(target);
        ItemStack pearl = bot.getInventory().getItem(pearlSlot);
        // The held stack is checked again after the move; on a mismatch the selection is put back
        // and no throw happens.
        if (!pearl.is(Items.ENDER_PEARL)) {
            InventoryUtils.select(bot.getInventory(), prevSelected);
            prevSelected = -1;
            return false;
        }
        try {
            bot.gameMode.useItem(bot, level, pearl, InteractionHand.MAIN_HAND);
        } catch (Exception ignored) {
            // A failed throw must not leave the slot switched; retry on the cadence.
            InventoryUtils.select(bot.getInventory(), prevSelected);
            prevSelected = -1;
            return false;
        }
        // Restore the previous slot right after the throw.
        InventoryUtils.select(bot.getInventory(), prevSelected);
        prevSelected = -1;
        return true;
    }

    /**
     * A standable cell within PEARL_RADIUS, scored by how close it is to four
     * blocks away and how well it points away from the nearest wall. Falls
     * back to a point four blocks away from the wall.
     */
    private Vec3 findPearlTarget(Level level) {
        BlockPos origin = bot.blockPosition();
        float awayYaw = awayFromWallYaw(level);
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int dx = -PEARL_RADIUS; dx <= PEARL_RADIUS; dx++) {
            for (int dz = -PEARL_RADIUS; dz <= PEARL_RADIUS; dz++) {
                double horizSq = (double) dx * dx + (double) dz * dz;
                // Skips the bot's own column and anything outside a radius-5 circle, 25 squared.
                if (horizSq < 1.0 || horizSq > (double) PEARL_RADIUS * PEARL_RADIUS) continue;
                // Scans top-down; the strict comparison below keeps the first cell on ties, so
                // higher cells win.
                for (int dy = 2; dy >= -2; dy--) {
                    BlockPos stand = origin.offset(dx, dy, dz);
                    if (!isStandableLanding(level, stand)) continue;
                    double dist = Math.sqrt(horizSq);
                    // Peaks at 1.0 for a distance of 4; a distance of 1 scores 0.4 and a distance
                    // of 5 scores 0.8.
                    double distScore = 1.0 - Math.abs(dist - 4.0) / 5.0;
                    double dirX = dx / dist;
                    double dirZ = dz / dist;
                    double awayRad = Math.toRadians(awayYaw);
                    // Unit vector for the yaw, using the same convention as the movement yaw.
                    double awayX = -Math.sin(awayRad);
                    double awayZ = Math.cos(awayRad);
                    double alignScore = dirX * awayX + dirZ * awayZ;
                    // Alignment ranges over [-1, 1] and is weighted 1.5, so direction outweighs
                    // distance, whose score spans only 0.4 to 1.0.
                    double score = distScore + alignScore * 1.5;
                    if (score > bestScore) {
                        bestScore = score;
                        best = Vec3.atCenterOf(stand);
                    }
                }
            }
        }
        if (best != null) return best;
        return fallbackPearlTarget();
    }

    /**
     * The yaw facing away from the horizontal direction with the most solid
     * blocks within two steps; the current yaw when nothing is solid.
     */
    private float awayFromWallYaw(Level level) {
        BlockPos feet = bot.blockPosition();
        float bestWallYaw = bot.getYRot();
        int bestSolid = -1;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            int solid = 0;
            // d=0 is the feet cell itself, so it adds the same count to every direction.
            for (int d = 0; d <= 2; d++) {
                BlockPos check = feet.relative(dir, d);
                if (isSolidAt(level, check) || isSolidAt(level, check.above())) {
                    solid++;
                }
            }
            // Strict comparison keeps the first direction visited on a tie.
            if (solid > bestSolid) {
                bestSolid = solid;
                bestWallYaw = dir.toYRot();
            }
        }
        if (bestSolid <= 0) return bot.getYRot();
        // The result may exceed 180; it is only passed through trigonometry, so no wrapping is
        // needed.
        return bestWallYaw + 180f;
    }

    private Vec3 fallbackPearlTarget() {
        float awayYaw = awayFromWallYaw(bot.level());
        double rad = Math.toRadians(awayYaw);
        // Four blocks along the away-yaw at the bot's own height, with no standability check.
        return new Vec3(bot.getX() - Math.sin(rad) * 4.0, bot.getY(), bot.getZ() + Math.cos(rad) * 4.0);
    }

    /**
     * A landing the bot can stand on: solid floor, room for the body, and no
     * cobweb in the floor, feet or head cell.
     */
    private boolean isStandableLanding(Level level, BlockPos stand) {
        BlockPos below = stand.below();
        // The landing needs a floor with a collision shape; a cobweb floor is rejected on the next
        // line.
        if (level.getBlockState(below).getCollisionShape(level, below).isEmpty()) return false; // no floor
        if (level.getBlockState(below).is(Blocks.COBWEB)) return false;
        if (level.getBlockState(stand).is(Blocks.COBWEB)) return false;
        // Feet and head cells need empty collision shapes so the body fits.
        if (!level.getBlockState(stand).getCollisionShape(level, stand).isEmpty()) return false;
        if (!level.getBlockState(stand.above()).getCollisionShape(level, stand.above()).isEmpty()) return false;
        return !level.getBlockState(stand.above()).is(Blocks.COBWEB);
    }

    /** Face a point exactly. */
    private void aimAtPoint(Vec3 point) {
        double dx = point.x - bot.getEyePosition().x;
        double dy = point.y - bot.getEyeY();
        double dz = point.z - bot.getEyePosition().z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // A point nearly straight overhead/underfoot has no horizontal run to
        // aim along — use the fixed pearl pitch instead.
        float pitch = horiz > 0.05 ? (float) -Math.toDegrees(Math.atan2(dy, horiz)) : PEARL_PITCH;
        bot.setYRot(yaw);
        bot.setXRot(pitch);
        bot.yHeadRot = yaw;
    }

    /** Face a block's center; straight up or down when it is directly above or below the eye. */
    private void aimAtBlock(BlockPos pos) {
        Vec3 c = Vec3.atCenterOf(pos);
        double dx = c.x - bot.getEyePosition().x;
        double dz = c.z - bot.getEyePosition().z;
        // 0.0025 is 0.05 squared, the same horizontal cut-off as in aimAtPoint; yaw is kept as is.
        if (dx * dx + dz * dz <= 0.0025) {
            bot.setXRot(c.y > bot.getEyeY() ? -90f : 90f);
            bot.yHeadRot = bot.getYRot();
            return;
        }
        aimAtPoint(c);
    }

    private static boolean isSolidAt(Level level, BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    private int findWaterBucket() {
        for (int i = 0; i < 36; i++) {
            if (bot.getInventory().getItem(i).is(Items.WATER_BUCKET)) return i;
        }
        return -1;
    }

    private int findPearl() {
        Inventory inv = bot.getInventory();
        // Hotbar slots are searched first so a pearl found there needs no move.
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(Items.ENDER_PEARL)) return i;
        }
        for (int i = 9; i < 36; i++) {
            if (inv.getItem(i).is(Items.ENDER_PEARL)) return i;
        }
        return -1;
    }
}
