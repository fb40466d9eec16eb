// Stand-in for the Minecraft server (net.minecraft.world.item): the wind charge, thrown along the look, then cooling down for half a second.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.WindCharge;
import net.minecraft.world.level.Level;

public class WindChargeItem extends Item {

    public WindChargeItem() {
        super(64, 0);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player.getCooldowns().isOnCooldown(stack)) return InteractionResult.FAIL;
        level.addFreshEntity(new WindCharge(level, player));
        player.getCooldowns().addCooldown(stack, 10);
        if (!player.isCreative()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
