/*
 * Runs a bot's water-bucket clutch once per tick across a fall and what follows it. On the first
 * falling tick past the minimum drop, it consults the bot's settings once and may select a water
 * bucket, moving it into the hotbar if needed. It then holds that slot until the ground is close
 * enough, looks straight down and uses the bucket. After that it waits for landing or a timeout,
 * restores the earlier slot, and for a limited window tries to scoop the placed source back up
 * with an empty bucket.
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.compat.McCompat;
import tellarix.util.InventoryUtils;

public final class WaterBucketClutchController {
    /**
     * Compared with fallDistance; drops shorter than this never select or deploy a bucket.
     */
    private static final float MIN_FALL_DIST = 4f;
    private static final int DEPLOY_HEIGHT = 2; // lowest height above ground to deploy at
    private static final int MAX_DEPLOY_HEIGHT = 3; // don't fire until we're this close
    private static final int SCAN_DEPTH = 30;

    /**
     * Counted by clutchTimer only while still airborne after deploying; landing starts the pickup
     * sooner.
     */
    private static final int COLLECT_TIMEOUT = 60;  // 3s, then give up and collect
    private static final int PICKUP_WINDOW = 100;   // ~5s to scoop the source back up after landing

    /**
     * Compared squared against the distance from the eye to the centre of the source block.
     */
    private static final double REACH = 4.5;        // empty-bucket pickup range

    private final ServerPlayer bot;

    /**
     * Makes the settings check happen once per fall; it is cleared on landing and set early by
     * suppressThisFall.
     */
    private boolean rolledThisFall = false;
    private boolean willClutch = false;
    private int bucketSlot = -1;
    /**
     * Slot held before the bucket was selected; -1 means restoreSlot has nothing to put back.
     */
    private int prevSelected = -1;

    private boolean collectingClutch = false;
    /**
     * Stays null when no source is found below after deploying, and then no pickup is attempted.
     */
    private BlockPos clutchWaterPos = null;
    private int clutchTimer = 0;

    private boolean pickingUp = false;
    private int pickupTicks = 0;

    public WaterBucketClutchController(ServerPlayer bot) {
        this.bot = bot;
    }

    /**
     * Advance the water bucket clutch one tick. Returns true if it currently wants the tick.
     */
    public boolean tick() {
        Inventory inv = bot.getInventory();

        // A deployed clutch outlives the fall: keep scooping the source back up after landing.
        if (pickingUp && tickPickup(inv))
            return true;

        // Landing ends the fall phase, so collecting turns into pickup, or a bucket that was never
        // used is deselected.
        if (bot.onGround()) {
            if (collectingClutch)
                startPickup(inv);
            else if (willClutch)
                restoreSlot(inv);
            rolledThisFall = false;
            willClutch = false;
            bucketSlot = -1;
            return false;
        }

        // Still airborne after deploying: keep claiming the tick until landing or the timeout.
        if (collectingClutch) {
            if (++clutchTimer >= COLLECT_TIMEOUT)
                startPickup(inv);
            return true;
        }

        if (bot.isFallFlying())
            return false;

        // Only downward motion counts, so the rising part of a jump is ignored.
        if (bot.getDeltaMovement().y >= 0)
            return false;
        if (bot.fallDistance < MIN_FALL_DIST)
            return false;

        if (!rolledThisFall) {
            rolledThisFall = true;
            EffectiveSettings es = EffectiveSettings.of(bot.getScoreboardName());
            if (es.waterBucketClutch() && es.rollClutch()) {
                int slot = findWaterBucket(inv);
                if (slot >= 0) {
                    prevSelected = InventoryUtils.selected(inv);
                    bucketSlot = slot;
                    willClutch = true;
                    InventoryUtils.select(inv, slot);
                }
            }
        }

        if (!willClutch)
            return false;

        // Keep the bucket selected while falling; re-assert every tick.
        InventoryUtils.select(inv, bucketSlot);

        // Fire once just above the ground: the deploy height grows with fall speed but stays
        // between DEPLOY_HEIGHT and MAX_DEPLOY_HEIGHT blocks above the first solid block below.
        int deployAt = Math.max(DEPLOY_HEIGHT, Math.min(MAX_DEPLOY_HEIGHT,
                (int) Math.ceil(-bot.getDeltaMovement().y) + 1));
        // Speed 0.6 gives ceil(0.6)+1 = 2, so it fires within 2 blocks; speed 3.0 gives 4, clamped
        // to 3. Until then it keeps waiting and holding the tick.
        if (blocksToGround() > deployAt)
            return true;

        deployWater(inv);
        return true;
    }

    private void deployWater(Inventory inv) {
        // The slot may have lost its water bucket during the fall; then the clutch is dropped and
        // the old slot restored.
        if (!inv.getItem(bucketSlot).is(Items.WATER_BUCKET)) {
            willClutch = false;
            restoreSlot(inv);
            return;
        }
        // Pitch 90 aims straight down so the bucket is used on the ground below.
        bot.setXRot(90f);
        bot.yHeadRot = bot.getYRot();
        bot.gameMode.useItem(bot, bot.level(), inv.getItem(bucketSlot), InteractionHand.MAIN_HAND);
        McCompat.swing(bot, InteractionHand.MAIN_HAND);

        // Find the source we just placed (a few blocks below feet) so we can scoop
        // it back up after landing.
        clutchWaterPos = findWaterSourceBelow(BlockPos.containing(bot.position()), 5);

        // Clearing willClutch makes the deploy happen once; later airborne ticks take the
        // collecting branch.
        collectingClutch = true;
        clutchTimer = 0;
        willClutch = false;
        TellaRix.LOGGER.info("[TellaRix] '{}' water bucket clutch! (difficulty: {})",
                bot.getScoreboardName(), EffectiveSettings.of(bot.getScoreboardName()).difficulty());
    }

    private void startPickup(Inventory inv) {
        restoreSlot(inv);
        collectingClutch = false;
        clutchTimer = 0;
        // Pickup only starts if a source position was recorded.
        pickingUp = clutchWaterPos != null;
        pickupTicks = 0;
        if (!pickingUp)
            clutchWaterPos = null;
    }

    /** Scoop the deployed source with the empty bucket once in reach. True = used the bucket this tick. */
    private boolean tickPickup(Inventory inv) {
        // Ends when the window runs out or the block is no longer a water source, for example
        // after it has been scooped.
        if (++pickupTicks > PICKUP_WINDOW || !isWaterSource(clutchWaterPos)) {
            forgetWater();
            return false;
        }
        Vec3 eye = bot.getEyePosition();
        Vec3 at = Vec3.atCenterOf(clutchWaterPos);
        // Out of reach returns false without forgetting, so the window keeps counting while the
        // bot moves.
        if (eye.distanceToSqr(at) > REACH * REACH)
            return false;

        int empty = findEmptyBucket(inv);
        if (empty < 0) {
            forgetWater(); // no empty bucket to scoop with
            return false;
        }
        int prevSel = InventoryUtils.selected(inv);
        InventoryUtils.select(inv, empty);
        double dx = at.x - eye.x, dy = at.y - eye.y, dz = at.z - eye.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Yaw 0 faces +Z, hence atan2(-dx, dz); pitch is negated so looking up is negative.
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, horiz)));
        bot.yHeadRot = bot.getYRot();
        bot.gameMode.useItem(bot, bot.level(), inv.getItem(empty), InteractionHand.MAIN_HAND);
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
        // Puts the hand back on the slot that was active before the scoop.
        InventoryUtils.select(inv, prevSel);
        return true;
    }

    private void forgetWater() {
        pickingUp = false;
        pickupTicks = 0;
        clutchWaterPos = null;
    }

    private boolean isWaterSource(BlockPos pos) {
        if (pos == null)
            return false;
        FluidState fluid = bot.level().getFluidState(pos);
        return fluid.is(Fluids.WATER) && fluid.isSource();
    }

    private BlockPos findWaterSourceBelow(BlockPos from, int depth) {
        // Checks depth+1 blocks, starting at the feet block itself.
        for (int i = 0; i <= depth; i++) {
            BlockPos p = from.below(i);
            if (isWaterSource(p))
                return p;
        }
        return null;
    }

    private int findEmptyBucket(Inventory inv) {
        // The hotbar is searched first; a bucket in the main inventory is moved there and the slot
        // returned by moveToHotbarSafe is used.
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(Items.BUCKET))
                return i;
        }
        for (int i = 9; i < 36; i++) {
            if (inv.getItem(i).is(Items.BUCKET))
                return InventoryUtils.moveToHotbarSafe(inv, i);
        }
        return -1;
    }

    /**
     * Pre-empt the clutch for the current fall, so it doesn't fire.
     */
    public void suppressThisFall() {
        // Leaves collecting and pickup state alone; the flag is cleared again at the next landing.
        rolledThisFall = true;
        willClutch = false;
    }

    private void restoreSlot(Inventory inv) {
        if (prevSelected >= 0) {
            InventoryUtils.select(inv, prevSelected);
            prevSelected = -1;
        }
    }

    private int findWaterBucket(Inventory inv) {
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(Items.WATER_BUCKET))
                return i;
        }
        for (int i = 9; i < 36; i++) {
            if (inv.getItem(i).is(Items.WATER_BUCKET))
                return InventoryUtils.moveToHotbarSafe(inv, i);
        }
        return -1;
    }

    private int blocksToGround() {
        BlockPos feet = BlockPos.containing(bot.position());
        Level level = bot.level();
        // Counting starts at the block under the feet, so 1 means solid ground directly below; if
        // nothing is found within SCAN_DEPTH, SCAN_DEPTH is returned and deployment keeps waiting.
        for (int i = 1; i <= SCAN_DEPTH; i++) {
            BlockPos below = feet.below(i);
            if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty())
                return i;
        }
        return SCAN_DEPTH;
    }

}
