/*
 * Steals a shulker box placed near the combat target. While idle, every tenth tick it scans the
 * blocks around the target's feet for the box nearest the bot. It then walks into reach and mines
 * the box, and walks over the dropped box item until no such item remains within four blocks of
 * where the box stood. tick drives the IDLE, MINE and PICKUP phases and returns true while it
 * drives the bot that tick. stop ends a run, reselects the slot saved at its start and blocks new
 * scans for 40 ticks.
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.bot.InventoryWatcher;
import tellarix.util.BotCommands;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.WebPlacer;

/**
 * Shulker steal (shulkersteal): a shulker box the target has put down near itself to restock is
 * walked to, mined (pickaxe if carried) and its dropped box picked up by walking over it.
 */
public final class ShulkerRaidController {
    /**
     * Half-width of the scan around the target's feet: 11 by 11 columns over five layers (dy -2 to
     * 2), so 605 blocks are checked per scan.
     */
    private static final int NEAR_TARGET = 5;
    /**
     * Only boxes strictly closer than this to the bot count, compared squared (256).
     */
    private static final double MAX_DIST = 16.0;
    private static final double MINE_REACH = 4.0;
    /**
     * Per-phase budget: ticks is zeroed on entering MINE and PICKUP, so each phase gets 200 calls
     * before stop.
     */
    private static final int MAX_TICKS = 200;

    private enum Phase { IDLE, MINE, PICKUP }

    private final ServerPlayer bot;
    private final MinecraftServer server;

    private Phase phase = Phase.IDLE;
    private BlockPos box;
    private int ticks;
    /**
     * Counts down once per call; with the tickCount % 10 gate, the next scan after a stop comes at
     * least 40 calls later.
     */
    private int cooldown;
    private int prevSlot;

    public ShulkerRaidController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    public boolean isExecuting() { return phase != Phase.IDLE; }

    public boolean tick(LivingEntity target) {
        if (cooldown > 0) cooldown--;
        String name = bot.getScoreboardName();
        Level level = bot.level();
        if (phase == Phase.IDLE) {
            // The box scan runs every 10th tick.
            if (cooldown > 0 || target == null || bot.tickCount % 10 != 0
                    || !EffectiveSettings.of(name).shulkerSteal()) return false;
            box = findBox(target);
            if (box == null) return false;
            // Saved before any pickaxe selection, so stop can restore what the bot held.
            prevSlot = InventoryUtils.selected(bot.getInventory());
            phase = Phase.MINE;
            ticks = 0;
        }
        // The scan call also runs the first MINE tick, so ticks is already 1 there.
        if (++ticks > MAX_TICKS) { stop(); return false; }
        if (phase == Phase.MINE) {
            // The box counts as mined once its block is no longer a shulker box, however it went;
            // PICKUP then starts with a fresh budget.
            if (!(level.getBlockState(box).getBlock() instanceof ShulkerBoxBlock)) {
                BotCommands.stopMining(server, name);
                phase = Phase.PICKUP;
                ticks = 0;
                return true;
            }
            Vec3 c = Vec3.atCenterOf(box);
            // Reach is measured from the eye to the block centre. Walking uses only the x and z
            // deltas, and any continuous mining is cancelled while the bot walks.
            if (bot.getEyePosition().distanceTo(c) > MINE_REACH) {
                BotCommands.stopMining(server, name);
                BotCommands.moveToward(server, bot, c.x - bot.getX(), c.z - bot.getZ());
                return true;
            }
            BotCommands.stopMoving(server, name);
            // A pickaxe anywhere in the inventory is moved into the hotbar first. With none, the
            // bot mines with whatever it holds. Reselecting and syncing happen only when the slot
            // changes.
            int pick = InventoryWatcher.find(bot, ItemTags.PICKAXES);
            if (pick >= 0) pick = InventoryUtils.moveToHotbarSafe(bot.getInventory(), pick);
            if (pick >= 0 && InventoryUtils.selected(bot.getInventory()) != pick) {
                InventoryUtils.select(bot.getInventory(), pick);
                EquipmentSync.syncNow(bot);
            }
            WebPlacer.lookAt(bot, box);
            BotCommands.mineContinuous(server, name);
            return true;
        }
        // PICKUP: walk onto the dropped box; done once it is gone.
        ItemEntity drop = null;
        // Looks for items within the box's cell grown by 4 blocks each way. The first shulker-box
        // item found is taken, which need not be the mined one.
        for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class, new AABB(box).inflate(4.0))) {
            if (e.getItem().getItem() instanceof BlockItem bi && bi.getBlock() instanceof ShulkerBoxBlock) { drop = e; break; }
        }
        // No drop left, picked up or gone, ends the run.
        if (drop == null) { stop(); return false; }
        BotCommands.moveToward(server, bot, drop.getX() - bot.getX(), drop.getZ() - bot.getZ());
        return true;
    }

    public void reset() {
        if (phase != Phase.IDLE) stop();
    }

    private void stop() {
        BotCommands.stopMining(server, bot.getScoreboardName());
        BotCommands.stopMoving(server, bot.getScoreboardName());
        InventoryUtils.select(bot.getInventory(), prevSlot);
        phase = Phase.IDLE;
        box = null;
        cooldown = 40;
    }

    /** A placed shulker box within a few blocks of the target and in walking range of the bot. */
    private BlockPos findBox(LivingEntity target) {
        Level level = bot.level();
        BlockPos feet = target.blockPosition();
        BlockPos best = null;
        // Starting at the squared limit means a box exactly 16 blocks away is not picked.
        double bestD = MAX_DIST * MAX_DIST;
        for (int dx = -NEAR_TARGET; dx <= NEAR_TARGET; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -NEAR_TARGET; dz <= NEAR_TARGET; dz++) {
                    BlockPos p = feet.offset(dx, dy, dz);
                    if (!(level.getBlockState(p).getBlock() instanceof ShulkerBoxBlock)) continue;
                    // Ranked by distance from the bot, not from the target.
                    double d = bot.distanceToSqr(Vec3.atCenterOf(p));
                    if (d < bestD) { bestD = d; best = p; }
                }
            }
        }
        return best;
    }
}
