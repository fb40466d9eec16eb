/*
 * Runs a bot's spear flight as a three-phase state machine that the caller drives through tick
 * once per server tick; tick returns true while the pass owns that tick. IDLE waits for a grounded
 * bot, a live target 10 to 64 blocks away, a hotbar spear, an elytra, a rocket and headroom, then
 * jumps and enters LAUNCH. LAUNCH starts the glide near the top of the jump, and FLY steers at the
 * target, charges and jabs. end() runs on every exit: it releases the item, restores the hotbar
 * slot, starts the cooldown and settles the chest stash, which isExecuting also retries while
 * idle.
 */
package tellarix.bot.ai;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.PiercingWeapon;

import tellarix.bot.InventoryWatcher;
import tellarix.util.BotCommands;
import tellarix.util.ElytraFlight;
import tellarix.util.InventoryUtils;

/**
 * Elytra spear pass: jump into a glide, fireworks for speed, and fly straight through the target
 * with the spear's charge held, jabbing as it passes. One pass per launch; the glide then runs out
 * and the chest piece goes back on after landing.
 */
public final class ElytraSpearController {
    /**
     * A pass starts only when the target is between MIN_DIST and MAX_DIST blocks away, and the
     * charge is raised within CHARGE_DIST.
     */
    private static final double MIN_DIST = 10.0;
    private static final double MAX_DIST = 64.0;
    private static final double CHARGE_DIST = 12.0;
    /**
     * In FLY, a rocket is used on ticks 25, 50, 75 and so on, but only when speed is below 1.2
     * blocks per tick.
     */
    private static final int BOOST_EVERY = 25;
    /**
     * end() sets this, and tick counts it down in every phase, so the next launch waits 100 tick
     * calls.
     */
    private static final int COOLDOWN_TICKS = 100;

    private enum Phase { IDLE, LAUNCH, FLY }

    private final ServerPlayer bot;
    private final MinecraftServer server;

    private Phase phase = Phase.IDLE;
    private int phaseTick;
    private int cooldown;
    private int prevSlot;
    /**
     * This is compared with findSpear every active tick; if the first hotbar spear moves or
     * vanishes, the pass aborts.
     */
    private int spearSlot = -1;
    /**
     * Smallest distance seen during the pass, seeded with the launch distance.
     */
    private double closest;
    private boolean jabbed;
    /**
     * Token from wearElytra that is handed back to settle to put the chest piece back on.
     */
    private int stash = ElytraMaceController.NO_STASH;

    public ElytraSpearController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    /** Also puts the stashed chest piece back once the bot is down. */
    public boolean isExecuting() {
        if (phase == Phase.IDLE) stash = ElytraMaceController.settle(bot, stash);
        return phase != Phase.IDLE;
    }

    public boolean tick(LivingEntity target, double dist) {
        if (cooldown > 0) cooldown--;
        if (phase == Phase.IDLE) {
            if (cooldown > 0 || target == null || !target.isAlive() || !bot.onGround()
                    || dist < MIN_DIST || dist > MAX_DIST) return false;
            spearSlot = findSpear();
            if (spearSlot < 0 || !ElytraMaceController.hasElytra(bot)
                    || InventoryWatcher.find(bot, Items.FIREWORK_ROCKET) < 0
                    || !DiveCover.openAbove(bot, DiveCover.LAUNCH_HEADROOM)) return false;
            // A skipped launch still sets a cooldown, so the bot does not retry on the very next
            // tick.
            if (ElytraSkill.skipLaunch(bot)) {
                cooldown = ElytraSkill.hesitateTicks(bot);
                return false;
            }
            // The slot is saved before anything is swapped, so that end() can restore it.
            prevSlot = InventoryUtils.selected(bot.getInventory());
            stash = ElytraMaceController.wearElytra(bot);
            BotCommands.jumpOnce(server, bot.getScoreboardName());
            closest = dist;
            jabbed = false;
            enter(Phase.LAUNCH);
            return true;
        }
        if (target == null || !target.isAlive() || findSpear() != spearSlot) { end(); return false; }
        phaseTick++;
        if (phase == Phase.LAUNCH) {
            // The glide begins once the bot is airborne with upward speed below 0.2. If that has
            // not happened within 12 ticks, the launch is abandoned.
            if (!bot.onGround() && bot.getDeltaMovement().y < 0.2) {
                ElytraFlight.beginGlide(bot);
                ElytraMaceController.boost(bot);
                enter(Phase.FLY);
            } else if (phaseTick > 12) { end(); return false; }
            return true;
        }
        // The first 5 ticks are exempt, so the bot is not counted as landed just as the glide
        // starts. 160 ticks caps the whole flight.
        if ((bot.onGround() && phaseTick > 5) || phaseTick > 160) { end(); return false; }
        ElytraFlight.beginGlide(bot);
        InventoryUtils.select(bot.getInventory(), spearSlot);
        ElytraMaceController.face(bot, target.getX(), target.getY(0.5), target.getZ(), true);
        if (phaseTick % BOOST_EVERY == 0 && bot.getDeltaMovement().length() < 1.2) ElytraMaceController.boost(bot);
        ItemStack spear = bot.getMainHandItem();
        // The charge is raised once, only for a kinetic weapon, and it stays held until end()
        // stops it.
        if (dist <= CHARGE_DIST && !bot.isUsingItem() && spear.has(DataComponents.KINETIC_WEAPON)) {
            bot.startUsingItem(InteractionHand.MAIN_HAND);
        }
        PiercingWeapon pw = spear.get(DataComponents.PIERCING_WEAPON);
        // One jab per pass, within 3 blocks and in sight; jabbed is cleared at launch.
        if (dist <= 3.0 && !jabbed && pw != null && bot.hasLineOfSight(target)) {
            pw.attack(bot, EquipmentSlot.MAINHAND);
            jabbed = true;
        }
        // Example: closest 2.5, then dist reaches 5.6, which is more than 5.5, so the pass ends.
        closest = Math.min(closest, dist);
        // Through and past: the pass is over once the gap opens again after closing in.
        if (closest <= 4.0 && dist > closest + 3.0) { end(); return false; }
        return true;
    }

    public void reset() {
        // An idle reset does nothing, so it does not trigger a cooldown.
        if (phase != Phase.IDLE) end();
    }

    private void enter(Phase next) {
        phase = next;
        phaseTick = 0;
    }

    private void end() {
        // The held charge is released before the slot changes back.
        if (bot.isUsingItem()) bot.stopUsingItem();
        enter(Phase.IDLE);
        cooldown = COOLDOWN_TICKS;
        InventoryUtils.select(bot.getInventory(), prevSlot);
        stash = ElytraMaceController.settle(bot, stash);
    }

    /** A hotbar spear: a charge or jab weapon that is not a mace. */
    private int findSpear() {
        // Only hotbar slots 0 to 8 are checked and the first match wins, so a spear must sit in
        // the hotbar.
        for (int i = 0; i < 9; i++) {
            ItemStack s = bot.getInventory().getItem(i);
            if (!s.is(Items.MACE) && (s.has(DataComponents.KINETIC_WEAPON) || s.has(DataComponents.PIERCING_WEAPON))) return i;
        }
        return -1;
    }
}
