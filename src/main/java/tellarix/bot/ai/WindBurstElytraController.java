package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.bot.InventoryWatcher;
import tellarix.util.BotCommands;
import tellarix.util.ElytraFlight;
import tellarix.util.InventoryUtils;
import tellarix.util.SwapEngine;

/**
 * Chains another dive after a landed smash: a wind charge at the feet bursts the bot up, the elytra
 * opens at the top, the glide swings out and back over the target, and the mace falls again. Armed
 * by {@link #armAfterSmash}; whether the chain goes on is {@link ElytraSkill#continueChain}.
 */
public final class WindBurstElytraController {
    private static final int ARM_WINDOW = 12;
    private static final double SWING_OUT = 7.0;
    private static final double SMASH_ENTER = 4.0;

    private enum Phase { IDLE, BURST, GLIDE, SMASH }

    private final ServerPlayer bot;
    private final MinecraftServer server;

    private Phase phase = Phase.IDLE;
    private int phaseTick;
    private int armedUntil = -1;
    private boolean swungOut;
    private int prevSlot;
    private int maceSlot = -1;
    private int stash = ElytraMaceController.NO_STASH;

    public WindBurstElytraController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    /** Opens a short window for a relaunch right after a smash, if the chain goes on. */
    public void armAfterSmash() {
        if (ElytraSkill.continueChain(bot)) armedUntil = bot.tickCount + ARM_WINDOW;
    }

    /** Also puts the stashed chest piece back once the bot is down. */
    public boolean isExecuting() {
        if (phase == Phase.IDLE) stash = ElytraMaceController.settle(bot, stash);
        return phase != Phase.IDLE;
    }

    public boolean tick(LivingEntity target, double dist) {
        if (phase == Phase.IDLE) {
            if (bot.tickCount > armedUntil || target == null || !target.isAlive()) return false;
            armedUntil = -1;
            if (InventoryWatcher.find(bot, Items.MACE) < 0 || !ElytraMaceController.hasElytra(bot)
                    || bot.getCooldowns().isOnCooldown(new ItemStack(Items.WIND_CHARGE))) return false;
            int wc = ElytraMaceController.hotbar(bot, Items.WIND_CHARGE);
            prevSlot = InventoryUtils.selected(bot.getInventory());
            BotCommands.stopMoving(server, bot.getScoreboardName());
            // Straight down at the feet, so no cone check against the target beside us.
            if (!SwapEngine.fireWindChargeSelf(bot, wc, 90.0F)) {
                InventoryUtils.select(bot.getInventory(), prevSlot);
                return false;
            }
            maceSlot = ElytraMaceController.hotbar(bot, Items.MACE);
            stash = ElytraMaceController.wearElytra(bot);
            swungOut = false;
            enter(Phase.BURST);
            return true;
        }
        if (target == null || !target.isAlive()) { end(); return false; }
        phaseTick++;
        switch (phase) {
            case BURST -> {
                // The elytra opens at the top of the burst.
                if (bot.getDeltaMovement().y <= 0.05 && !bot.onGround()) {
                    ElytraFlight.beginGlide(bot);
                    enter(Phase.GLIDE);
                } else if (phaseTick > 20 || (bot.onGround() && phaseTick > 4)) { end(); return false; }
            }
            case GLIDE -> {
                if ((bot.onGround() && phaseTick > 3) || phaseTick > 120) { end(); return false; }
                ElytraFlight.beginGlide(bot);
                double dx = bot.getX() - target.getX(), dz = bot.getZ() - target.getZ();
                double away = Math.sqrt(dx * dx + dz * dz);
                if (!swungOut) {
                    // Glide out first, so there is room to come back down onto the target.
                    double ux = away > 0.1 ? dx / away : 1, uz = away > 0.1 ? dz / away : 0;
                    ElytraMaceController.steer(bot, target.getX() + ux * (SWING_OUT + 3), bot.getY() - 2,
                            target.getZ() + uz * (SWING_OUT + 3), 1.0);
                    swungOut = away >= SWING_OUT;
                } else {
                    double hd = ElytraMaceController.steer(bot, target.getX(), target.getY(), target.getZ(),
                            ElytraSkill.steer(bot));
                    if (hd <= SMASH_ENTER && bot.getY() > target.getY() + 2.0) {
                        bot.stopFallFlying();
                        enter(Phase.SMASH);
                    }
                }
            }
            case SMASH -> {
                int r = ElytraMaceController.smashStep(bot, target, maceSlot, phaseTick);
                if (r != 0 || phaseTick > 60) {
                    end();
                    if (r > 0) armAfterSmash();
                    return false;
                }
            }
            default -> { }
        }
        return true;
    }

    public void reset() {
        armedUntil = -1;
        if (phase != Phase.IDLE) end();
    }

    private void enter(Phase next) {
        phase = next;
        phaseTick = 0;
    }

    private void end() {
        enter(Phase.IDLE);
        InventoryUtils.select(bot.getInventory(), prevSlot);
        stash = ElytraMaceController.settle(bot, stash);
    }
}
