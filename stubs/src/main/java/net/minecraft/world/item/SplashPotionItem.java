// Stand-in for the Minecraft server (net.minecraft.world.item): a splash potion, thrown when used.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.level.Level;

public class SplashPotionItem extends Item {

    public SplashPotionItem() {
        super(1, 0);
    }

    /** Throws one potion of the stack from the player's eyes along their look. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        level.addFreshEntity(new ThrownSplashPotion(level, player, stack.copyWithCount(1)));
        if (!player.isCreative()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
