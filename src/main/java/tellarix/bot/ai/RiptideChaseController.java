/*
 * Chases a target with repeated riptide launches. When idle, tick starts a chase only if the
 * cooldown is over, the target is 10 to 48 blocks away and fleeing, the setting is on, a Riptide
 * trident is in the hotbar and riptide is allowed. While active, each call aims a little above the
 * target, charges the trident for CHARGE_TICKS and launches through
 * TridentMaceController.launchRiptide. After each launch it waits until it lands or is in water,
 * then launches again or stops. stop restores the hotbar slot saved at start and sets the cooldown
 * that the next start check waits on.
 */
package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.EnchantmentUtils;
import tellarix.util.InventoryUtils;

/**
 * Riptide chase (riptidechase): against a target running away or far off, charge a Riptide trident
 * and launch at it, again after each landing, until close enough for melee. Where riptide works
 * at all is {@link TridentMaceController#mayRiptide} (water, rain, or riptideanywhere).
 */
public final class RiptideChaseController {
    private static final double START_DIST = 10.0;
    private static final double STOP_DIST = 5.0;
    private static final double MAX_DIST = 48.0;
    private static final int CHARGE_TICKS = 10;
    private static final int MAX_LAUNCHES = 4;
    private static final int COOLDOWN_TICKS = 60;

    private final ServerPlayer bot;
    private final MinecraftServer server;

    /**
     * active spans the whole chase; flying marks the wait after a launch; airTicks counts that
     * wait; prevSlot is the slot to restore on stop.
     */
    private boolean active;
    private boolean flying;
    private int charge;
    private int airTicks;
    private int launches;
    private int cooldown;
    private int prevSlot;

    public RiptideChaseController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    public boolean isExecuting() { return active; }

    public boolean tick(LivingEntity target, double dist) {
        // The cooldown counts down on every call, active or not, so the 60 ticks set by stop run
        // out even during other work.
        if (cooldown > 0) cooldown--;
        if (!active) {
            if (cooldown > 0 || target == null || !target.isAlive() || dist < START_DIST || dist > MAX_DIST) return false;
            if (!EffectiveSettings.of(bot.getScoreboardName()).riptideChase() || !fleeing(target, dist)) return false;
            if (tridentSlot() < 0 || !TridentMaceController.mayRiptide(bot) || bot.isPassenger()) return false;
            active = true;
            flying = false;
            charge = 0;
            launches = 0;
            prevSlot = InventoryUtils.selected(bot.getInventory());
        }
        int slot = tridentSlot();
        // Once started, the chase only stops on distance beyond 56 (MAX_DIST + 8), so a small
        // drift past 48 does not end it.
        if (target == null || !target.isAlive() || slot < 0 || dist > MAX_DIST + 8) { stop(); return false; }
        if (flying) {
            // Wait out the spin; the next launch starts once the bot is down or in water again.
            if (++airTicks < 8 || (!bot.onGround() && !bot.isInWater() && airTicks < 40)) return true;
            flying = false;
            // It stops within 5 blocks or after the fourth launch; otherwise the next charge
            // begins on this same call.
            if (dist <= STOP_DIST || launches >= MAX_LAUNCHES) { stop(); return false; }
        }
        if (!TridentMaceController.mayRiptide(bot)) { stop(); return false; }
        InventoryUtils.select(bot.getInventory(), slot);
        BotCommands.stopMoving(server, bot.getScoreboardName());
        // A little above the target's eyes, so the launch carries over the ground.
        Vec3 eye = bot.getEyePosition();
        // The aim rises with distance: at 20 blocks it is 1.6 blocks above the target's eyes.
        float[] a = BotMath.getAngles(eye.x, eye.y, eye.z, target.getX(), target.getEyeY() + dist * 0.08, target.getZ());
        bot.setYRot(a[0]);
        bot.yHeadRot = a[0];
        bot.setXRot(a[1]);
        ItemStack trident = bot.getMainHandItem();
        if (!bot.isUsingItem()) {
            bot.startUsingItem(InteractionHand.MAIN_HAND);
            charge = 0;
            return true;
        }
        // The call that starts using leaves charge at 0, and the launch happens on the tenth call
        // after it.
        if (++charge < CHARGE_TICKS) return true;
        if (TridentMaceController.launchRiptide(bot, trident, a[1], a[0])) {
            launches++;
            flying = true;
            airTicks = 0;
        } else {
            // A launch that fails ends the chase and starts the cooldown.
            stop();
            return false;
        }
        return true;
    }

    public void reset() {
        if (active) stop();
    }

    private void stop() {
        if (bot.isUsingItem() && bot.getUseItem().is(Items.TRIDENT)) bot.stopUsingItem();
        active = false;
        flying = false;
        cooldown = COOLDOWN_TICKS;
        // Restores the slot saved when the chase began, even if a launch did not happen.
        InventoryUtils.select(bot.getInventory(), prevSlot);
    }

    /** Running away from us, or simply far. */
    private boolean fleeing(LivingEntity target, double dist) {
        // Beyond 20 blocks a target counts as fleeing. Nearer, its horizontal speed along the line
        // away from the bot must exceed 0.08.
        if (dist > 20.0) return true;
        Vec3 away = target.position().subtract(bot.position()).normalize();
        Vec3 v = target.getDeltaMovement();
        return v.x * away.x + v.z * away.z > 0.08;
    }

    private int tridentSlot() {
        for (int i = 0; i < 9; i++) {
            ItemStack s = bot.getInventory().getItem(i);
            // Only hotbar slots 0 to 8 are searched, and only tridents with Riptide level 1 or
            // more count.
            if (s.is(Items.TRIDENT) && EnchantmentUtils.getEnchantLevel(s, "riptide") > 0) return i;
        }
        return -1;
    }
}
