// Stand-in for the Minecraft server (net.minecraft.world.item): the crossbow, loaded when it holds a charged projectile, loading when let go and shooting when used loaded.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

public final class CrossbowItem extends Item {

    public CrossbowItem() {
        super(1, 72000);
    }

    /** A loaded crossbow shoots its arrow at 3.15 blocks a tick; an empty one starts loading. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!isCharged(stack)) return super.use(level, player, hand);
        stack.remove(DataComponents.CHARGED_PROJECTILES);
        level.addFreshEntity(new Arrow(level, player, 3.15));
        return InteractionResult.SUCCESS;
    }

    /** Let go after 25 ticks or more, it loads an arrow from the user's stock. */
    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int ticksUsed) {
        if (ticksUsed < 25 || isCharged(stack)) return;
        ItemStack arrow = BowItem.takeArrow(user);
        if (!arrow.isEmpty()) stack.set(DataComponents.CHARGED_PROJECTILES, arrow);
    }

    public static boolean isCharged(ItemStack crossbow) {
        ItemStack loaded = crossbow.get(DataComponents.CHARGED_PROJECTILES);
        return loaded != null && !loaded.isEmpty();
    }
}
