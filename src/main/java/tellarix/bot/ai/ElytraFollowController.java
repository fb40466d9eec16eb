package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.bot.InventoryWatcher;
import tellarix.util.BotCommands;
import tellarix.util.ElytraFlight;

/**
 * Elytra escort: a follower far from its goal takes off (elytra on, jump, fireworks), flies a
 * little above the leader toward the goal and comes down near it; the chest piece goes back on
 * after landing.
 */
public final class ElytraFollowController {
    private static final double TAKEOFF_DIST = 16.0;
    private static final double LAND_DIST = 6.0;
    private static final double CRUISE = 6.0;
    private static final int BOOST_GAP = 30;

    private final ServerPlayer bot;
    private final MinecraftServer server;

    private boolean flying;
    private int flyTicks;
    private int boostCd;
    private int stash = ElytraMaceController.NO_STASH;

    public ElytraFollowController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    public boolean isFlying() { return flying; }

    /** Flies toward the goal; false when the bot should walk instead (near, or no gear). */
    public boolean tickFly(Vec3 goal, double leaderY) {
        if (boostCd > 0) boostCd--;
        double dx = goal.x - bot.getX(), dz = goal.z - bot.getZ();
        double hd = Math.sqrt(dx * dx + dz * dz);
        if (!flying) {
            stash = ElytraMaceController.settle(bot, stash);
            if (hd < TAKEOFF_DIST || !bot.onGround() || bot.isPassenger() || !ElytraMaceController.hasElytra(bot)
                    || InventoryWatcher.find(bot, Items.FIREWORK_ROCKET) < 0) return false;
            int worn = ElytraMaceController.wearElytra(bot);
            if (worn >= 0) stash = worn;
            BotCommands.jumpOnce(server, bot.getScoreboardName());
            flying = true;
            flyTicks = 0;
            return true;
        }
        flyTicks++;
        if ((bot.onGround() && flyTicks > 3) || (hd < LAND_DIST && bot.getY() - leaderY < 3.0)) {
            land();
            return false;
        }
        ElytraFlight.beginGlide(bot);
        double wantY = leaderY + (hd > 20.0 ? CRUISE : 1.0);
        ElytraMaceController.face(bot, goal.x, wantY, goal.z, true);
        boolean low = bot.getY() < wantY - 2.0;
        boolean slow = hd > 40.0 && bot.getDeltaMovement().length() < 1.0;
        if (boostCd == 0 && (low || slow) && ElytraMaceController.boost(bot)) boostCd = BOOST_GAP;
        return true;
    }

    /** Stops flying; the glide runs out by itself and the chest piece returns once down. */
    public void land() {
        if (flying) {
            flying = false;
            BotCommands.stopMoving(server, bot.getScoreboardName());
        }
        stash = ElytraMaceController.settle(bot, stash);
    }
}
