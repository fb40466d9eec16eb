/*
 * Closes a long gap with a spear lunge, then hits with the mace. A run starts only for a target 8
 * to 30 blocks away, within 3 blocks of height and in sight, with the technique on, the bot on dry
 * ground and unmounted, and both a spear and a mace carried. LUNGE turns and sprints at the
 * target, firing the spear's piercing attack on each charged ground tick until within 6 blocks.
 * FINISH lets the owned MaceController run its combo. If the combo never starts, FINISH falls back
 * to one synced mace hit. end restores the saved slot and sets a cooldown: 60 ticks after a
 * finish, 30 after an abort.
 */
package tellarix.bot.ai;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.PiercingWeapon;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;
import tellarix.util.SwapEngine;

/**
 * Spear-mace (technique spearMacing): lunges with a Lunge spear to close a 8 to 30 block gap, then
 * finishes with the mace, through the wind-charge mace combo of {@link MaceController} when it
 * starts, else with a plain mace hit.
 */
public final class SpearMaceController {
    private static final double MIN_DIST = 8.0;
    private static final double MAX_DIST = 30.0;
    /**
     * The lunge hands over to FINISH once the caller's distance drops to 6 blocks.
     */
    private static final double FINISH_DIST = 6.0;
    /**
     * Attack charge needed for both spear and mace hits, read with a half-tick offset.
     */
    private static final float CHARGE = 0.9F;
    private static final int COOLDOWN_TICKS = 60;

    private enum Phase { IDLE, LUNGE, FINISH }

    private final ServerPlayer bot;
    private final MinecraftServer server;
    /**
     * Owned by this controller: reset clears it, and FINISH is its only caller here.
     */
    private final MaceController mace;

    private Phase phase = Phase.IDLE;
    private int phaseTick;
    private int cooldown;
    private int prevSlot;
    /**
     * Set once the mace controller reports executing. From then on its going idle ends the run
     * instead of falling back to a plain hit.
     */
    private boolean comboStarted;

    public SpearMaceController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.mace = new MaceController(bot, server);
    }

    public boolean isExecuting() { return phase != Phase.IDLE; }

    /** The lunge can close this gap now (the caller then skips the pearl grapple). */
    public boolean canCloseGap(double dist) {
        // Needs a zero cooldown and the upper distance bound, plus the setting and both weapons;
        // the ground, height and sight checks of tick are not made here.
        return cooldown == 0 && dist <= MAX_DIST && enabled()
                && SpearDashController.spearSlot(bot.getInventory()) >= 0 && TridentMaceController.findMaceSlot(bot) >= 0;
    }

    public boolean tick(LivingEntity target, double dist) {
        if (cooldown > 0) cooldown--;
        if (phase == Phase.IDLE) {
            if (cooldown > 0 || target == null || !target.isAlive() || dist < MIN_DIST || dist > MAX_DIST) return false;
            if (!enabled() || !bot.onGround() || bot.isInWater() || bot.isPassenger()
                    || Math.abs(target.getY() - bot.getY()) > 3.0 || !bot.hasLineOfSight(target)) return false;
            if (SpearDashController.spearSlot(bot.getInventory()) < 0
                    || TridentMaceController.findMaceSlot(bot) < 0) return false;
            // Saved before the lunge switches to the spear, so end can restore it.
            prevSlot = InventoryUtils.selected(bot.getInventory());
            comboStarted = false;
            enter(Phase.LUNGE);
        }
        // Runs on the start tick too: losing the target or the mace aborts with half cooldown.
        if (target == null || !target.isAlive() || TridentMaceController.findMaceSlot(bot) < 0) {
            end(COOLDOWN_TICKS / 2);
            return false;
        }
        phaseTick++;
        String name = bot.getScoreboardName();
        if (phase == Phase.LUNGE) {
            int spear = SpearDashController.spearSlot(bot.getInventory());
            // Aborts when the spear is gone, the lunge passes 100 ticks, or the target drifts
            // beyond 35 blocks, 5 past MAX_DIST.
            if (spear < 0 || phaseTick > 100 || dist > MAX_DIST + 5) { end(COOLDOWN_TICKS / 2); return false; }
            if (dist <= FINISH_DIST) {
                BotCommands.stopMoving(server, name);
                enter(Phase.FINISH);
                return true;
            }
            // Degrees with yaw 0 facing +z: a target straight along +x (dx 1, dz 0) gives
            // atan2(-1, 0) = -90.
            float yaw = (float) Math.toDegrees(Math.atan2(-(target.getX() - bot.getX()), target.getZ() - bot.getZ()));
            bot.setYRot(yaw);
            bot.yHeadRot = yaw;
            bot.setXRot(0);
            BotCommands.moveForward(server, name);
            BotCommands.setSprinting(server, name, true);
            // The spear fires only on ground at full charge. A spear stack without the piercing
            // component aborts the run.
            if (bot.onGround() && bot.getAttackStrengthScale(0.5F) >= CHARGE) {
                ItemStack stack = bot.getInventory().getItem(spear);
                PiercingWeapon pw = stack.get(DataComponents.PIERCING_WEAPON);
                if (pw == null) { end(COOLDOWN_TICKS / 2); return false; }
                InventoryUtils.select(bot.getInventory(), spear);
                pw.attack(bot, EquipmentSlot.MAINHAND);
            }
            return true;
        }
        // FINISH: the mace combo, else one plain mace hit.
        if (phaseTick > 80) { end(COOLDOWN_TICKS); return false; }
        // The mace combo gets first say each tick; while it reports busy the run stays in FINISH.
        boolean busy = mace.tick(target, dist);
        if (mace.isExecuting()) comboStarted = true;
        if (busy) return true;
        if (comboStarted) { end(COOLDOWN_TICKS); return false; }
        int slot = TridentMaceController.findMaceSlot(bot);
        InventoryUtils.select(bot.getInventory(), slot);
        // Plain hit: out of the configured attack range the bot walks in; in range it waits for
        // charge and sight, then hits once and ends with the full cooldown.
        if (dist > EffectiveSettings.of(name).attackRange()) {
            BotCommands.moveToward(server, bot, target.getX() - bot.getX(), target.getZ() - bot.getZ());
        } else if (bot.getAttackStrengthScale(0.5F) >= CHARGE && bot.hasLineOfSight(target)) {
            SwapEngine.syncedAttack(bot, slot, target);
            end(COOLDOWN_TICKS);
            return false;
        }
        return true;
    }

    /**
     * The mace controller is always reset. end runs only mid-run, so an idle reset keeps the
     * current cooldown.
     */
    public void reset() {
        mace.reset();
        if (phase != Phase.IDLE) end(COOLDOWN_TICKS / 2);
    }

    private void enter(Phase next) {
        phase = next;
        phaseTick = 0;
    }

    private void end(int cd) {
        enter(Phase.IDLE);
        cooldown = cd;
        BotCommands.stopMoving(server, bot.getScoreboardName());
        InventoryUtils.select(bot.getInventory(), prevSlot);
    }

    /**
     * Read from the per-bot settings on every call, so a changed setting applies at once.
     */
    private boolean enabled() {
        return EffectiveSettings.of(bot.getScoreboardName()).techniques().spearMacing;
    }
}
