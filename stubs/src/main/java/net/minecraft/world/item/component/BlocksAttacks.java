// Stand-in for the Minecraft server (net.minecraft.world.item.component): blocking with an item (a shield).
package net.minecraft.world.item.component;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Blocking starts {@code blockDelayTicks} after the use starts. */
public record BlocksAttacks(int blockDelayTicks) {

    /** An axe hit disables the block: the blocker stops using it and a player's item cools down. */
    public void disable(ServerLevel level, LivingEntity blocker, float seconds, ItemStack stack, LivingEntity attacker) {
        if (seconds <= 0) return;
        if (blocker instanceof Player p) p.getCooldowns().addCooldown(stack, Math.round(seconds * 20.0F));
        blocker.stopUsingItem();
    }
}
