// Stand-in for the Minecraft server (net.minecraft.world.item): the bow, shooting an arrow from the user's stock when let go.
package net.minecraft.world.item;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

public class BowItem extends Item {

    public BowItem() {
        super(1, 72000);
    }

    /** Shoots at up to 3 blocks a tick, in proportion to the draw (full at 20 ticks); a draw under 2 ticks shoots nothing. */
    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int ticksUsed) {
        double power = Math.min(1.0, ticksUsed / 20.0);
        if (power >= 0.1 && !takeArrow(user).isEmpty()) level.addFreshEntity(new Arrow(level, user, 3.0 * power));
    }

    /** One arrow from the offhand or the inventory (not used up in creative); empty when there is none. */
    static ItemStack takeArrow(LivingEntity user) {
        if (!(user instanceof Player p)) return new ItemStack(Items.ARROW);
        if (p.getOffhandItem().is(ItemTags.ARROWS)) return p.isCreative() ? p.getOffhandItem().copyWithCount(1) : p.getOffhandItem().split(1);
        for (int i = 0; i < 36; i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.is(ItemTags.ARROWS)) return p.isCreative() ? s.copyWithCount(1) : s.split(1);
        }
        return ItemStack.EMPTY;
    }
}
