package tellarix.util;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Starting and ending a bot's elytra glide, which a client would otherwise request.
 */
public final class ElytraFlight {

    private ElytraFlight() {}

    /** Starts gliding when the bot may glide now; safe to call every tick of a glide. */
    public static void beginGlide(ServerPlayer bot) {
        if (!bot.isFallFlying() && canGlide(bot)) bot.startFallFlying();
    }

    /** Call each tick: ends a glide that can no longer go on (landed, in a fluid, riding, elytra gone or spent). */
    public static void guard(ServerPlayer bot) {
        if (bot.isFallFlying() && !canGlide(bot)) bot.stopFallFlying();
    }

    private static boolean canGlide(ServerPlayer bot) {
        if (bot.onGround() || bot.isPassenger() || bot.isInWater() || bot.isInLava()) return false;
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        if (!chest.is(Items.ELYTRA)) return false;
        // An elytra one point from breaking no longer glides.
        return !chest.isDamageableItem() || chest.getDamageValue() < chest.getMaxDamage() - 1;
    }
}
