package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import tellarix.bot.InventoryWatcher;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.WebPlacer;

/**
 * Crosses water toward the target by boat: with water in the way, puts a carried boat on the water
 * ahead, boards it and steers with the movement input (the boat listener turns it into boat
 * control), and gets off at the far shore or near the target.
 */
public final class BoatTravelController {
    private static final double MIN_DIST = 8.0;
    private static final double LEAVE_DIST = 4.0;
    private static final int SCAN = 12;
    private static final int MIN_WATER = 4;
    private static final int MAX_RIDE_TICKS = 600;

    private final ServerPlayer bot;
    private final MinecraftServer server;

    private int rideTicks;
    private int cooldown;

    public BoatTravelController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    /** True while the boat trip (launch or ride) uses the tick. */
    public boolean tick(LivingEntity target, double dist) {
        if (cooldown > 0) cooldown--;
        if (bot.getVehicle() instanceof AbstractBoat boat) return ride(boat, target, dist);
        if (cooldown > 0 || target == null || !target.isAlive() || dist < MIN_DIST) return false;
        BlockPos water = waterAhead(target);
        if (water == null) return false;
        int slot = InventoryWatcher.find(bot, ItemTags.BOATS);
        if (slot >= 0) slot = InventoryUtils.moveToHotbarSafe(bot.getInventory(), slot);
        if (slot < 0) return false;
        InventoryUtils.select(bot.getInventory(), slot);
        EquipmentSync.syncNow(bot);
        BotCommands.stopMoving(server, bot.getScoreboardName());
        WebPlacer.lookAt(bot, water);
        bot.gameMode.useItem(bot, bot.level(), bot.getMainHandItem(), InteractionHand.MAIN_HAND);
        for (AbstractBoat b : bot.level().getEntitiesOfClass(AbstractBoat.class, new AABB(water).inflate(1.5))) {
            if (b.getFirstPassenger() == null && bot.startRiding(b)) {
                rideTicks = 0;
                return true;
            }
        }
        // No boat came of it; don't retry every tick.
        cooldown = 40;
        return false;
    }

    public void reset() {
        if (bot.getVehicle() instanceof AbstractBoat) leave();
    }

    private boolean ride(AbstractBoat boat, LivingEntity target, double dist) {
        Level level = bot.level();
        boolean afloat = level.getBlockState(boat.blockPosition()).is(Blocks.WATER)
                || level.getBlockState(boat.blockPosition().below()).is(Blocks.WATER);
        if (target == null || !target.isAlive() || dist < LEAVE_DIST || ++rideTicks > MAX_RIDE_TICKS
                || (rideTicks > 10 && (!afloat || boat.horizontalCollision))) {
            leave();
            return false;
        }
        float want = (float) Math.toDegrees(Math.atan2(-(target.getX() - boat.getX()), target.getZ() - boat.getZ()));
        float err = BotMath.wrapDegrees(want - boat.getYRot());
        bot.setYRot(want);
        bot.yHeadRot = want;
        // Negative strafe turns right (yaw up), positive turns left; push on while roughly aligned.
        BotCommands.setMovement(server, bot.getScoreboardName(), Math.abs(err) < 60 ? 1.0F : 0.0F,
                err > 5 ? -1.0F : err < -5 ? 1.0F : 0.0F);
        return true;
    }

    private void leave() {
        BotCommands.stopMoving(server, bot.getScoreboardName());
        bot.stopRiding();
        BotCommands.jumpOnce(server, bot.getScoreboardName());
        cooldown = 60;
    }

    /** The first water surface within 3 blocks toward the target, when enough water lies that way; else null. */
    private BlockPos waterAhead(LivingEntity target) {
        Level level = bot.level();
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1e-3) return null;
        BlockPos first = null;
        int water = 0;
        for (int i = 1; i <= Math.min(SCAN, (int) len); i++) {
            BlockPos p = BlockPos.containing(bot.getX() + dx / len * i, bot.getY() - 0.5, bot.getZ() + dz / len * i);
            if (!level.getBlockState(p).is(Blocks.WATER) || !level.getBlockState(p.above()).isAir()) continue;
            water++;
            if (first == null && i <= 3) first = p;
        }
        return water >= MIN_WATER ? first : null;
    }
}
